/*
 * Downloads one byte range of a URL into a shared target file as a suspendable step. Invoking it
 * opens a connection through the engine's network connector and asks for the range when
 * useRangeHeader is set. It rejects rate-limit and non-2xx replies, then copies the body into the
 * file at startOffset under a best-effort region lock. Progress goes to currentByteRef and a
 * sampled bytes-per-second figure goes to speedRef, both owned by the caller, while onStatusChange
 * reports the segment status. An endExclusive of zero or less means the end is unknown, and the
 * stream is read until it closes.
 */
package com.example.engine

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal class SegmentDownloadBlock(
    private val engine: MultiSegmentDownloadEngine,
    private val url: String,
    private val userAgent: String,
    private val referer: String,
    private val customHeader: String,
    private val targetFile: File,
    private val startOffset: Long,
    private val endExclusive: Long,
    private val segmentIndex: Int,
    private val currentByteRef: AtomicLong,
    private val speedRef: AtomicLong,
    private val onStatusChange: (String) -> Unit,
    private val useRangeHeader: Boolean,
    private val maxSpeedKbPerTask: Int,
    private val splitCount: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A known range that is already empty, e.g. start 2000 and end 2000, returns at once with
        // the finished status and zero speed, and no connection is opened.
        if (endExclusive > 0 && startOffset >= endExclusive) {
            onStatusChange("Selesai")
            speedRef.set(0)
            return
        }

        onStatusChange("Aktif")

        // A known end gives a closed range, e.g. start 1000 and end 2000 give bytes=1000-1999. An
        // unknown end with a nonzero start asks for the rest of the body, and otherwise no Range
        // header is sent.
        val rangeHeader = when {
            useRangeHeader && endExclusive > 0 -> "bytes=$startOffset-${endExclusive - 1}"
            useRangeHeader && startOffset > 0 -> "bytes=$startOffset-"
            else -> null
        }

        val opened = engine.networkConnector.openConnectionFollowingRedirects(
            url,
            "GET",
            userAgent,
            referer,
            customHeader,
            rangeHeader,
            20000,
            45000
        )
        val connection = opened.connection

        try {
            when (opened.responseCode) {
                // These codes become HttpRateLimitException, which carries the server's
                // retry-after seconds for the caller.
                429, 502, 503 -> {
                    throw HttpRateLimitException(
                        opened.responseCode,
                        opened.retryAfterSeconds,
                        "HTTP ${opened.responseCode}: Too Many Requests"
                    )
                }
            }
            if (opened.responseCode !in 200..299 && opened.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw IllegalStateException("HTTP ${opened.responseCode}: ${connection.responseMessage ?: ""}")
            }

            RandomAccessFile(targetFile, "rw").use { outputFile ->
                // Server ignored the Range header: the full body comes from offset 0, whichever segment asked
                val serverSkipped = opened.responseCode != HttpURLConnection.HTTP_PARTIAL
                // Both branches resume writing at startOffset. If the body ends while bytes are
                // being dropped, the drop loop stops early and the copy below reads nothing more.
                val writeStart = if (serverSkipped) {
                    // Without 206 the bytes before this segment's start are read and dropped, so it
                    // still writes its own range.
                    val dropBuffer = ByteArray(65536)
                    var toDrop = startOffset
                    while (toDrop > 0) {
                        val dropped = connection.inputStream.read(dropBuffer, 0, minOf(toDrop, 65536L).toInt())
                        if (dropped == -1) break
                        toDrop -= dropped
                    }
                    startOffset
                } else {
                    startOffset
                }
                // With an unknown end, the locked region runs from the write start to the largest
                // Long offset.
                val regionSize = if (endExclusive > writeStart) {
                    endExclusive - writeStart
                } else {
                    Long.MAX_VALUE - writeStart
                }

                // Any failure to lock is swallowed and the copy goes on unlocked; the release in
                // the finally block is guarded the same way.
                val fileLock = runCatching {
                    outputFile.channel.tryLock(writeStart, regionSize.coerceAtLeast(1L), false)
                }.getOrNull()

                try {
                    outputFile.seek(writeStart)
                    currentByteRef.set(writeStart)

                    val buffer = ByteArray(65536)
                    var bytesRead: Int

                    var intervalBytes = 0L
                    var intervalMs = System.currentTimeMillis()

                    // The task-wide cap is split across segments with a floor of 4096 B/s, e.g.
                    // 512 KB over 4 segments gives 131072 B/s, and 8 KB over 4 gives 4096.
                    val bytesPerSecondLimit = if (maxSpeedKbPerTask > 0) {
                        val divided = (maxSpeedKbPerTask.toLong() * 1024L) / splitCount.coerceAtLeast(1)
                        divided.coerceAtLeast(4096L)
                    } else {
                        0L
                    }

                    connection.inputStream.use { inputStream ->
                        while (true) {
                            // Checked on each pass, so a cancelled job stops between reads.
                            scope.coroutineContext.ensureActive()
                            val remaining = if (endExclusive > 0) endExclusive - currentByteRef.get() else Long.MAX_VALUE
                            if (remaining <= 0) break

                            // Reads never cross endExclusive, so this segment never writes into
                            // bytes past its own range.
                            val readLimit = minOf(remaining, buffer.size.toLong()).toInt()
                            bytesRead = inputStream.read(buffer, 0, readLimit)
                            if (bytesRead == -1) break

                            outputFile.write(buffer, 0, bytesRead)
                            val cur = currentByteRef.addAndGet(bytesRead.toLong())
                            intervalBytes += bytesRead

                            val now = System.currentTimeMillis()
                            val elapsed = now - intervalMs
                            // Speed is resampled once 350 ms or more have passed, e.g. 700000
                            // bytes in 350 ms gives 2000000 B/s.
                            if (elapsed >= 350L) {
                                val speed = (intervalBytes * 1000L) / elapsed.coerceAtLeast(1L)
                                speedRef.set(speed)
                                intervalBytes = 0L
                                intervalMs = now
                            }

                            if (bytesPerSecondLimit > 0) {
                                // Sleeps for as long as the chunk should take at the cap, e.g.
                                // 65536 bytes at 131072 B/s waits 500 ms; waits of 2 ms or less
                                // are skipped.
                                val targetDurationMs = (bytesRead.toLong() * 1000L) / bytesPerSecondLimit
                                if (targetDurationMs > 2) {
                                    delay(targetDurationMs)
                                }
                            }

                            if (endExclusive > 0 && cur >= endExclusive) break
                        }
                    }

                    // A segment with a known end must reach endExclusive; an early end of stream
                    // throws with the byte count reached.
                    if (endExclusive > 0) {
                        val final = currentByteRef.get()
                        if (final < endExclusive) {
                            throw IllegalStateException(
                                "Stream segmen #${segmentIndex + 1} terputus sebelum selesai (${final}/${endExclusive})"
                            )
                        }
                    }
                } finally {
                    runCatching { fileLock?.release() }
                }
            }
        } finally {
            // Disconnects on every path out, including thrown errors and cancellation.
            connection.disconnect()
        }
        // Reached only after a complete copy; when an exception is thrown, speedRef and the status
        // keep their last values.
        speedRef.set(0)
        onStatusChange("Selesai")
    }
}
