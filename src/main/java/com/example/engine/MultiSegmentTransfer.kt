/*
 * Downloads byte segments of one file in parallel, one IO coroutine per chunk entry, and suspends
 * until every segment finishes. Each coroutine uses the arrays at its own index, so they need at
 * least as many entries as chunks. All coroutines share the 429 timestamps and the downloader's
 * dispatcher, whose per-host request limit any of them may lower.
 */
package com.example.engine

import android.util.Log
import com.example.data.ChunkThreadEntry
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

/**
 * Results come back in chunk order from awaitAll, which rethrows the first segment failure.
 */
suspend fun CoroutineScope.downloadSegmentsConcurrently(
    chunks: List<ChunkThreadEntry>,
    downloader: VpsToPhoneDownloader,
    gid: String,
    effectiveUrl: String,
    workingFile: File,
    chunkCurrentBytes: Array<AtomicLong>,
    chunkSpeeds: Array<AtomicLong>,
    last429Ms: AtomicLong,
    lastRampMs: AtomicLong,
    chunkStatuses: Array<String>
) = chunks.mapIndexed { index, chunkEntry ->
    async(Dispatchers.IO) {
        if (index > 0) {
            // Start times are staggered, so chunk 3 begins after 600 ms.
            delay(index * 200L)
        }
        downloader.downloadSegmentWithRetry(
            gid = gid,
            directUrl = effectiveUrl,
            targetFile = workingFile,
            chunkIndex = index,
            endByte = chunkEntry.endByte,
            currentBytes = chunkCurrentBytes[index],
            speedBytesPerSec = chunkSpeeds[index],
            onHttp429 = {
                last429Ms.set(System.currentTimeMillis())
                lastRampMs.set(System.currentTimeMillis())
                // Step the per-host request limit down: above 16 -> 16, above 8 -> 8, otherwise 4
                val reducedLimit = if (downloader.okHttpDispatcher.maxRequestsPerHost > 16) {
                    // A limit of 32 drops to 16, a second 429 gives 8, and a third gives 4.
                    16
                } else if (downloader.okHttpDispatcher.maxRequestsPerHost > 8) {
                    8
                } else {
                    4
                }
                downloader.okHttpDispatcher.maxRequestsPerHost = reducedLimit
                Log.d("AriaEngine", "429 retry silent VPS-to-HP (${reducedLimit}x, wait ${it}s)")
            },
            onStatusChange = { status ->
                chunkStatuses[index] = status
            }
        )
    }
}.awaitAll()
