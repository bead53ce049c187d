/*
 * Samples the per-chunk byte counters and speeds every 500 ms while the calling scope stays
 * active, stores a snapshot of the task in the engine's repository and refreshes the progress
 * notification. Segment workers write the shared AtomicLong arrays and the status array, which
 * line up by index with chunks. Each pass first lets the anti-429 controller check whether to ramp
 * up. The loop ends when the stored task disappears, leaves ACTIVE or has a different speed limit,
 * and cancels the task's job in the last two cases.
 */
package com.example.engine

import com.example.data.ChunkThreadEntry
import com.example.data.DownloadTaskEntity
import com.example.data.JsonCodec
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * chunkCurrentBytes, chunkSpeeds and chunkStatuses are read at each chunk's index, so each must be
 * at least as long as chunks.
 */
internal class ProgressReporter(
    private val chunkCurrentBytes: Array<AtomicLong>,
    private val chunks: List<ChunkThreadEntry>,
    private val anti429Controller: MultiSegmentDownloadEngine.AdaptiveAnti429Controller,
    private val chunkSpeeds: Array<AtomicLong>,
    private val engine: MultiSegmentDownloadEngine,
    private val task: DownloadTaskEntity,
    private val totalBytes: Long,
    private val displayPublicPath: String?,
    private val safeName: String,
    private val splitCount: Int,
    private val chunkStatuses: Array<String>,
) {
    suspend fun CoroutineScope.reportProgress() {
        var previousTimestamp = System.currentTimeMillis()
        var previousDownloaded = completedBytes()

        while (isActive) {
            delay(500)
            anti429Controller.checkAndRampUp()

            val currentTimestamp = System.currentTimeMillis()
            // The clamp keeps the speed division below from dividing by zero.
            val elapsedMs = (currentTimestamp - previousTimestamp).coerceAtLeast(1)
            val currentDownloaded = completedBytes()
            // The clamp keeps the raw speed from going negative if the byte total drops between
            // samples.
            val diffDownloaded = (currentDownloaded - previousDownloaded).coerceAtLeast(0)

            // For example, 600000 bytes in 500 ms gives 600000 * 1000 / 500 = 1200000 bytes per
            // second.
            val rawSpeed = (diffDownloaded * 1000L) / elapsedMs
            val aggregatedChunkSpeeds = chunkSpeeds.sumOf { it.get() }
            // Reports whichever is higher: the measured delta or the sum of per-chunk speeds.
            val effectiveSpeed = max(rawSpeed, aggregatedChunkSpeeds)

            // If the task is gone, the loop stops without cancelling the job.
            val latestTask = engine.repository.getTaskByGid(task.gid) ?: break
            if (latestTask.status != "ACTIVE") {
                engine.cancelTaskJob(task.gid)
                break
            }
            // The segments keep the speed cap they started with: one stored since (the scheduler's,
            // or the task's options) stops this job, and the queue coordinator starts the task again
            // with it from the stored chunks.
            if (latestTask.maxDownloadLimitKb != task.maxDownloadLimitKb) {
                engine.cancelTaskJob(task.gid)
                break
            }

            val runtimeChunks = chunks.mapIndexed { index, chunk ->
                chunk.copy(
                    currentByte = chunkCurrentBytes[index].get(),
                    speedBytes = chunkSpeeds[index].get(),
                    status = chunkStatuses[index],
                )
            }
            // When the size is unknown (zero or less), the bytes downloaded so far stand in as the
            // total.
            val effectiveTotalBytes = if (totalBytes > 0) totalBytes else currentDownloaded
            val bitfield = buildBitfieldFromChunks(runtimeChunks, effectiveTotalBytes)
            engine.repository.upsertTask(
                latestTask.copy(
                    title = safeName,
                    totalBytes = effectiveTotalBytes,
                    completedBytes = currentDownloaded,
                    downloadSpeed = effectiveSpeed,
                    bitfieldHex = bitfield,
                    savePath = displayPublicPath!!,
                    chunksJson = JsonCodec.encodeChunks(runtimeChunks),
                    errorMessage = null,
                ),
            )

            // The baselines advance only after the snapshot is stored, so the next speed covers
            // exactly one interval.
            previousTimestamp = currentTimestamp
            previousDownloaded = currentDownloaded

            engine.notificationHelper.showDownloadProgress(
                taskId = task.gid,
                fileName = safeName,
                completed = currentDownloaded,
                total = if (totalBytes > 0) totalBytes else 0,
                speed = effectiveSpeed,
                connections = splitCount,
            )
        }
    }

    // Bytes written across all chunks, measured from each chunk's start offset.
    private fun completedBytes(): Long {
        return (chunkCurrentBytes.sumOf { it.get() } - chunks.sumOf { it.startByte }).coerceAtLeast(0)
    }
}
