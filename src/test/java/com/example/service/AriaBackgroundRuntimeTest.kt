/*
 * Starts a VPS-to-phone transfer through the process-wide AriaBackgroundRuntime, so the
 * downloader, the repository and the completion event stream are the runtime's own. The test
 * stores an ACTIVE task that saves into the runtime engine's public download folder, starts it
 * from the direct link for film.mkv with a fallback that yields null, and waits for the first
 * completion event. tearDown resets the database, which also drops the runtime, before it stops
 * the server.
 */
package com.example.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.AriaRepository
import com.example.data.RpcProfileEntity
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import com.example.stubs.VpsStandIn
import com.example.testing.randomLoopbackHost
import com.example.testing.resetAppDatabase
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AriaBackgroundRuntimeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * 512 KiB plus 3 bytes from a fixed seed.
     */
    private val payload = Random(11).nextBytes(512 * 1024 + 3)
    private val folder = Files.createTempDirectory("vps").toFile().also { File(it, "film.mkv").writeBytes(payload) }
    private val host = randomLoopbackHost()
    private val vps = VpsStandIn(folder, host, "admin", "rahasia").apply { start() }

    @After
    fun tearDown() {
        resetAppDatabase()
        vps.stop()
        folder.deleteRecursively()
    }

    @Test
    fun vpsTransferStartedThroughTheRuntimeFinishesAndFiresItsCompletionEvent() = runBlocking {
        AriaBackgroundRuntime.ensureInitialized(context)
        val runtime = AriaBackgroundRuntime
        // It has no File Browser login, because only buildDirectDlUrl is used from it.
        val profile = RpcProfileEntity(
            name = "VPS", protocol = "http", host = host, port = 6800, jsonRpcPath = "/jsonrpc", secretToken = "s", isActive = true,
            maxConcurrentDownloads = 5, maxConnectionsPerServer = 16, splitCount = 16, globalDownloadLimitKb = 0, userAgent = ""
        )
        val task = AriaRepository.createDownloadTask(
            "v1", "Pindah ke HP: film.mkv", "", TaskStatus.ACTIVE, "Utama", 1, payload.size.toLong(), 0, 0, 4, 0,
            runtime.downloadEngine.getPublicDownloadDir().path, TaskProtocol.VPS_TO_PHONE
        ).also { runtime.repository.upsertTask(it) }

        runtime.vpsToPhoneDownloader.startOrResumeDownload(task, profile.buildDirectDlUrl("film.mkv"), "film.mkv") { null }

        // filterNotNull skips any null the stream holds before the event, and first stops
        // collecting at the first message.
        val event = withTimeout(20_000) { runtime.completionEvents.filterNotNull().first() }
        assertEquals("✓ Pindah ke HP Selesai - File ada di /sdcard/Download/film.mkv", event)
        val done = runtime.repository.getTaskByGid("v1")!!
        assertEquals("COMPLETE", done.status)
        // The savePath stored on the finished row is where the payload bytes must be found.
        assertArrayEquals(payload, File(done.savePath).readBytes())
    }
}
