package com.example.engine

import com.example.data.AriaRepository
import com.example.data.RpcProfileEntity
import com.example.data.TaskStatus
import com.example.stubs.VpsStandIn
import com.example.testing.Aria2Process
import com.example.testing.randomLoopbackHost
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Aria2RpcClientTest {
    @get:Rule val temp = TemporaryFolder()
    private val client = Aria2RpcClient()
    private val host = randomLoopbackHost()
    private lateinit var folder: File
    private lateinit var aria2: Aria2Process
    private lateinit var vps: VpsStandIn
    private lateinit var profile: RpcProfileEntity

    @Before fun setUp() {
        folder = temp.newFolder()
        aria2 = Aria2Process(folder).apply { start() }
        vps = VpsStandIn(folder, host, "admin", "pw").apply { start() }
        profile = RpcProfileEntity(
            name = "VPS", protocol = "http", host = host, port = aria2.port, jsonRpcPath = "/jsonrpc", secretToken = aria2.secret,
            isActive = true, maxConcurrentDownloads = 5, maxConnectionsPerServer = 16, splitCount = 16, globalDownloadLimitKb = 0,
            userAgent = "", fileBrowserUser = "admin", fileBrowserPass = "pw"
        )
    }

    @After fun tearDown() {
        vps.stop()
        aria2.stop()
    }

    private fun awaitStatus(gid: String, vararg wanted: String): VpsTaskStatusSnapshot {
        repeat(200) {
            val snap = runBlocking { client.tellStatusOnVps(profile, gid) }.getOrThrow()
            if (snap.rawStatus in wanted) return snap
            Thread.sleep(50)
        }
        error("$gid never reached ${wanted.toList()}")
    }

    @Test
    fun addUriDownloadsFromStandInThroughPauseUnpauseAndOptionChange() = runBlocking {
        val data = Random.nextBytes(1 shl 20)
        File(folder, "source.bin").writeBytes(data)
        // Throttled to 1 KB/s so the task is still running when paused.
        val gid = client.addUriOnVps(profile, "http://$host/dl/source.bin", customFileName = "copy.bin", maxSpeedKb = 1).getOrThrow()
        awaitStatus(gid, "active")
        assertTrue(client.pauseOnVps(profile, gid).isSuccess)
        awaitStatus(gid, "paused")
        assertTrue(client.unpauseOnVps(profile, gid).isSuccess)
        awaitStatus(gid, "active", "waiting")
        assertTrue(client.executeRpcMethod(profile, "aria2.changeOption", listOf(gid, mapOf("max-download-limit" to "0"))).isSuccess)

        val done = awaitStatus(gid, "complete")
        assertEquals("copy.bin", done.fileName)
        assertEquals(data.size.toLong(), done.totalLength)
        assertArrayEquals(data, File(folder, "copy.bin").readBytes())
    }

    @Test
    fun globalOptionsRpcErrorsAndEmbeddedAnswers() = runBlocking {
        assertTrue(client.executeRpcMethod(profile, "aria2.changeGlobalOption", listOf(mapOf("max-overall-download-limit" to "1M"))).isSuccess)
        val options = JSONObject(client.executeRpcMethod(profile, "aria2.getGlobalOption").responseJson).getJSONObject("result")
        assertEquals("1048576", options.getString("max-overall-download-limit"))

        val wrongSecret = profile.copy(secretToken = "wrong")
        assertEquals("Unauthorized", client.addUriOnVps(wrongSecret, "http://$host/dl/x.bin").exceptionOrNull()?.message)

        // 127.0.0.1 is the embedded engine: answered from the local tasks, not over the network.
        val task = AriaRepository.createDownloadTask("g1", "a.bin", "http://example.test/a.bin", TaskStatus.ACTIVE, "Utama", 1, 1000, 0, 0, 4, 0, "/sdcard/Download")
        val local = client.executeRpcMethod(profile.copy(host = "127.0.0.1"), "aria2.tellActive", localTasksSnapshot = listOf(task))
        assertTrue(local.isSuccess)
        assertEquals("g1", JSONObject(local.responseJson).getJSONArray("result").getJSONObject(0).getString("gid"))
    }

    @Test
    fun fileBrowserDetectionAndLogin() = runBlocking {
        assertEquals(true to "http://$host/files/", client.detectFileBrowserOnVps(profile))
        assertFalse(client.detectFileBrowserOnVps(profile.copy(host = randomLoopbackHost())).first)

        val token = client.loginFileBrowserOnVps(profile).getOrThrow()
        assertEquals(3, token.split('.').size)
        assertTrue(client.loginFileBrowserOnVps(profile.copy(fileBrowserPass = "bad")).isFailure)
    }
}
