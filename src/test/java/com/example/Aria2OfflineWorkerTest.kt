package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.data.RpcProfileEntity
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import com.example.engine.Aria2RpcClient
import com.example.engine.VpsTaskStatusSnapshot
import com.example.testing.Aria2Process
import com.example.testing.TestFileServer
import com.example.testing.randomLoopbackHost
import com.example.testing.resetAppDatabase
import java.net.ServerSocket
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Aria2OfflineWorkerTest {
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the app's database instance; tearDown resets it after each test so rows do not carry
     * over.
     */
    private val db = AppDatabase.getInstance(context)
    private val dao = db.ariaDao()

    @After fun tearDown() = resetAppDatabase()

    /**
     * Calls doWork directly, so no scheduling or constraints are involved and the Result comes
     * straight back.
     */
    private suspend fun runWorker() = TestListenableWorkerBuilder.from(context, Aria2OfflineWorker::class.java).build().doWork()

    /**
     * Protocol defaults to ARIA2_RPC, the kind of row the worker compares with aria2's list; the
     * title is the gid plus ".bin".
     */
    private fun task(gid: String, status: TaskStatus, protocol: TaskProtocol = TaskProtocol.ARIA2_RPC) =
        AriaRepository.createDownloadTask(gid, "$gid.bin", "http://example.test/$gid.bin", status, "Utama", 1, 0, 0, 0, 4, 0, "/downloads", protocol)

    /**
     * Inserts the profile inactive, activates it by the id the upsert returns, then reads it back
     * so the caller gets the stored row with its id. The second test activates twice and expects
     * the later profile to be the one polled.
     */
    private suspend fun activate(host: String, port: Int, secret: String): RpcProfileEntity {
        val id = dao.upsertRpcProfile(RpcProfileEntity(
            name = "VPS", protocol = "http", host = host, port = port, jsonRpcPath = "/jsonrpc", secretToken = secret, isActive = false,
            maxConcurrentDownloads = 5, maxConnectionsPerServer = 16, splitCount = 16, globalDownloadLimitKb = 0, userAgent = ""
        )).toInt()
        dao.setActiveRpcProfile(id)
        return dao.getActiveServer()!!
    }

    private suspend fun Aria2RpcClient.await(profile: RpcProfileEntity, gid: String, done: (VpsTaskStatusSnapshot) -> Boolean): VpsTaskStatusSnapshot {
        // Polls up to 200 times, 50 ms apart, about 10 s of sleeping. getOrThrow fails the test at
        // once on an RPC error, and the return inside the inlined repeat leaves await with the
        // first matching snapshot.
        repeat(200) { tellStatusOnVps(profile, gid).getOrThrow().let { if (done(it)) return it }; Thread.sleep(50) }
        error("$gid never got there")
    }

    @Test
    fun remoteProfileWritesProgressDropsUnlistedTasksAndArchivesFinishedOnes() = runBlocking {
        val aria2 = Aria2Process(temp.newFolder()).apply { start() }
        // aria2 is stopped in finally, so the process ends even when an assertion fails.
        try {
            // 1 shl 20 is 1,048,576 random bytes, the size later expected in totalBytes and
            // completedBytes.
            TestFileServer(Random.nextBytes(1 shl 20)).use { server ->
                val profile = activate(randomLoopbackHost(), aria2.port, aria2.secret)
                val client = Aria2RpcClient()
                // Throttled to 1 KB/s so it is still running when the worker looks.
                val running = client.addUriOnVps(profile, "${server.url}/run.bin", "run.bin", maxSpeedKb = 1).getOrThrow()
                val finished = client.addUriOnVps(profile, "${server.url}/done.bin", "done.bin").getOrThrow()
                // Added without starting, so aria2 still lists it even though it makes no
                // progress.
                val paused = client.addUriOnVps(profile, "${server.url}/later.bin", "later.bin", startImmediately = false).getOrThrow()
                val progress = client.await(profile, running) { it.rawStatus == "active" && it.completedLength > 0 }
                client.await(profile, finished) { it.rawStatus == "complete" }
                // This gid was never issued by aria2 and is stored as ACTIVE; the worker must
                // remove its row.
                val gone = "00000000000000ff"
                listOf(task(running, TaskStatus.ACTIVE), task(finished, TaskStatus.ACTIVE), task(paused, TaskStatus.WAITING),
                    task(gone, TaskStatus.ACTIVE), task("phone", TaskStatus.ACTIVE, TaskProtocol.HTTP_MULTI)).forEach { dao.upsertTask(it) }

                assertEquals(Result.success(), runWorker())

                // The queued one is still listed (paused on aria2) and the phone's own download is no aria2 task.
                val stored = dao.getAllTasksOnce().associateBy { it.gid }
                assertEquals(setOf(running, finished, paused, "phone"), stored.keys)
                val run = stored.getValue(running)
                assertEquals("ACTIVE" to (1L shl 20), run.status to run.totalBytes)
                // The assertion is at least, not equal, because more bytes arrive between the last
                // poll and the worker's run.
                assertTrue(run.completedBytes >= progress.completedLength)
                val done = stored.getValue(finished)
                assertEquals("COMPLETE" to (1L shl 20), done.status to done.completedBytes)
                // Reads deleted_task_log with raw SQL on Dispatchers.IO. generateSequence yields
                // one row per moveToNext and stops at the first false; use closes the cursor.
                val log = withContext(Dispatchers.IO) {
                    db.query("SELECT gid, file_name, status FROM deleted_task_log", null).use { c ->
                        generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getString(1), c.getString(2)) else null }.toList()
                    }
                }
                // Only the finished task is logged, with the status text COMPLETED, while its row
                // in the task table says COMPLETE.
                assertEquals(listOf(listOf(finished, "$finished.bin", "COMPLETED")), log)
            }
        } finally {
            aria2.stop()
        }
    }

    @Test
    fun noRemoteProfileSucceedsWithoutWorkAndAnUnreachableServerAsksForRetry() = runBlocking {
        val local = task("00000000000000aa", TaskStatus.ACTIVE)
        dao.upsertTask(local)
        assertEquals(Result.success(), runWorker())
        // The embedded engine (127.0.0.1) is no server to poll: its empty answer must not empty the list.
        activate("127.0.0.1", 6800, "secret")
        assertEquals(Result.success(), runWorker())
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // the worker asks for a retry.
        activate(randomLoopbackHost(), ServerSocket(0).use { it.localPort }, "secret")
        assertEquals(Result.retry(), runWorker())
        // The local row is equal to what was inserted after all three runs, including the failed
        // one.
        assertEquals(local, dao.getTaskByGid(local.gid))
    }
}
