/*
 * Runs a polling loop, every 400 ms while the scope is active, that turns shared per-chunk
 * counters into task progress. Each pass may first raise the OkHttp per-host request limit. It
 * then sums chunk byte positions to get completed bytes and speed, and stops if the stored task is
 * gone or no longer ACTIVE. Otherwise it writes a refreshed task row (chunk JSON, bitfield, speed)
 * and updates the progress notification. The counter arrays are read by index alongside `chunks`,
 * and `lastCompleted`/`lastTime` carry the baseline between passes.
 */
package com.example.engine

import com.example.data.ChunkThreadEntry
import com.example.data.JsonCodec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Helper responsible for the reporter loop of [VpsToPhoneDownloader].
 * Updates the DB entity, the speedometer, and handles adaptive ramp-up of parallelism.
 */
internal suspend fun VpsToPhoneDownloader.runReporter(
    scope: CoroutineScope,
    chunkCurrentBytes: Array<java.util.concurrent.atomic.AtomicLong>,
    chunks: MutableList<ChunkThreadEntry>,
    last429Ms: java.util.concurrent.atomic.AtomicLong,
    lastRampMs: java.util.concurrent.atomic.AtomicLong,
    chunkSpeeds: Array<java.util.concurrent.atomic.AtomicLong>,
    gid: String,
    totalBytes: Long,
    cleanFileName: String,
    splitCount: Int,
    displayPublicPath: String?,
    chunkStatuses: Array<String>
) {
    // Completed bytes are the summed current positions minus the summed start offsets: chunks
    // starting at 0 and 500 that are now at 200 and 700 give 400.
    var lastCompleted = (chunkCurrentBytes.sumOf { it.get() } - chunks.sumOf { it.startByte })
        .coerceAtLeast(0L)
    var lastTime = System.currentTimeMillis()

    while (scope.isActive) {
        delay(400)
        val nowMs = System.currentTimeMillis()
        
        // Adaptive ramp-up. If we haven't seen a 429 recently and we are below our concurrency roof, bump it!
        if (nowMs - last429Ms.get() >= 5_000 && nowMs - lastRampMs.get() >= 5_000) {
            // The limit steps up: below 8 goes to 8, 8–15 goes to 16, and 16–31 goes to 32. For
            // example, 5 becomes 8 and then 16 one window later. Updating `lastRampMs` makes the
            // next step wait another 5 s.
            val currentMax = okHttpDispatcher.maxRequestsPerHost
            if (currentMax < 32) {
                val next = if (currentMax < 8) 8 else if (currentMax < 16) 16 else 32
                okHttpDispatcher.maxRequestsPerHost = next
                lastRampMs.set(nowMs)
            }
        }

        // Clamping to 1 ms prevents division by zero when two passes share a timestamp.
        val elapsedMs = (nowMs - lastTime).coerceAtLeast(1L)
        val nowCompleted = (chunkCurrentBytes.sumOf { it.get() } - chunks.sumOf { it.startByte })
            .coerceAtLeast(0L)
        val deltaBytes = (nowCompleted - lastCompleted).coerceAtLeast(0L)
        // For example, 200,000 bytes over 400 ms gives 500,000 bytes per second.
        val measuredSpeed = (1000L * deltaBytes) / elapsedMs
        val aggregateSpeed = chunkSpeeds.sumOf { it.get() }
        // Blend: whichever is higher — wall-clock byte delta or summed per-chunk speed
        val speed = measuredSpeed.coerceAtLeast(aggregateSpeed)
        
        // A deleted task ends the loop quietly, while any non-ACTIVE status first cancels this
        // gid's calls.
        val currentTask = repository.getTaskByGid(gid) ?: break
        if (currentTask.status != "ACTIVE") {
            cancelAllCallsForTask(gid)
            break
        }

        // The three arrays are indexed in step with `chunks`, so each must be at least as long as
        // it.
        val uiChunks = chunks.mapIndexed { i, c ->
            c.copy(
                currentByte = chunkCurrentBytes[i].get(),
                speedBytes = chunkSpeeds[i].get(),
                status = chunkStatuses[i]
            )
        }

        // When the total is unknown (zero or below), the bytes done so far stand in for it.
        val realTotal = if (totalBytes > 0L) totalBytes else nowCompleted
        val realBitfield = buildBitfieldFromChunks(uiChunks, realTotal)
        
        // `displayPublicPath` must be non-null here, or `!!` throws and ends the loop.
        repository.upsertTask(
            currentTask.copy(
                status = "ACTIVE",
                title = "Pindah ke HP: $cleanFileName",
                connections = splitCount,
                totalBytes = realTotal,
                completedBytes = nowCompleted,
                downloadSpeed = speed,
                bitfieldHex = realBitfield,
                chunksJson = JsonCodec.encodeChunks(uiChunks),
                errorMessage = null,
                savePath = displayPublicPath!!
            )
        )
        
        notificationHelper.showDownloadProgress(
            gid, "Pindah ke HP: $cleanFileName", nowCompleted, realTotal, speed, splitCount
        )
        
        lastCompleted = nowCompleted
        lastTime = nowMs
    }
}
