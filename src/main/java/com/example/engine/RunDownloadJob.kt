package com.example.engine

import com.example.data.ChunkThreadEntry
import com.example.data.DownloadTaskEntity
import com.example.data.JsonCodec
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The core download attempt for [task]: probes, computes chunk layout, and runs the
 * multi-segment transfer loop. Updates the persisted task state on success, cancellation, or error.
 *
 * @param userAgent the configured user-agent, used when the task has no per-task override.
 */
private suspend fun CoroutineScope.runDownloadJob(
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
            // parentheses becomes "_", e.g. "a/b:c.txt" → "a_b_c.txt".
            val safeFileName = activeFileName.replace(Regex("[^a-zA-Z0-9._\\- ()]"), "_").let {
                it.ifBlank { "download_${task.gid}.bin" }
            }
            
            // A probe without a length falls back to the stored size. -1 marks the size as
            // unknown.
            val totalFileSize = if (probe.contentLength <= 0) {
                if (task.totalBytes > 0) task.totalBytes else -1L
            } else {
                probe.contentLength
            }
            
            // A resumed task keeps its stored count, even 1, so its saved layout can still match.
            // A fresh task with 0 or 1 connections starts at 32.
            val stableConnections = when {
                task.connections > 1 -> task.connections.coerceIn(1, 32)
                task.completedBytes > 0L -> task.connections.coerceIn(1, 32)
                else -> 32
            }
            
            // Parallel segments need range support and a file over 64 KiB. Otherwise one stream is
            // used.
            val activeConnections = if (probe.supportsRanges && totalFileSize > 65536L) {
                stableConnections
            } else {
                1
            }
            
            val (internalFile, usedSaveFile) = engine.resolveTargetFile(safeFileName)
            val actualMirrorLocationPath = File(engine.publicDownloadDir, safeFileName).absolutePath
            
            val chunks = mutableListOf<ChunkThreadEntry>()
            val existingChunks = task.parsedChunks()
            var completedFromChunks = 0L
            // Saved chunks are reused only when their count equals activeConnections, the size is
            // known, and the last chunk ends at totalFileSize. Because activeConnections is at
            // least 1, last() never sees an empty list here.
            if (existingChunks.size == activeConnections && totalFileSize > 0 && existingChunks.last().endByte == totalFileSize) {
                existingChunks.forEach { chunk ->
                    val chunkDownloaded = (chunk.currentByte - chunk.startByte).coerceAtLeast(0L)
                    completedFromChunks += chunkDownloaded
                }
            }

            // A matching layout with no progress is rebuilt rather than reused.
            if (completedFromChunks > 0L) {
                chunks.addAll(existingChunks)
            } else if (totalFileSize > 0L) {
                // Example: 1,000,000 bytes over 3 connections gives chunkSize 333,333. The chunks
                // are 0–333,333, 333,333–666,666 and 666,666–1,000,000, so the last one takes the
                // remainder. endByte is exclusive.
                val chunkSize = (totalFileSize / activeConnections).coerceAtLeast(1L)
                for (i in 0 until activeConnections) {
                    val start = i * chunkSize
                    val end = if (i == activeConnections - 1) totalFileSize else (i + 1) * chunkSize
                    chunks.add(
                        ChunkThreadEntry(
                            index = i + 1,
                            startByte = start,
                            endByte = end,
                            currentByte = start,
                            speed = 0L,
                            status = if (i < 8) "Aktif" else "Siaga"
                        )
                    )
                }
            } else {
                // With an unknown size there is one open-ended chunk with endByte 0.
                chunks.add(
                    ChunkThreadEntry(
                        index = 1,
                        startByte = 0L,
                        endByte = 0L,
                        currentByte = 0L,
                        speed = 0L,
                        status = "Aktif"
                    )
                )
            }
            
            val controller = MultiSegmentDownloadEngine.AdaptiveAnti429Controller(activeConnections)
            val workingMirrorUrl = engine.networkConnector.getEffectiveMirrorUrl(cleanUri)
            
            // Re-reads the stored row and copies it, so fields changed elsewhere are kept. If the
            // row is gone, nothing is written.
            val createdEntity = engine.repository.getTaskByGid(task.gid)
            if (createdEntity != null) {
                engine.repository.upsertTask(
                    createdEntity.copy(
                        fileName = safeFileName,
                        uri = workingMirrorUrl,
                        totalBytes = if (totalFileSize > 0) totalFileSize else createdEntity.totalBytes,
                        connections = stableConnections,
                        mirrorLocationPath = actualMirrorLocationPath,
                        chunkThreads = JsonCodec.encodeChunks(chunks),
                        errorMessage = null
                    )
                )
            }
            
            // Atomic counters are shared between the chunk workers and the reporter, which reads
            // them every second.
            val chunkCurrentBytes = Array(chunks.size) { index -> java.util.concurrent.atomic.AtomicLong(chunks[index].currentByte) }
            val activeSpeeds = Array(chunks.size) { index -> java.util.concurrent.atomic.AtomicLong(0L) }
            val chunkStatuses = Array(chunks.size) { index ->
                when {
                    totalFileSize > 0L && chunks[index].currentByte >= chunks[index].endByte -> "Selesai"
                    index < 8 -> "Aktif"
                    else -> "Siaga"
                }
            }
            
            val chunkReporterJob = launch {
                var previousSpeedTotal = 0L
                var previousDownloadedBytesTotal = chunks.sumOf { it.currentByte - it.startByte }.coerceAtLeast(0L)
                var previousCpuUsageSum = 0f
                var lastAdaptiveAdjustMs = System.currentTimeMillis()
                
                while (true) {
                    delay(1000L)
                    // getAndSet(0) means a worker that stops calling updateSpeed counts as 0 on
                    // the next tick.
                    val speedSum = activeSpeeds.sumOf { it.getAndSet(0L) }
                    val latestBytesSum = chunks.indices.sumOf { i -> chunkCurrentBytes[i].get() - chunks[i].startByte }.coerceAtLeast(0L)
                    // max keeps the reported total from ever going down, even if a chunk's counter
                    // moves back.
                    val downloadedBytesSum = max(latestBytesSum, previousDownloadedBytesTotal)
                    previousDownloadedBytesTotal = downloadedBytesSum
                    
                    val rawCpuLoad = engine.resourceController.statusFlow.value.cpuLoadPct
                    // Smoothed load is (3 × previous + raw) / 4, e.g. previous 40 and raw 80 give
                    // 50.
                    val cpuLoadPct = ((previousCpuUsageSum * 3 + rawCpuLoad) / 4).coerceAtLeast(0f)
                    previousCpuUsageSum = cpuLoadPct
                    
                    // Idle ticks are skipped until some speed appears. previousSpeedTotal only
                    // changes inside the 5 s block below.
                    if (speedSum <= 0 && previousSpeedTotal <= 0) {
                        continue
                    }
                    
                    val currentTimeMs = System.currentTimeMillis()
                    controller.dataUsageBytesPerMinute += speedSum
                    
                    // Adjusts at most once every 5 s, and only the first matching branch applies.
                    if (currentTimeMs - lastAdaptiveAdjustMs >= 5000L) {
                        controller.dataUsageBytesPerMinute = 0L
                        lastAdaptiveAdjustMs = currentTimeMs
                        
                        val lowCpu = cpuLoadPct < 40f
                        val midCpu = cpuLoadPct in 40f..70f
                        
                        // No speed and under 1 MiB done: halve the threads with a floor of 4, then
                        // clamp to activeConnections, e.g. 32 → 16.
                        if (speedSum == 0L && downloadedBytesSum < 1024 * 1024) {
                            controller.activeThreads = max(4, controller.activeThreads / 2).coerceIn(1, activeConnections)
                        } else if (lowCpu && speedSum > 800 * 1024L) {
                            controller.activeThreads = (controller.activeThreads + 2).coerceIn(1, activeConnections)
                        } else if (midCpu && speedSum > 300 * 1024L) {
                            controller.activeThreads = (controller.activeThreads + 1).coerceIn(1, activeConnections)
                        } else if (previousSpeedTotal > 0L && speedSum < previousSpeedTotal * 0.7 && speedSum < 100 * 1024L) {
                            controller.activeThreads = (controller.activeThreads - 2).coerceAtLeast(4)
                        } else if (previousCpuUsageSum > 88f && speedSum < 500 * 1024L) {
                            controller.activeThreads = (controller.activeThreads - 1).coerceAtLeast(4)
                        }
                        
                        // This depends on wall-clock time. When a 5 s check falls in the first 5 s
                        // of any 15 s window, it overrides the branch above and drops threads to a
                        // quarter of activeConnections, e.g. 32 → 8.
                        if (currentTimeMs % 15000L < 5000L && activeConnections >= 4) {
                            controller.activeThreads = (activeConnections / 4).coerceAtLeast(1)
                        }
                        
                        val latestEntity = engine.repository.getTaskByGid(task.gid)
                        // Only an ACTIVE row is written, so a paused or stopped task is not put
                        // back to ACTIVE.
                        if (latestEntity != null && latestEntity.status == "ACTIVE") {
                            // Example: 50 MiB of 200 MiB gives 25.
                            val actualPercentage = if (totalFileSize > 0) {
                                (downloadedBytesSum.toFloat() / totalFileSize.toFloat() * 100f).coerceIn(0f, 100f)
                            } else 0f
                            
                            engine.notificationHelper.updateProgressNotification(
                                gid = task.gid,
                                fileName = safeFileName,
                                progress = actualPercentage,
                                speed = speedSum,
                                isPaused = false,
                                activeNetwork = "Ethernet",
                                activeConnections = controller.activeThreads,
                                cpuLoadPct = 12
                            )
                            
                            engine.repository.upsertTask(
                                latestEntity.copy(
                                    status = "ACTIVE",
                                    downloadSpeed = speedSum,
                                    completedBytes = downloadedBytesSum,
                                    chunkThreads = JsonCodec.encodeChunks(chunks),
                                    percentageRaw = actualPercentage,
                                    errorMessage = null,
                                    activeThreadCount = activeConnections,
                                    allocatedThreadCount = controller.activeThreads,
                                    cpuLoadPct = 12,
                                    mirrorLocationPath = actualMirrorLocationPath,
                                    lastSpeedCheckTime = System.currentTimeMillis()
                                )
                            )
                        }
                        previousSpeedTotal = speedSum
                    }
                }
            }
            
            val currentEffectiveMirrorUrl = engine.networkConnector.getEffectiveMirrorUrl(cleanUri)
            val targetUrl = probe.resolvedUrl?.takeIf { it.isNotBlank() } ?: currentEffectiveMirrorUrl
            
            coroutineScope {
                for (index in chunks.indices) {
                    // Only the chunk's stored status is checked here. A freshly built layout never
                    // has "Selesai".
                    if (chunks[index].status == "Selesai") continue
                    launch {
                        var attemptCount = 0
                        var success = false
                        while (!success) {
                            try {
                                // controller.activeThreads is read once per attempt, so later
                                // adjustments reach a chunk only when it retries.
                                engine.downloadChunkWithRetries(
                                    activeUrl = targetUrl,
                                    mirrorUrl = currentEffectiveMirrorUrl,
                                    destFile = internalFile,
                                    segmentCount = activeConnections,
                                    chunkIndex = index,
                                    chunkCurrentBytes = chunkCurrentBytes,
                                    userAgent = activeUa,
                                    referer = activeReferer,
                                    cookies = activeCookies,
                                    task = task,
                                    coordinatorDaemonAllowedThreads = controller.activeThreads,
                                    updateSpeed = { activeSpeeds[index].set(it) },
                                    updateChunkState = { status ->
                                        chunkStatuses[index] = status
                                        chunks[index] = chunks[index].copy(status = status)
                                    }
                                )
                                success = true
                            } catch (chunkError: Exception) {
                                // Cancellation while the task is no longer active counts as a
                                // stop. The position is saved and the exception rethrown. A
                                // cancellation while the task is still active is retried like any
                                // other error.
                                if (chunkError is CancellationException && !engine.idService.isTaskActive(task.gid)) {
                                    chunks[index] = chunks[index].copy(currentByte = chunkCurrentBytes[index].get(), speed = 0L, status = "Berhenti")
                                    chunkStatuses[index] = "Berhenti"
                                    throw chunkError
                                }
                                // Waits 4 s before every retry, including the last one. The fifth
                                // failure is rethrown, which cancels the sibling chunks and ends
                                // coroutineScope with that error.
                                delay(4000L)
                                attemptCount++
                                chunks[index] = chunks[index].copy(status = "Mengantre", currentByte = chunkCurrentBytes[index].get(), speed = 0L)
                                chunkStatuses[index] = "Mengantre"
                                if (attemptCount >= 5) {
                                    throw chunkError
                                }
                            }
                        }
                        chunks[index] = chunks[index].copy(currentByte = chunkCurrentBytes[index].get(), speed = 0L, status = "Selesai")
                        chunkStatuses[index] = "Selesai"
                    }
                }
            }
            
            // The reporter loops forever in the outer scope, so it has to be cancelled once all
            // chunks return.
            chunkReporterJob.cancel()
            
            val finalEntity = engine.repository.getTaskByGid(task.gid)
            // If the task was paused or removed during the transfer, nothing is published.
            if (finalEntity == null || finalEntity.status != "ACTIVE") {
                return
            }
            
            // With an unknown size, the length of the file on disk is used.
            val actualDownloadedFileSize = if (totalFileSize > 0) totalFileSize else internalFile.length().coerceAtLeast(0L)
            val finalPublicFilePath = engine.publishToSystemDownloads(internalFile, usedSaveFile, safeFileName)
            val targetFileForHashing = File(finalPublicFilePath)
            // Files over 64 MiB are not hashed inline.
            val isFileLarge = actualDownloadedFileSize > 64 * 1024 * 1024
            
            val immediateSha256Hash = if (!isFileLarge) engine.computeFileSha256(targetFileForHashing) else "Menghitung SHA-256 di latar belakang…"
            val shaHashCondition = if (!isFileLarge) "SHA-256 (Terverifikasi)" else "SHA-256 (Memverifikasi…)"
            
            engine.repository.upsertTask(
                finalEntity.copy(
                    status = "COMPLETE",
                    totalBytes = actualDownloadedFileSize,
                    completedBytes = actualDownloadedFileSize,
                    downloadSpeed = 0L,
                    checksum = "f".repeat(64),
                    mirrorLocationPath = finalPublicFilePath,
                    integrityStatus = shaHashCondition,
                    integrityHash = immediateSha256Hash,
                    chunkThreads = JsonCodec.encodeChunks(chunks.map { chunk ->
                        val end = if (chunk.endByte > 0) chunk.endByte else actualDownloadedFileSize
                        chunk.copy(status = "Selesai", currentByte = end, endByte = end, speed = 0L)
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
            engine.onDownloadFinishedEvent?.invoke(task.gid, safeFileName)
            
            // Large files are hashed after completion so the task is not held up.
            if (isFileLarge) {
                // Runs on engine.scope, so it outlives this job. It re-reads the row so the
                // COMPLETE state saved above is kept.
                engine.scope.launch(Dispatchers.IO) {
                    val backgroundHash = engine.computeFileSha256(File(finalPublicFilePath))
                    val latest = engine.repository.getTaskByGid(task.gid)
                    if (latest != null) {
                        engine.repository.upsertTask(
                            latest.copy(
                                integrityStatus = "SHA-256 (Terverifikasi)",
                                integrityHash = backgroundHash
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is swallowed here. Only the speed is cleared, and the stored status is
            // left as it is.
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
            val userErrorMessage = engine.formatFriendlyErrorMessage(e)
            engine.notificationHelper.showDownloadFailed(task.gid, task.title, userErrorMessage)
            val latest = engine.repository.getTaskByGid(task.gid)
            // The failure notification is always shown, but only an ACTIVE row becomes ERROR.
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
            // Runs on every exit, including the early return after the transfer.
            engine.activeTaskJobs.remove(task.gid)
        }
}
