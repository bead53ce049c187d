/*
 * Downloads a whole URL over one HTTP connection into workingFile, resuming from the file's
 * current length when the caller says ranges are accepted. The call is registered under gid while
 * it runs. Every byte read is added to currentByteRef, and speedRef is refreshed with a
 * bytes-per-second rate.
 */
package com.example.engine

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong

internal suspend fun VpsToPhoneDownloader.runFallbackSingleStream(
    gid: String,
    url: String,
    workingFile: File,
    currentByteRef: AtomicLong,
    speedRef: AtomicLong,
    onStatusChange: (String) -> Unit,
    acceptsRanges: Boolean
) {
    onStatusChange("Aktif")
    // The resume point is the existing file length, and only when ranges are supported; otherwise
    // the download starts again from byte 0.
    val initialBytes = if (acceptsRanges && workingFile.exists()) workingFile.length().coerceAtLeast(0) else 0L
    val requestBuilder = Request.Builder()
        .url(url)
        .get()
        .header("User-Agent", "AriaNg-Studio-PRO/2.5 (16-Thread MultiSegment Downloader)")
        .header("Accept", "*/*")
    if (initialBytes > 0L) {
        requestBuilder.header("Range", "bytes=$initialBytes-")
    }

    val call = okHttpClient.newCall(requestBuilder.build())
    // The call stays registered under gid while it runs, and the finally block unregisters it even
    // on failure or cancellation.
    registerCall(gid, call)
    try {
        call.execute().use { response ->
            if (!response.isSuccessful && response.code != 206) {
                throw IllegalStateException("HTTP ${response.code} saat mengunduh dari $url")
            }
            // Appending needs both a 206 reply and a nonzero resume point. A plain 200 to a ranged
            // request carries the whole file, so the file is truncated and written from 0.
            val append = response.code == 206 && initialBytes > 0L
            val startFilePointer = if (append) initialBytes else 0L
            val body = response.body ?: throw IllegalStateException("Body respons kosong dari VPS")

            RandomAccessFile(workingFile, "rw").use { raf ->
                if (!append) raf.setLength(0L)
                raf.seek(startFilePointer)
                // Progress starts at the resume offset, so a 4,000,000-byte partial file reports
                // 4,000,000 before any new byte arrives.
                currentByteRef.set(startFilePointer)
                val buffer = ByteArray(128 * 1024)
                var bytesInCurrentSecond = 0L
                var lastSpeedTick = System.currentTimeMillis()

                body.byteStream().use { input ->
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        raf.write(buffer, 0, read)
                        currentByteRef.addAndGet(read.toLong())
                        bytesInCurrentSecond += read

                        val now = System.currentTimeMillis()
                        val timeDiff = now - lastSpeedTick
                        // The rate is recomputed at most every 350 ms: 700,000 bytes over 350 ms
                        // gives 2,000,000 bytes per second.
                        if (timeDiff >= 350L) {
                            speedRef.set((bytesInCurrentSecond * 1000L) / timeDiff.coerceAtLeast(1L))
                            bytesInCurrentSecond = 0L
                            lastSpeedTick = now
                        }
                    }
                }
            }
        }
    } finally {
        unregisterCall(gid, call)
    }
    // This is reached only after the stream ends normally; an exception skips the speed reset and
    // the final status.
    speedRef.set(0L)
    onStatusChange("Selesai")
}
