/*
 * Runs MultiSegmentDownloadEngine against local TestFileServer instances, with the shared app
 * database, an IO scope whose jobs are stopped at teardown and a completion callback that records
 * each finished file name. start stores task "g1" for film.bin under the public download directory
 * and launches it. awaitTask polls the database every 50 ms for up to 30 s and fails early with
 * the stored message on ERROR. The tests cover ranged, unranged and range-ignoring servers, name
 * collisions, pause and resume, scheduler speed caps and rate-limited retries. They also cover the
 * network connector's redirect cookie merging, mirror search and DNS-over-HTTPS fallback. serve
 * registers each server for closing and points the connector's fixed endpoints at it through a
 * system property that is cleared afterwards.
 */
package com.example.engine

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.FormatUtils
import com.example.data.TaskStatus
import com.example.testing.TestFileServer
import com.example.testing.resetAppDatabase
import com.example.testing.stopJobs
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiSegmentDownloadEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AriaRepository(AppDatabase.getInstance(context).ariaDao())
    /**
     * Engine jobs run here; teardown stops them before the servers close and the database resets.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The completion callback adds names from the engine's threads while the test reads the list.
     */
    private val finished = CopyOnWriteArrayList<String>()
    private val engine = MultiSegmentDownloadEngine(context, repository, scope) { _, name -> finished += name }
    /**
     * A fixed seed keeps the payload the same on every run: 3 × 1,048,576 + 123 = 3,145,851 bytes.
     */
    private val payload = Random(7).nextBytes(3 * 1024 * 1024 + 123)
    private val servers = mutableListOf<TestFileServer>()

    @After
    fun tearDown() {
        stopJobs(scope)
        servers.forEach { it.close() }
        System.clearProperty("aria.net.localEndpoint")
        resetAppDatabase()
    }

    // Every fixed endpoint of the connector (DoH, DNS, archive.org) points at the server too.
    private fun serve(server: TestFileServer) = server.also {
        servers += it
        System.setProperty("aria.net.localEndpoint", it.endpoint)
    }

    /**
     * Stores task g1 for film.bin with the given connection count, saving into the public download
     * folder, and then launches it.
     */
    private suspend fun start(server: TestFileServer, connections: Int = 4): DownloadTaskEntity {
        val task = AriaRepository.createDownloadTask(
            "g1", "film.bin", "${server.url}/film.bin", TaskStatus.ACTIVE, "Utama", 1, 0, 0, 0, connections, 0, engine.getPublicDownloadDir().path
        )
        repository.upsertTask(task)
        engine.launchDownload(task)
        return task
    }

    private suspend fun awaitTask(until: (DownloadTaskEntity) -> Boolean): DownloadTaskEntity = withTimeout(30_000) {
        while (true) {
            val task = repository.getTaskByGid("g1")!!
            if (until(task)) return@withTimeout task
            check(task.status != "ERROR") { task.errorMessage.toString() }
            delay(50)
        }
        @Suppress("UNREACHABLE_CODE") error("")
    }

    private suspend fun awaitComplete() = awaitTask { it.status == "COMPLETE" }

    /**
     * The Range header of each request, "" when it is absent, leaving out the one-byte bytes=0-0
     * requests.
     */
    private fun segmentRequests(server: TestFileServer) = server.requests.map { it.first }.filter { it != "bytes=0-0" }

    @Test
    fun rangeDownloadRunsInSegmentsAndNotifiesCompletion() = runBlocking {
        val server = serve(TestFileServer(payload))
        start(server)
        val done = awaitComplete()

        assertArrayEquals(payload, File(done.savePath).readBytes())
        // Four connections give four distinct ranges.
        assertEquals(4, segmentRequests(server).distinct().size)
        // The stored checksum is the payload's SHA-256 in hex.
        assertEquals(FormatUtils.sha256Hex(payload), done.checksumValue)
        // The completion event, after the notification, is the job's last step.
        withTimeout(5_000) { while (finished.isEmpty()) delay(20) }
        assertEquals(listOf("film.bin"), finished)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(manager).allNotifications.any { it.extras.getString("android.title") == "Unduhan selesai: film.bin" })
    }

    @Test
    fun serverWithoutRangeGetsOneStream() = runBlocking {
        val server = serve(TestFileServer(payload, ranges = false))
        start(server)
        val done = awaitComplete()

        assertArrayEquals(payload, File(done.savePath).readBytes())
        // One request, with no Range header.
        assertEquals(listOf(""), segmentRequests(server))
    }

    @Test
    fun serverIgnoringRangeStillFillsEverySegment() = runBlocking {
        // It says "Accept-Ranges: bytes" but answers every part with the whole file.
        val server = serve(TestFileServer(payload, ranges = false, advertisesRanges = true))
        start(server)
        val done = awaitComplete()

        // Four ranges are still asked for, and the file still matches byte for byte.
        assertEquals(4, segmentRequests(server).distinct().size)
        assertArrayEquals(payload, File(done.savePath).readBytes())
    }

    @Test
    fun fileOfTheSameNameInDownloadStays() = runBlocking {
        val mine = File(engine.getPublicDownloadDir(), "film.bin").apply { writeText("milik pengguna") }
        start(serve(TestFileServer(payload)))
        val done = awaitComplete()

        assertEquals("milik pengguna", mine.readText())
        // The download takes the name film (1).bin instead.
        assertEquals(File(mine.parentFile, "film (1).bin").path, done.savePath)
        assertArrayEquals(payload, File(done.savePath).readBytes())
    }

    @Test
    fun pausedDownloadResumesFromStoredChunks() = runBlocking {
        val server = serve(TestFileServer(payload, pauseMsPer16k = 40))
        start(server)
        // Waits until some bytes are stored, so the pause falls mid-download.
        val partial = awaitTask { it.completedBytes > 0 }
        // As AriaDownloadService pauses a task.
        engine.cancelTaskJob("g1")
        repository.upsertTask(repository.getTaskByGid("g1")!!.copy(status = "PAUSED", downloadSpeed = 0L))
        delay(1000)
        val paused = repository.getTaskByGid("g1")!!
        // A second later the progress still lies between the stored partial count and the full
        // size.
        assertTrue(paused.completedBytes in partial.completedBytes until payload.size)

        val servedBeforeResume = server.servedBytes.get()
        engine.launchDownload(paused)
        val done = awaitComplete()

        assertArrayEquals(payload, File(done.savePath).readBytes())
        // The resume asks only for what is missing; the extra byte leaves room for a bytes=0-0
        // request.
        assertTrue(server.servedBytes.get() - servedBeforeResume <= payload.size - paused.completedBytes + 1)
    }

    @Test
    fun quickPauseAndResumeKeepsTheNewJobRunning() = runBlocking {
        val server = serve(TestFileServer(payload, ranges = false, pauseMsPer16k = 40))
        val task = start(server)
        awaitTask { it.completedBytes > 0 }
        // The first job, kept so the test can wait on it after its cancel.
        val first = engine.activeTaskJobs.getValue("g1")
        // Resumed before the paused job has ended.
        engine.cancelTaskJob("g1")
        engine.launchDownload(task)
        // Waits for the cancelled job to end before the check.
        first.join()

        // Else the queue coordinator would start a second download of the task.
        assertTrue(engine.isTaskRunning("g1"))
    }

    // As the view model's ticker applies a schedule's speed cap, once a second; then what 2 s more bring.
    private suspend fun bytesIn2sUnderCap(capKb: Int): Long {
        awaitTask { it.completedBytes > 0 }
        // Three ticks a second apart, each applying capKb to g1.
        repeat(3) {
            engine.coordinateQueueAndMeasureSpeed(listOf(repository.getTaskByGid("g1")!!), null, capKb)
            delay(1000)
        }
        val before = repository.getTaskByGid("g1")!!.completedBytes
        delay(2000)
        val after = repository.getTaskByGid("g1")!!
        // Still ACTIVE, so the count below measures a running download, not a stopped one.
        assertEquals("ACTIVE", after.status)
        return after.completedBytes - before
    }

    @Test
    fun schedulerCapSlowsARunningDownload() = runBlocking {
        start(serve(TestFileServer(payload, pauseMsPer16k = 40)))
        // At 64 KB/s, 2 s is 64 × 1024 × 2 = 131,072 bytes; the bound leaves room above that.
        assertTrue(bytesIn2sUnderCap(64) < 500_000)
    }

    @Test
    fun schedulerCapSlowsARunningOneStreamDownload() = runBlocking {
        start(serve(TestFileServer(payload, ranges = false, pauseMsPer16k = 40)))
        // The one-stream run gets a tighter bound.
        assertTrue(bytesIn2sUnderCap(64) < 300_000)
    }

    @Test
    fun rateLimitedSegmentsWaitAndThenFinish() = runBlocking {
        val server = serve(TestFileServer(payload, tooManyRequests = 2))
        start(server)
        val done = awaitComplete()

        assertArrayEquals(payload, File(done.savePath).readBytes())
        // The server refused exactly two requests.
        assertEquals(2, server.rateLimited.size)
        // Each refused part is asked again only after its Retry-After second.
        server.rateLimited.forEach { (range, at) ->
            assertTrue(server.requests.first { it.first == range && it.second > at }.second - at >= 1000)
        }
    }

    @Test
    fun redirectCookiesJoinTheCookieLine() {
        val seen = CopyOnWriteArrayList<String>()
        val server = serve(TestFileServer(payload))
        // Records the Cookie and X-Kunci headers that the final request brings.
        server.answer("/tujuan") { ex -> seen += "${ex.requestHeaders.getFirst("Cookie")} | ${ex.requestHeaders.getFirst("X-Kunci")}"; "ok" }
        // The redirect that sets a cookie comes from a bare socket: TestFileServer would send "Set-cookie".
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { hop ->
            thread {
                hop.accept().use { s ->
                    val request = s.getInputStream().bufferedReader()
                    // Reads request lines up to the blank line that ends the headers.
                    while (request.readLine().orEmpty().isNotEmpty()) continue
                    s.getOutputStream().write("HTTP/1.1 302 Found\r\nLocation: ${server.url}/tujuan\r\nSet-Cookie: b=2; Path=/\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
            }
            // customHeader holds header lines split by newline; a=1 must be merged with the
            // redirect's b=2, and X-Kunci must be carried over.
            engine.networkConnector.openConnectionFollowingRedirects("http://127.0.0.1:${hop.localPort}/pindah", "GET", "", customHeader = "Cookie: a=1\nX-Kunci: k")
                .connection.disconnect()
        }
        // Exactly one request reached the target.
        assertEquals(listOf("a=1; b=2 | k"), seen)
    }

    @Test
    fun mirrorRescueTakesNoOtherFileOfTheItem() {
        // archive.org on the local endpoint: the search finds an item that holds another .zip only.
        val archive = serve(TestFileServer(payload))
        archive.answer("/download/", 404) { "" }
        // The search finds item koleksi, whose file list holds only lain.zip.
        archive.answer("/advancedsearch.php") { """{"response":{"docs":[{"identifier":"koleksi"}]}}""" }
        archive.answer("/metadata/koleksi/files") { """{"result":[{"name":"lain.zip"}]}""" }
        archive.answer("/download/koleksi/lain.zip") { "isi lain" }

        // Nothing named paket.zip is found, so no mirror URL comes back.
        assertNull(engine.networkConnector.resolveWorkingMirrorUrl("http://127.0.0.1:9/paket.zip", "ua"))
    }

    @Test
    fun dohFallbackResolvesThroughTheLocalEndpoint() {
        val queries = CopyOnWriteArrayList<String>()
        // An empty file server, used only for its DNS-over-HTTPS route.
        val doh = serve(TestFileServer(ByteArray(0)))
        // Answers in the JSON form of DNS-over-HTTPS, where type 1 is an A record.
        doh.answer("/dns-query") { ex ->
            queries += ex.requestURI.toString()
            """{"Status":0,"Answer":[{"name":"cermin.example","type":1,"data":"198.51.100.7"}]}"""
        }

        assertEquals(listOf("198.51.100.7"), engine.networkConnector.resolveHostIpsResilient("cermin.example"))
        // One query, for the host's A record.
        assertEquals(listOf("/dns-query?name=cermin.example&type=A"), queries)
    }
}
