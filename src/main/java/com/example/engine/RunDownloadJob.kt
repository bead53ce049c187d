/*
 * Runs one download attempt for a task. It normalizes the URL and request headers, probes the
 * server, picks a file name, and either hands the task to the single-stream path or splits the
 * file into byte-range chunks. awaitSegmentDownloads transfers the chunks while a ProgressReporter
 * coroutine reads the same per-chunk arrays of positions, speeds and statuses. The reporter is
 * stopped once the segments return. The task record is then read again, and the file is published,
 * hashed and marked COMPLETE only if the task is still ACTIVE.
 */
package com.example.engine

import com.example.data.ChunkThreadEntry
import com.example.data.DownloadTaskEntity
import com.example.data.JsonCodec
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * The core download attempt for [task]: probes, computes chunk layout, and runs the
 * multi-segment transfer loop. Updates the persisted task state on success, cancellation, or error.
 *
 * @param userAgent the configured user-agent, used when the task has no per-task override.
 */
internal suspend fun CoroutineScope.runDownloadJob(
    task: DownloadTaskEntity,
    engine: MultiSegmentDownloadEngine,
    userAgent: String
) {
        try {
            val cleanUri = SmartNetworkConnector.normalizeUrl(task.uri)
            val activeUa = SmartNetworkConnector.resolveEffectiveUserAgent(
                task.customUserAgent.takeIf { it.isNotBlank() } ?: userAgent
            )
            val activeReferer = task.referer
            // The header line is built with its "Cookie: " prefix included, and blank cookies
            // become an empty string that is passed to the probe unchanged.
            val activeCookies = if (task.cookies.isBlank()) {
                ""
            } else {
                "Cookie: ${task.cookies}"
            }
            val probe = engine.probeUrl(cleanUri, activeUa, activeReferer, activeCookies)
            
            // The probed name wins over placeholder, blank or extension-less titles.
            val activeFileName = probe.suggestedFileName?.takeIf {
                task.title.startsWith("download_") || task.title.isBlank() || !task.title.contains(".")
            } ?: task.title
            // Every character other than letters, digits, dot, underscore, hyphen, space and
            // parentheses becomes "_", so "a/b:c.zip" turns into "a_b_c.zip". A name that is blank
            // after this falls back to "download_<gid>.bin".
            val safeFileName = activeFileName.replace(Regex("[^a-zA-Z0-9._\\- ()]"), "_").let {
                it.ifBlank { "download_${task.gid}.bin" }
            }
                // A file of that name that this task did not write stays; the download takes "name (1)".
                .let { engine.freeFileName(it, File(task.savePath).parentFile, task) }
            
            // The probed length wins when it is positive, then a positive saved totalBytes.
            // Otherwise -1 marks the size as unknown.
            val totalFileSize = if (probe.contentLength <= 0) {
                if (task.totalBytes > 0) task.totalBytes else -1L
            } else {
                probe.contentLength
            }
            // Without Range support or a known size the engine's one-stream download takes the task.
            if (!probe.supportsRanges || totalFileSize <= 0) {
                // An unknown size is stored as 0. This return happens inside the try, so the catch
                // blocks and the final activeTaskJobs removal still apply to the single-stream
                // download.
                return engine.downloadSingleStream(task.copy(title = safeFileName, uri = cleanUri, totalBytes = totalFileSize.coerceAtLeast(0L)), activeUa)
            }
            
            // A count above 1 is clamped to 1..32. A resumed task keeps its count so it matches
            // the saved layout. A fresh task with 0 or 1 connections gets 32. For example,
            // connections=1 with completedBytes=0 gives 32, while connections=1 with
            // completedBytes=500 gives 1.
            val stableConnections = when {
                task.connections > 1 -> task.connections.coerceIn(1, 32)
                task.completedBytes > 0L -> task.connections.coerceIn(1, 32)
                else -> 32
            }
            
            // The early return already guarantees Range support and a positive size, so only the
            // 64 KiB bound matters here. For example, a 60,000-byte file uses a single connection.
            val activeConnections = if (probe.supportsRanges && totalFileSize > 65536L) {
                stableConnections
            } else {
                1
            }
            
            val taskFolder = File(task.savePath).parentFile
            val (internalFile, usedSaveFile) = engine.resolveTargetFile(safeFileName, taskFolder)
            // The path shown to the user falls back to publicDownloadDir when savePath has no
            // parent folder.
            val displayPublicPath = File(taskFolder ?: engine.publicDownloadDir, safeFileName).absolutePath
            
            val chunks = mutableListOf<ChunkThreadEntry>()
            val existingChunks = task.parsedChunks()
            var completedFromChunks = 0L
            // Saved chunks are reused only when their count equals activeConnections, the size is
            // known, the last chunk ends at totalFileSize and the file still has that size. Because
            // activeConnections is at least 1, last() never sees an empty list here.
            if (existingChunks.size == activeConnections && totalFileSize > 0 && existingChunks.last().endByte == totalFileSize && internalFile.length() == totalFileSize) {
                // Each chunk contributes currentByte minus startByte, with negative values counted
                // as 0. When the saved layout does not match, the sum stays 0 and a new layout is
                // built below.
                existingChunks.forEach { chunk ->
                    val chunkDownloaded = (chunk.currentByte - chunk.startByte).coerceAtLeast(0L)
                    completedFromChunks += chunkDownloaded
                }
            }

            // A fresh layout starts over a file cut to the new size, so no stale tail stays.
            if (completedFromChunks == 0L) RandomAccessFile(internalFile, "rw").use { it.setLength(totalFileSize.coerceAtLeast(0L)) }
            // A matching saved layout that has made no progress is discarded and rebuilt just like
            // a mismatched one.
            if (completedFromChunks > 0L) {
                chunks.addAll(existingChunks)
            } else if (totalFileSize > 0L) {
                // Example: with 1,000,003 bytes and 4 connections, chunkSize is 250,000 and the
                // ranges start at 0, 250,000, 500,000 and 750,000. The last range ends at
                // 1,000,003 and takes the remainder. endByte is exclusive, since a chunk counts as
                // done once currentByte reaches it.
                val chunkSize = (totalFileSize / activeConnections).coerceAtLeast(1L)
                // Only the first eight chunks start as "Aktif". Later chunks start as "Siaga".
                for (i in 0 until activeConnections) {
                    val start = i * chunkSize
                    val end = if (i == activeConnections - 1) totalFileSize else (i + 1) * chunkSize
                    chunks.add(
                        ChunkThreadEntry(
                            id = i + 1,
                            startByte = start,
                            endByte = end,
                            currentByte = start,
                            speedBytes = 0L,
                            status = if (i < 8) "Aktif" else "Siaga"
                        )
                    )
                }
            } else {
                chunks.add(
                    ChunkThreadEntry(
                        id = 1,
                        startByte = 0L,
                        endByte = 0L,
                        currentByte = 0L,
                        speedBytes = 0L,
                        status = "Aktif"
                    )
                )
            }
            
            // One controller is sized by the connection count and shared by the reporter and every
            // segment download.
            val controller = MultiSegmentDownloadEngine.AdaptiveAnti429Controller(activeConnections)
            val workingMirrorUrl = engine.networkConnector.getEffectiveMirrorUrl(cleanUri)
            
            val createdEntity = engine.repository.getTaskByGid(task.gid)
            // If the record was removed in the meantime, nothing is written here, but the transfer
            // still goes ahead.
            if (createdEntity != null) {
                engine.repository.upsertTask(
                    createdEntity.copy(
                        title = safeFileName,
                        uri = workingMirrorUrl,
                        totalBytes = if (totalFileSize > 0) totalFileSize else createdEntity.totalBytes,
                        connections = stableConnections,
                        savePath = displayPublicPath,
                        chunksJson = JsonCodec.encodeChunks(chunks),
                        errorMessage = null
                    )
                )
            }
            
            // These three arrays are indexed by chunk position and are the shared state between
            // the segment workers and the reporter. Positions and speeds are AtomicLong so they
            // can be updated concurrently.
            val chunkCurrentBytes = Array(chunks.size) { index -> java.util.concurrent.atomic.AtomicLong(chunks[index].currentByte) }
            val activeSpeeds = Array(chunks.size) { index -> java.util.concurrent.atomic.AtomicLong(0L) }
            val chunkStatuses = Array(chunks.size) { index ->
                when {
                    // Resumed chunks that already reach their end start as "Selesai", so they are
                    // not shown as active.
                    totalFileSize > 0L && chunks[index].currentByte >= chunks[index].endByte -> "Selesai"
                    index < 8 -> "Aktif"
                    else -> "Siaga"
                }
            }
            
            // The reporter is launched in the receiver scope rather than inside the coroutineScope
            // below, so that scope does not wait for it.
            val chunkReporterJob = launch {
                with(
                    ProgressReporter(
                        chunkCurrentBytes, chunks, controller, activeSpeeds, engine, task, totalFileSize,
                        displayPublicPath, safeFileName, activeConnections, chunkStatuses
                    )
                ) { reportProgress() }
            }
            
            val currentEffectiveMirrorUrl = engine.networkConnector.getEffectiveMirrorUrl(cleanUri)
            // The probe's resolved URL is preferred, and the mirror URL is used only when the
            // probe gave none.
            val targetUrl = probe.resolvedUrl?.takeIf { it.isNotBlank() } ?: currentEffectiveMirrorUrl
            
            try {
                // coroutineScope waits for every segment child. If one child fails, its siblings
                // are cancelled and the error is rethrown here, reaching the outer catch after the
                // finally block runs.
                coroutineScope {
                    awaitSegmentDownloads(
                        chunks, engine, targetUrl, currentEffectiveMirrorUrl, internalFile, activeConnections, chunkCurrentBytes,
                        activeUa, activeReferer, activeCookies, task, controller, activeSpeeds, chunkStatuses
                    )
                }
            } finally {
                // The reporter loops forever in the outer scope, so it has to be cancelled once all
                // chunks return (or one fails), before the final state is written.
                chunkReporterJob.cancelAndJoin()
            }
            
            val finalEntity = engine.repository.getTaskByGid(task.gid)
            // Any status change away from ACTIVE during the transfer, such as a pause or a delete,
            // stops here. Nothing is published, and the record keeps whatever the other writer
            // stored.
            if (finalEntity == null || finalEntity.status != "ACTIVE") {
                return
            }
            
            val actualDownloadedFileSize = if (totalFileSize > 0) totalFileSize else internalFile.length().coerceAtLeast(0L)
            val finalPublicFilePath = engine.publishToSystemDownloads(internalFile, usedSaveFile, safeFileName)
            val targetFileForHashing = File(finalPublicFilePath)
            // The bound is 64 MiB, or 67,108,864 bytes, and the product still fits in an Int.
            val isFileLarge = actualDownloadedFileSize > 64 * 1024 * 1024
            
            // Small files are hashed right here before completion is stored. Large files store
            // this placeholder text as the checksum value instead.
            val immediateSha256Hash = if (!isFileLarge) engine.computeFileSha256(targetFileForHashing) else "Menghitung SHA-256 di latar belakang…"
            val shaHashCondition = if (!isFileLarge) "SHA-256 (Terverifikasi)" else "SHA-256 (Memverifikasi…)"
            
            engine.repository.upsertTask(
                finalEntity.copy(
                    status = "COMPLETE",
                    totalBytes = actualDownloadedFileSize,
                    completedBytes = actualDownloadedFileSize,
                    downloadSpeed = 0L,
                    bitfieldHex = "f".repeat(64),
                    savePath = finalPublicFilePath,
                    checksumType = shaHashCondition,
                    checksumValue = immediateSha256Hash,
                    chunksJson = JsonCodec.encodeChunks(chunks.map { chunk ->
                        val end = if (chunk.endByte > 0) chunk.endByte else actualDownloadedFileSize
                        // Every chunk is saved as finished and full. An endByte of 0 is replaced
                        // by the final size.
                        chunk.copy(status = "Selesai", currentByte = end, endByte = end, speedBytes = 0L)
                    }),
                    errorMessage = null
                )
            )
            
            engine.notificationHelper.showDownloadCompleted(
                gid = task.gid,
                fileName = safeFileName,
                totalBytes = actualDownloadedFileSize,
                path = finalPublicFilePath,
                checksum = immediateSha256Hash
            )
            // The finish callback is optional and is skipped when it is null.
            engine.onDownloadFinishedEvent?.invoke(task.gid, safeFileName)
            
            // Large files are hashed after completion so the task is not held up.
            if (isFileLarge) {
                // This runs in the engine's scope, not this job's, so it continues after this
                // function returns and after the job has been removed from activeTaskJobs.
                engine.scope.launch(Dispatchers.IO) {
                    verifyCompletedTask(engine, finalPublicFilePath, task)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is handled here and not rethrown. The status is left unchanged, and
            // only a nonzero speed is reset, which avoids a redundant write.
            engine.notificationHelper.cancelProgressNotification(task.gid)
            val activeEntity = engine.repository.getTaskByGid(task.gid)
            if (activeEntity != null && activeEntity.downloadSpeed != 0L) {
                engine.repository.upsertTask(
                    activeEntity.copy(
                        downloadSpeed = 0L
                    )
                )
            }
        } catch (e: Exception) {
            // This catches failures from any step, including the probe. The failure notification
            // is always shown, but the record is set to ERROR only if it is still ACTIVE, so a
            // status changed by someone else is not overwritten.
            val userErrorMessage = engine.formatFriendlyErrorMessage(e)
            engine.notificationHelper.showDownloadFailed(task.gid, task.title, userErrorMessage)
            val latest = engine.repository.getTaskByGid(task.gid)
            if (latest != null && latest.status == "ACTIVE") {
                engine.repository.upsertTask(
                    latest.copy(
                        status = "ERROR",
                        errorMessage = userErrorMessage,
                        downloadSpeed = 0L
                    )
                )
            }
        } finally {
            // The two-argument remove drops the entry only while it still maps to this coroutine's
            // Job, so a newer job registered for the same gid is kept.
            engine.activeTaskJobs.remove(task.gid, coroutineContext[Job])
        }
}
