/*
 * Runs AriaDownloadService the way the app starts it, then checks its ongoing notification, the
 * buttons on its notifications, and how it stops. startService points the app's networking at a
 * TestFileServer through the aria.net.localEndpoint property, lets startOrSync issue the start
 * intent, and has Robolectric build the service from that captured intent. The tests store tasks
 * in the repository and poll with await, and the service runs them on the shared background
 * runtime's download engine. tearDown stops the service's serviceScope before destroying the
 * service, resetting the database and closing the server.
 */
package com.example.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.data.TaskStatus
import com.example.testing.TestFileServer
import com.example.testing.resetAppDatabase
import com.example.testing.stopJobs
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class AriaDownloadServiceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val repository = AriaRepository(AppDatabase.getInstance(context).ariaDao())
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * 1 MiB plus 9 bytes from a fixed seed.
     */
    private val payload = Random(5).nextBytes(1024 * 1024 + 9)
    private lateinit var server: TestFileServer
    private lateinit var controller: ServiceController<AriaDownloadService>

    @After
    fun tearDown() {
        // The polling loop, then the downloads it started, end before the server stops.
        stopJobs(AriaDownloadService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
            .get(controller.get()) as CoroutineScope)
        controller.destroy()
        resetAppDatabase()
        server.close()
        // Cleared so that later tests do not reach this test's closed server.
        System.clearProperty("aria.net.localEndpoint")
    }

    /**
     * Stores a task, WAITING by default, whose URL on the server is named after its gid and which
     * saves into the runtime engine's public download folder.
     */
    private suspend fun queue(gid: String, status: TaskStatus = TaskStatus.WAITING) = AriaRepository.createDownloadTask(
        gid, "$gid.bin", "${server.url}/$gid.bin", status, "Utama", 1, 0, 0, 0, 4, 0,
        AriaBackgroundRuntime.downloadEngine.getPublicDownloadDir().path
    ).also { repository.upsertTask(it) }

    // As the app starts it: startOrSync asks for the service, which then runs from that intent.
    private fun startService(server: TestFileServer) {
        this.server = server
        // Set before the service starts, so that its downloads go to this server.
        System.setProperty("aria.net.localEndpoint", server.endpoint)
        AriaDownloadService.startOrSync(context)
        // The intent startOrSync recorded; the class-name check shows it targets this service.
        val intent = shadowOf(context).nextStartedService
        assertEquals(AriaDownloadService::class.java.name, intent.component?.className)
        controller = Robolectric.buildService(AriaDownloadService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Returns the first non-null result, polling every 50 ms for up to 20 s; the loop leaves only
     * by that return or by the timeout, so the error line is never reached.
     */
    private suspend fun <T> await(what: suspend () -> T?): T = withTimeout(20_000) {
        while (true) {
            what()?.let { return@withTimeout it }
            delay(50)
        }
        @Suppress("UNREACHABLE_CODE") error("")
    }

    /**
     * Null until the service has posted a foreground notification.
     */
    private val foreground get() = shadowOf(controller.get()).lastForegroundNotification

    /**
     * Finds the action button by its title and hands its saved intent to the service as a new
     * start command with start id 2.
     */
    private fun tap(notification: Notification, button: String) {
        val action = notification.actions.first { it.title == button }
        controller.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
    }

    @Test
    fun queuedDownloadRunsUnderTheOngoingNotificationAndTheServiceStopsWhenIdle() = runBlocking {
        // At 30 ms per 16 KiB, the 65 writes for the payload take about 2 s over a single
        // connection, which is long enough to see the notification with the file name.
        startService(TestFileServer(payload, pauseMsPer16k = 30))
        queue("g1")

        await { foreground?.takeIf { it.extras.getString(Notification.EXTRA_TEXT) == "g1.bin" } }
        assertTrue(foreground.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val done = await { repository.getTaskByGid("g1")?.takeIf { it.status == "COMPLETE" } }
        assertArrayEquals(payload, File(done.savePath).readBytes())

        // takeIf turns false into null, so await keeps polling until the service has stopped
        // itself.
        await { shadowOf(controller.get()).isStoppedBySelf.takeIf { it } }
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertNull(shadowOf(manager).getNotification(AriaDownloadService.FOREGROUND_NOTIFICATION_ID))
    }

    @Test
    fun notificationActionsPauseOrCancelTheTaskTheyNameAndPauseAllTheRest() = runBlocking {
        // A second per 16 KiB: no download ends during the test.
        startService(TestFileServer(payload, pauseMsPer16k = 1000))
        val engine = AriaBackgroundRuntime.downloadEngine
        listOf("a", "b", "c").forEach { queue(it) }
        // A finished task that Jeda Semua must leave as it is.
        queue("d", TaskStatus.COMPLETE)
        // Each running task posts its progress notification with Jeda and Batal.
        val progress = listOf("a", "b").associateWith { gid -> await { shadowOf(manager).getNotification(gid.hashCode()) } }

        tap(progress.getValue("a"), "Jeda")
        await { repository.getTaskByGid("a")?.takeIf { it.status == "PAUSED" } }
        tap(progress.getValue("b"), "Batal")
        // await needs a non-null result, so a deleted row is mapped to true.
        await { if (repository.getTaskByGid("b") == null) true else null }
        assertFalse(engine.isTaskRunning("a") || engine.isTaskRunning("b"))
        // Pausing a and cancelling b leave task c running.
        assertEquals("ACTIVE", repository.getTaskByGid("c")!!.status)
        assertTrue(engine.isTaskRunning("c"))

        tap(foreground!!, "Jeda Semua")
        await { repository.getTaskByGid("c")?.takeIf { it.status == "PAUSED" } }
        // The wait shows that nothing restarts after the pause; b is missing from the map because
        // its row was deleted.
        delay(1500)
        assertEquals(mapOf("a" to "PAUSED", "c" to "PAUSED", "d" to "COMPLETE"), repository.getAllTasksOnce().associate { it.gid to it.status })
        assertFalse(engine.isTaskRunning("c"))
    }

    @Test
    fun destroyedWhileDownloadingItsLoopEndsAndHoldsNoWakeLock() = runBlocking {
        startService(TestFileServer(payload, pauseMsPer16k = 1000))
        queue("g1")
        await { foreground?.takeIf { it.extras.getString(Notification.EXTRA_TEXT) == "g1.bin" } }
        // Destroyed while g1 is still mid-download, since each 16 KiB takes a second to arrive.
        controller.destroy()
        delay(2500)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
