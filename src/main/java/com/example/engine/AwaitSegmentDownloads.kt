/*
 * Starts one IO-dispatched coroutine per chunk and suspends until all of them finish. Each
 * coroutine gets the chunk's slot in the shared byte, speed and status arrays, so progress is
 * visible while waiting. Those arrays must have at least as many entries as there are chunks.
 */
package com.example.engine

import com.example.data.ChunkThreadEntry
import com.example.data.DownloadTaskEntity
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

/**
 * Launches and awaits the parallel segment download coroutines.
 *
 * Each segment after the first starts with a staggered delay of 200 ms per index.
 * This returns the list of per-segment results.
 */
internal suspend fun CoroutineScope.awaitSegmentDownloads(
    chunks: List<ChunkThreadEntry>,
    engine: MultiSegmentDownloadEngine,
    targetStreamUrl: String,
    effectiveMirrorUri: String?,
    workingFile: File,
    splitCount: Int,
    chunkCurrentBytes: Array<AtomicLong>,
    effectiveUa: String?,
    effectiveReferer: String?,
    cookieHeader: String?,
    task: DownloadTaskEntity,
    anti429Controller: MultiSegmentDownloadEngine.AdaptiveAnti429Controller,
    chunkSpeeds: Array<AtomicLong>,
    chunkStatuses: Array<String>
): List<Unit> {
    val segmentDeferreds = chunks.mapIndexed { i, c ->
        async(Dispatchers.IO) {
            if (i > 0) {
                // For example, index 3 waits 600 ms, while index 0 starts at once.
                delay((i * 200L))
            }
            // A Range header is used when the file is split, or when a single chunk already has
            // bytes (a resume). Without a mirror, the primary URL is also the fallback.
            engine.downloadSingleSegmentWithRetry(
                primaryUrl = targetStreamUrl,
                fallbackUrl = effectiveMirrorUri ?: targetStreamUrl,
                targetFile = workingFile,
                segmentIndex = i,
                endExclusive = c.endByte,
                useRangeHeader = splitCount > 1 || chunkCurrentBytes[i].get() > 0L,
                userAgent = effectiveUa.orEmpty(),
                referer = effectiveReferer.orEmpty(),
                customHeader = cookieHeader.orEmpty(),
                maxSpeedKbPerTask = task.maxDownloadLimitKb,
                splitCount = splitCount,
                controller = anti429Controller,
                currentByteRef = chunkCurrentBytes[i],
                speedRef = chunkSpeeds[i],
                onStatusChange = { st -> chunkStatuses[i] = st }
            )
        }
    }
    // If any segment throws, awaitAll rethrows that failure instead of returning results.
    return segmentDeferreds.awaitAll()
}
