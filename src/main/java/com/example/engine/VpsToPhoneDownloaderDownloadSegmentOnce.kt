/*
 * Downloads one byte range of a URL into its own place in workingFile, with the same gid
 * registration and progress and speed reporting as the single-stream path. Throttling replies
 * become HttpRateLimitException carrying the Retry-After seconds. Any other unusable status, or a
 * stream that ends before the segment is full, throws IllegalStateException.
 */
package com.example.engine

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

/**
 * Mengunduh satu segmen byte [startOffset, endExclusive) sekali jalan,
 * sambil memperbarui currentByteRef dan speedRef.
 */
internal suspend fun VpsToPhoneDownloader.runSegmentOnce(
    gid: String,
    url: String,
    workingFile: File,
    currentByteRef: AtomicLong,
    speedRef: AtomicLong,
    onStatusChange: (String) -> Unit,
    userAgent: String,
    segmentIndex: Int,
    startOffset: Long,
    endExclusive: Long
) {
    // HTTP ranges are inclusive, so startOffset 1000 and endExclusive 2000 become bytes=1000-1999.
    val endInclusive = endExclusive - 1L
    // An empty segment is reported finished at once, without sending any request.
    if (startOffset > endInclusive) {
        speedRef.set(0L)
        onStatusChange("Selesai")
        return
    }
    onStatusChange("Aktif")
    
    // Referer berupa origin dari URL; jika URL gagal di-parse, pakai URL itu sendiri
    val originReferer = runCatching {
        val parsed = URL(url)
        "${parsed.protocol}://${parsed.host}/"
    }.getOrDefault(url)

    val requestBuilder = Request.Builder()
        .url(url)
        .get()
        .header("User-Agent", userAgent)
        .header("Accept", "*/*")
        .header("Accept-Language", "en-US,en;q=0.9")
        .header("Connection", "keep-alive")
        .header("Referer", originReferer)
        .header("Range", "bytes=$startOffset-$endInclusive")

    val call = okHttpClient.newCall(requestBuilder.build())
    registerCall(gid, call)
    try {
        call.execute().use { response ->
            // Tangkap HTTP 503 (Service Unavailable), 502 (Bad Gateway), dan 429 (Too Many Requests) sebagai rate limit
            if (response.code == 429 || response.code == 503 || response.code == 502) {
                // Only a numeric Retry-After is used; a missing or non-numeric value becomes -1.
                val retryAfter = response.header("Retry-After")?.trim()?.toLongOrNull() ?: -1L
                throw HttpRateLimitException(response.code, retryAfter, "HTTP ${response.code}: Too Many Requests")
            }

            val isPartial = response.code == 206
            // A 200 is accepted only for segment 0 starting at 0. The full-file body then begins
            // at the right offset, and the loop stops at endExclusive. Every other segment needs a
            // 206.
            val isOkWholeFile = response.code in 200..299 && segmentIndex == 0 && startOffset == 0L
            if (!isPartial && !isOkWholeFile) {
                throw IllegalStateException("HTTP ${response.code} pada Thread #${segmentIndex + 1}")
            }

            val body = response.body ?: throw IllegalStateException("Body kosong pada Thread #${segmentIndex + 1}")

            RandomAccessFile(workingFile, "rw").use { raf ->
                raf.seek(startOffset)
                // currentByteRef also serves as the write position. The loop works out the
                // remaining bytes from it, so it must begin at startOffset.
                currentByteRef.set(startOffset)
                val buffer = ByteArray(64 * 1024) // 64KB buffer per segmen
                var bytesInWindow = 0L
                var windowStartMs = System.currentTimeMillis()

                body.byteStream().use { input ->
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val current = currentByteRef.get()
                        val remaining = endExclusive - current
                        if (remaining <= 0) break
                        // Reads are capped at the bytes left. With 10,000 remaining, only 10,000
                        // bytes of the 64 KiB buffer are requested, so nothing spills into the
                        // next segment.
                        val toRead = remaining.coerceAtMost(buffer.size.toLong()).toInt()
                        val read = input.read(buffer, 0, toRead)
                        if (read == -1) break

                        raf.write(buffer, 0, read)
                        val afterWrite = currentByteRef.addAndGet(read.toLong())
                        bytesInWindow += read

                        val now = System.currentTimeMillis()
                        val dt = now - windowStartMs
                        // This is the same window rate as the single-stream path, but over at
                        // least 300 ms: 300,000 bytes in 300 ms is 1,000,000 bytes per second.
                        if (dt >= 300L) {
                            speedRef.set((bytesInWindow * 1000L) / dt.coerceAtLeast(1L))
                            bytesInWindow = 0L
                            windowStartMs = now
                        }
                        if (afterWrite >= endExclusive) break
                    }
                }
            }
            // If the stream ends early, the segment is left short, for example 1500/2000. This is
            // thrown as an error instead of being marked finished.
            if (currentByteRef.get() < endExclusive) {
                throw IllegalStateException("Segmen #${segmentIndex + 1} belum lengkap (${currentByteRef.get()}/$endExclusive)")
            }
        }
    } finally {
        unregisterCall(gid, call)
    }
    speedRef.set(0L)
    onStatusChange("Selesai")
}
