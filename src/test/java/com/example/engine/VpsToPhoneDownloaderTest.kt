/*
 * Drives VpsToPhoneDownloader against a local server started on a fresh loopback host over a temp
 * folder that holds only film.mkv, then checks both the status the downloader stores and the bytes
 * it writes into the public Downloads folder. Each test stores a task as ACTIVE, starts the
 * downloader, and transfer polls the stored row until its status leaves ACTIVE, so the wait ends
 * only when the downloader writes its own final status. tearDown stops the scope's jobs before it
 * stops the server and resets the database, so no download keeps running against a closed server.
 */
package com.example.engine

import android.content.Context
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.JsonCodec
import com.example.data.RpcProfileEntity
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import com.example.stubs.VpsStandIn
import com.example.testing.TestFileServer
import com.example.testing.randomLoopbackHost
import com.example.testing.resetAppDatabase
import com.example.testing.stopJobs
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpsToPhoneDownloaderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AriaRepository(AppDatabase.getInstance(context).ariaDao())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The trailing callback takes three arguments and does nothing here, so the tests judge
     * results only through the repository row and the target file.
     */
    private val downloader = VpsToPhoneDownloader(context, repository, scope) { _, _, _ -> }
    /**
     * 2 MiB plus 77 bytes from a fixed seed: the bytes are the same on every run, and the size
     * does not split evenly into four chunks.
     */
    private val payload = Random(3).nextBytes(2 * 1024 * 1024 + 77)
    private val folder = Files.createTempDirectory("vps").toFile().also { File(it, "film.mkv").writeBytes(payload) }
    private val host = randomLoopbackHost()
    /**
     * Started at construction, with the user and password that profile repeats in its fileBrowser
     * fields so the login in rawLink succeeds.
     */
    private val vps = VpsStandIn(folder, host, "admin", "rahasia").apply { start() }
    /**
     * The single file that every test reads back; newTask saves into its parent folder.
     */
    private val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "film.mkv")

    @After
    fun tearDown() {
        stopJobs(scope)
        vps.stop()
        folder.deleteRecursively()
        resetAppDatabase()
    }

    private val profile = RpcProfileEntity(
        name = "VPS", protocol = "http", host = host, port = 6800, jsonRpcPath = "/jsonrpc", secretToken = "s", isActive = true,
        maxConcurrentDownloads = 5, maxConnectionsPerServer = 16, splitCount = 16, globalDownloadLimitKb = 0, userAgent = "",
        fileBrowserUser = "admin", fileBrowserPass = "rahasia"
    )

    /**
     * A VPS_TO_PHONE task sized to the whole payload, saving into target's folder, under the given
     * status and gid.
     */
    private fun newTask(status: TaskStatus, gid: String = "v1") = AriaRepository.createDownloadTask(
        gid, "Pindah ke HP: film.mkv", "", status, "Utama", 1, payload.size.toLong(), 0, 0, 4, 0, target.parent!!, TaskProtocol.VPS_TO_PHONE
    )

    // As the view model builds it: the File Browser's raw link with a token from its login.
    private suspend fun rawLink() = "${profile.fileBrowserUrl}api/raw/film.mkv?auth=${Aria2RpcClient().loginFileBrowserOnVps(profile).getOrThrow()}"

    /**
     * By default it starts from the direct link for film.mkv with a fallback that yields null, and
     * it returns the stored row once its status is no longer ACTIVE.
     */
    private suspend fun transfer(
        url: String = profile.buildDirectDlUrl("film.mkv"), gid: String = "v1", fileBrowserUrl: suspend () -> String? = { null }
    ): DownloadTaskEntity {
        // Reuses a row that is already stored, so a PAUSED task keeps its chunksJson, and changes
        // only the status before the start.
        val task = (repository.getTaskByGid(gid) ?: newTask(TaskStatus.ACTIVE, gid)).copy(status = "ACTIVE")
        repository.upsertTask(task)
        downloader.startOrResumeDownload(task, url, "film.mkv", fileBrowserUrl)
        // A downloader that never leaves ACTIVE fails the test with a timeout after 20 s instead
        // of hanging it.
        return withTimeout(20_000) {
            var stored = repository.getTaskByGid(gid)!!
            while (stored.status == "ACTIVE") {
                delay(50)
                stored = repository.getTaskByGid(gid)!!
            }
            stored
        }
    }

    @Test
    fun fileBrowserLinkTakesOverWhenDlRefusesAndABadTokenEndsAsError() = runBlocking {
        // The folder has no hilang.mkv, so the payload can only arrive through the fallback, which
        // logs in and builds the raw link for film.mkv.
        val done = transfer(profile.buildDirectDlUrl("hilang.mkv")) { rawLink() }
        assertEquals("COMPLETE", done.status)
        assertArrayEquals(payload, target.readBytes())

        // Neither the start link nor the fallback carries a token from a login, so the loop in
        // transfer ends only once the downloader stores ERROR.
        val refused = transfer("${profile.fileBrowserUrl}api/raw/film.mkv?auth=palsu", "v2") { "${profile.fileBrowserUrl}api/raw/film.mkv?auth=palsu2" }
        assertEquals("ERROR", refused.status)
    }

    @Test
    fun pausedTransferResumesFromItsStoredChunks() = runBlocking {
        // As a pause leaves it: each chunk half done. The done halves hold zeros on the phone, so a
        // transfer that started over would overwrite them with the VPS's bytes.
        val chunks = AriaRepository.buildChunksForTask(payload.size.toLong(), 0, 4, 0)
            .map { it.copy(currentByte = (it.startByte + it.endByte) / 2) }
        // The file expected after the resume: the payload, with each chunk's done half zeroed.
        val expected = payload.copyOf()
        chunks.forEach { c -> expected.fill(0, c.startByte.toInt(), c.currentByte.toInt()) }
        // The phone file starts with zeros in each done half and ones in each undone half, so
        // expected appears only if the done halves are kept and the rest is fetched from the VPS.
        target.writeBytes(expected.copyOf().also { chunks.forEach { c -> it.fill(1, c.currentByte.toInt(), c.endByte.toInt()) } })
        // Stored as PAUSED with the half-done chunks; transfer picks up this row and only flips
        // its status.
        repository.upsertTask(newTask(TaskStatus.PAUSED).copy(chunksJson = JsonCodec.encodeChunks(chunks)))

        assertEquals("COMPLETE", transfer().status)
        assertArrayEquals(expected, target.readBytes())
    }

    @Test
    fun cancelStopsTheTransferAndRemovesThePartialFile() = TestFileServer(payload, pauseMsPer16k = 200).use { slow ->
        runBlocking {
            val task = newTask(TaskStatus.ACTIVE).also { repository.upsertTask(it) }
            downloader.startOrResumeDownload(task, "${slow.url}/film.mkv", "film.mkv") { null }
            // Cancelled once the progress reporter has seen bytes written to the file.
            withTimeout(20_000) { while (repository.getTaskByGid("v1")!!.completedBytes == 0L) delay(50) }
            downloader.cancelAndDeleteFile("v1", "film.mkv")
            assertFalse(target.exists())

            // Stopped: its progress no longer moves and nothing writes the file again.
            val stopped = repository.getTaskByGid("v1")!!
            // The whole row is compared after a second, so any progress or status write made after
            // the cancel would fail the equality check.
            delay(1000)
            assertEquals(stopped, repository.getTaskByGid("v1"))
            assertFalse(target.exists())
            // Shows that the cancel came before the file was complete.
            assertTrue(stopped.completedBytes < payload.size)
        }
    }
}
