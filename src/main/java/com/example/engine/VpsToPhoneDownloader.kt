/*
 * Copies a file from a VPS into the phone's public Download folder. startOrResumeDownload launches
 * one IO job per gid. The job probes the URL, or the File Browser link, and picks ranged segments
 * or a single stream. It then restores or rebuilds the chunk list and runs the transfer beside a
 * reporter that shares per-chunk counters, speeds and statuses. OkHttp calls are tracked per gid,
 * so pauseDownload cancels both the job and its sockets. Success marks the task COMPLETE, and
 * other failures mark it ERROR.
 */
package com.example.engine

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.JsonCodec
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * "Pindah ke HP": copies a finished file from the VPS (/dl/<name>, or the File Browser's raw link
 * when /dl/ refuses it) into the phone's Download folder, in Range segments where the server
 * allows and in one stream otherwise. Chunk progress stays in the task row, so a paused transfer
 * resumes where it stopped.
 */
class VpsToPhoneDownloader(
    private val appContext: Context,
    internal val repository: AriaRepository,
    private val scope: CoroutineScope,
    private val onTransferFinished: (String, String, String) -> Unit
) {
    // Its per-host limit is the transfer's connection limit: lowered on 429, raised by the reporter.
    internal val okHttpDispatcher = Dispatcher()
    /**
     * All transfers share this client, so the per-host limit counts calls across tasks on the same
     * host.
     */
    internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(okHttpDispatcher)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()
    internal val notificationHelper = AriaNotificationHelper(appContext)
    private val transferJobs = ConcurrentHashMap<String, Job>()
    private val callsByTask = ConcurrentHashMap<String, MutableSet<Call>>()

    /**
     * Concurrent key sets let segments add and remove calls while pauseDownload iterates.
     */
    internal fun registerCall(gid: String, call: Call) {
        callsByTask.getOrPut(gid) { ConcurrentHashMap.newKeySet() }.add(call)
    }

    internal fun unregisterCall(gid: String, call: Call) {
        callsByTask[gid]?.remove(call)
    }

    internal fun cancelAllCallsForTask(gid: String) {
        callsByTask.remove(gid)?.forEach { it.cancel() }
    }

    /** [fileBrowserUrl] gives the File Browser's raw link with a fresh token, or null. */
    fun startOrResumeDownload(task: DownloadTaskEntity, url: String, fileName: String, fileBrowserUrl: suspend () -> String?) {
        // A second call while a job is active is ignored. A finished or cancelled job lets the
        // transfer start again.
        if (transferJobs[task.gid]?.isActive == true) return
        val gid = task.gid
        // Example: "a/b/movie.mkv" becomes "movie.mkv", and a name ending in '/' becomes
        // vps_file.bin.
        val cleanFileName = fileName.substringAfterLast('/').ifBlank { "vps_file.bin" }
        transferJobs[gid] = scope.launch(Dispatchers.IO) {
            val targetFile = File(downloadDir(), cleanFileName)
            try {
                // The File Browser link is fetched only when the main probe returns null. Null
                // from both ends the job with an error.
                val probe = probe(url) ?: fileBrowserUrl()?.let { probe(it) }
                    ?: throw IllegalStateException("File tidak bisa diambil dari VPS: $cleanFileName")
                val total = probe.totalBytes
                val ranged = probe.acceptsRanges && total > 0
                // The stored row is read first so that progress saved after the task was passed in
                // is used.
                val stored = (repository.getTaskByGid(gid) ?: task).parsedChunks()
                // Stored chunks are kept only when they cover this file and its partial copy is still there.
                val chunks = if (ranged && stored.isNotEmpty() && stored.last().endByte == total && targetFile.length() == total) {
                    stored.toMutableList()
                } else {
                    // Starting over presizes the file to the total, with -1 becoming 0. It builds
                    // fresh chunks, one chunk for a single stream.
                    RandomAccessFile(targetFile, "rw").use { it.setLength(total.coerceAtLeast(0L)) }
                    AriaRepository.buildChunksForTask(total, 0L, if (ranged) task.connections else 1, 0L).toMutableList()
                }
                // Counters start from each chunk's saved currentByte, which is how a resume skips
                // bytes already written.
                val counters = Array(chunks.size) { AtomicLong(chunks[it].currentByte) }
                val speeds = Array(chunks.size) { AtomicLong(0L) }
                val statuses = Array(chunks.size) { chunks[it].status }
                val last429Ms = AtomicLong(0L)
                val lastRampMs = AtomicLong(System.currentTimeMillis())
                coroutineScope {
                    val reporter = launch {
                        runReporter(this, counters, chunks, last429Ms, lastRampMs, speeds, gid, total, cleanFileName, chunks.size, targetFile.absolutePath, statuses)
                    }
                    try {
                        if (ranged) {
                            downloadSegmentsConcurrently(chunks, this@VpsToPhoneDownloader, gid, probe.effectiveUrl, targetFile, counters, speeds, last429Ms, lastRampMs, statuses)
                        } else {
                            runFallbackSingleStream(gid, probe.effectiveUrl, targetFile, counters[0], speeds[0], { statuses[0] = it }, probe.acceptsRanges)
                        }
                    } finally {
                        // The reporter is stopped in finally, so it ends even when the transfer
                        // throws.
                        reporter.cancelAndJoin()
                    }
                }
                // A stream that ends early leaves its chunk short of the end.
                if (chunks.indices.any { counters[it].get() < chunks[it].endByte }) {
                    throw IllegalStateException("Aliran data dari VPS terputus sebelum selesai")
                }
                // The size is read from the file on disk, not from the probe.
                val size = targetFile.length()
                // A failed media scan is ignored, so it cannot turn a finished copy into an error.
                runCatching { MediaScannerConnection.scanFile(appContext, arrayOf(targetFile.absolutePath), null, null) }
                repository.getTaskByGid(gid)?.let {
                    repository.upsertTask(
                        it.copy(
                            status = "COMPLETE", totalBytes = size, completedBytes = size, downloadSpeed = 0L,
                            bitfieldHex = "f".repeat(64), savePath = targetFile.absolutePath, errorMessage = null,
                            chunksJson = JsonCodec.encodeChunks(chunks.map { c -> c.copy(currentByte = c.endByte, speedBytes = 0L, status = "Selesai") })
                        )
                    )
                }
                notificationHelper.showDownloadCompleted(gid, "Pindah ke HP: $cleanFileName", size, targetFile.absolutePath)
                onTransferFinished(gid, cleanFileName, targetFile.absolutePath)
            } catch (e: CancellationException) {
                // Rethrown so a pause is never recorded as ERROR.
                throw e
            } catch (e: Exception) {
                val message = e.message ?: "Pindah ke HP gagal"
                repository.getTaskByGid(gid)?.let { repository.upsertTask(it.copy(status = "ERROR", downloadSpeed = 0L, errorMessage = message)) }
                notificationHelper.showDownloadFailed(gid, "Pindah ke HP: $cleanFileName", message)
            } finally {
                // The two-argument remove drops the entry only while it still maps to this job, so
                // a newer job for the gid stays.
                transferJobs.remove(gid, coroutineContext[Job])
            }
        }
    }

    fun pauseDownload(gid: String) {
        transferJobs.remove(gid)?.cancel()
        // Cancelling the job alone would leave blocking socket reads running, so the calls are
        // cancelled as well.
        cancelAllCallsForTask(gid)
        notificationHelper.cancelProgressNotification(gid)
    }

    /** Stops the transfer, waits for it to let go of the file, then deletes the partial file. */
    suspend fun cancelAndDeleteFile(gid: String, fileName: String) {
        // The job is taken before pauseDownload removes it, so it can still be joined.
        val job = transferJobs[gid]
        pauseDownload(gid)
        job?.join()
        File(downloadDir(), fileName.substringAfterLast('/')).delete()
    }

    /** Retries one segment from where it stopped; 429/502/503 wait Retry-After (or 1, 2, 4… s) first. */
    internal suspend fun downloadSegmentWithRetry(
        gid: String,
        directUrl: String,
        targetFile: File,
        chunkIndex: Int,
        endByte: Long,
        currentBytes: AtomicLong,
        speedBytesPerSec: AtomicLong,
        onHttp429: (Long) -> Unit,
        onStatusChange: (String) -> Unit
    ) {
        var attempt = 0
        while (true) {
            // Polls every 100 ms until the dispatcher is under its per-host limit, so a lowered
            // limit throttles new attempts.
            while (okHttpDispatcher.runningCallsCount() >= okHttpDispatcher.maxRequestsPerHost) delay(100L)
            try {
                // Each attempt resumes from currentBytes, so bytes already written are not fetched
                // again.
                return runSegmentOnce(
                    gid, directUrl, targetFile, currentBytes, speedBytesPerSec, onStatusChange,
                    SmartNetworkConnector.DEFAULT_BROWSER_USER_AGENT, chunkIndex, currentBytes.get(), endByte
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A cancelled call or a task that is no longer ACTIVE ends the segment as a pause.
                currentCoroutineContext().ensureActive()
                if (repository.getTaskByGid(gid)?.status != "ACTIVE") throw CancellationException("Dijeda")
                // The tenth failure is rethrown.
                if (++attempt >= MAX_ATTEMPTS) throw e
                speedBytesPerSec.set(0L)
                // Example: attempt 1 waits 2 s, attempt 3 waits 8 s, and from attempt 5 on it
                // waits 32 s. A positive Retry-After replaces this wait.
                val waitSec = (e as? HttpRateLimitException)?.retryAfterSeconds?.takeIf { it > 0L } ?: (1L shl attempt.coerceAtMost(5))
                if (e is HttpRateLimitException) onHttp429(waitSec)
                onStatusChange("Retry $attempt/$MAX_ATTEMPTS")
                delay(waitSec * 1000L)
            }
        }
    }

    /** One-byte ranged GET: 206 gives the size (Content-Range) and Range support; null when refused. */
    private fun probe(url: String): VpsHeadProbe? = runCatching {
        okHttpClient.newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute().use { r ->
            if (!r.isSuccessful) return@use null
            // Example: a Content-Range of "bytes 0-0/5000" gives 5000. A plain 200 reply uses the
            // body length instead, or -1 when unknown.
            val total = if (r.code == 206) r.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L else r.body?.contentLength() ?: -1L
            // The URL after redirects is kept so that segments request it directly.
            VpsHeadProbe(r.request.url.toString(), total, r.code == 206 || r.header("Accept-Ranges") == "bytes", r.header("Content-Type").orEmpty())
        }
    }.getOrNull()

    /**
     * mkdirs creates the folder when it is missing, and its result is ignored.
     */
    private fun downloadDir() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }

    private companion object {
        const val MAX_ATTEMPTS = 10
    }
}
