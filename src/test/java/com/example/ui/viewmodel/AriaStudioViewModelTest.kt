package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import com.example.data.TaskStatus
import com.example.service.AriaBackgroundRuntime
import com.example.stubs.VpsStandIn
import com.example.testing.Aria2Process
import com.example.testing.TestFileServer
import com.example.testing.awaitMain
import com.example.testing.randomLoopbackHost
import com.example.testing.resetAppDatabase
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AriaStudioViewModelTest {
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AriaRepository(AppDatabase.getInstance(context).ariaDao())
    private val store = ViewModelStore()
    private val payload = Random.nextBytes(256 * 1024)
    private val stops = mutableListOf<() -> Unit>()

    @After fun tearDown() {
        store.clear()
        stops.forEach { it() }
        System.clearProperty("aria.net.localEndpoint")
        resetAppDatabase()
    }

    /** Built by its Factory after an earlier session (no first-launch wipe), its flows observed as a screen does. */
    private fun viewModel(): AriaStudioViewModel {
        context.getSharedPreferences("ariang_studio_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_first_launch_clean_v3", false).commit()
        val vm = ViewModelProvider(store, AriaStudioViewModel.Factory(context))[AriaStudioViewModel::class.java]
        listOf(vm.allTasks, vm.scheduleRules, vm.rpcProfiles).forEach { flow -> vm.viewModelScope.launch { flow.collect {} } }
        awaitMain { vm.rpcProfiles.value.isNotEmpty() }
        return vm
    }

    // The connector's fixed endpoints point at the server too.
    private fun fileServer() = TestFileServer(payload).also { stops += it::close; System.setProperty("aria.net.localEndpoint", it.endpoint) }

    private fun stored(gid: String) = runBlocking { repository.getTaskByGid(gid) }
    private fun status(gid: String) = stored(gid)?.status

    @Test
    fun emptyUrlIsRefusedAndTheLocalProfileDownloadsOnThePhone() {
        val server = fileServer()
        val vm = viewModel()
        vm.addDownloadTask(" ", "", "Utama", 4, 0, true)
        assertEquals("Masukkan URL HTTP/HTTPS/FTP terlebih dahulu", vm.uiState.value.statusMessage)

        vm.addDownloadTask("${server.url}/film.bin", "", "Utama", 4, 0, true)
        awaitMain { vm.allTasks.value.singleOrNull()?.status == "COMPLETE" }
        val task = vm.allTasks.value.single()
        assertEquals("HTTP_MULTI", task.protocol)
        assertArrayEquals(payload, File(task.savePath).readBytes())
        vm.verifyChecksumNow(task)
        val sha = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
        awaitMain { vm.allTasks.value.single().checksumValue == sha }
    }

    @Test
    fun remoteProfileSendsTheTaskToAria2AndThePollerWritesItsStatusBack() {
        val folder = temp.newFolder()
        val host = randomLoopbackHost()
        val aria2 = Aria2Process(folder).apply { start() }
        val vps = VpsStandIn(folder, host, "admin", "pw").apply { start() }
        stops += listOf(vps::stop, aria2::stop)
        File(folder, "source.bin").writeBytes(payload)
        val vm = viewModel()
        vm.saveRpcProfile(RpcProfileEntity(name = "VPS", protocol = "http", host = host, port = aria2.port, jsonRpcPath = "/jsonrpc", secretToken = aria2.secret,
            isActive = false, maxConcurrentDownloads = 5, maxConnectionsPerServer = 32, splitCount = 32, globalDownloadLimitKb = 0, userAgent = ""))
        awaitMain { vm.uiState.value.isRemoteVpsActive }

        // Not started: aria2 holds it paused until it is unpaused behind the app's back.
        vm.addDownloadTask("http://$host/dl/source.bin", "copy.bin", "Utama", 4, 0, false)
        awaitMain { vm.allTasks.value.singleOrNull()?.status == "PAUSED" }
        val task = vm.allTasks.value.single()
        assertEquals("ARIA2_RPC", task.protocol)
        runBlocking { AriaBackgroundRuntime.rpcClient.unpauseOnVps(vm.rpcProfiles.value.single { it.isActive }, task.gid) }
        awaitMain { status(task.gid) == "COMPLETE" }
        val done = stored(task.gid)!!
        assertEquals(payload.size.toLong(), done.totalBytes)
        assertEquals(File(folder, "copy.bin").path, done.savePath)
    }

    @Test
    fun anEnabledScheduleRuleSetsTheBannerAndSpeedCapUntilSwitchedOff() {
        val vm = viewModel()
        // 12:00 to 11:59 runs over midnight, so it holds at any hour.
        vm.saveScheduleRule(ScheduleRuleEntity(name = "Hemat", enabled = true, startHour = 12, startMinute = 0, endHour = 11, endMinute = 59, daysCsv = "1,2,3,4,5,6,7",
            actionType = "THROTTLE_SPEED", targetQueue = "Semua Antrean", speedLimitKb = 512, wifiOnly = false, chargingOnly = false, minBatteryPercent = 0))
        awaitMain { vm.uiState.value.activeSchedulerBanner == "Jadwal Aktif: Hemat" }
        assertEquals(512, vm.uiState.value.activeSchedulerSpeedCapKb)

        vm.toggleScheduleRule(vm.scheduleRules.value.single { it.name == "Hemat" })
        awaitMain { vm.uiState.value.activeSchedulerBanner == null }
        assertNull(vm.uiState.value.activeSchedulerSpeedCapKb)
    }

    @Test
    fun pausedTasksOfTheLastSessionArePromptedThenDismissedOrResumed() {
        val server = fileServer()
        fun task(gid: String, status: TaskStatus) = AriaRepository.createDownloadTask(gid, "$gid.bin", "${server.url}/$gid.bin", status, "Utama", 1, 0, 0, 0, 4, 0, temp.root.path)
        runBlocking {
            repository.upsertTask(task("a", TaskStatus.PAUSED))
            repository.upsertTask(task("b", TaskStatus.ERROR).copy(errorMessage = "HTTP 429 Too Many Requests"))
        }
        val first = viewModel()
        awaitMain { first.uiState.value.pendingSessionPausedTasks.map { it.gid } == listOf("a") }
        // Rate-limited last time: taken up again at once, not prompted.
        assertNotEquals("ERROR", status("b"))
        first.dismissPendingSessionTasksPrompt()
        assertEquals(emptyList<Any>(), first.uiState.value.pendingSessionPausedTasks)
        assertEquals("PAUSED", status("a"))

        store.clear()
        val second = viewModel()
        awaitMain { second.uiState.value.pendingSessionPausedTasks.isNotEmpty() && second.allTasks.value.size == 2 }
        second.resumePendingSessionTasks()
        awaitMain { status("a") == "COMPLETE" }
        assertEquals(emptyList<Any>(), second.uiState.value.pendingSessionPausedTasks)
    }
}
