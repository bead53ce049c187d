package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.FormatUtils
import com.example.data.JsonCodec
import com.example.data.RpcProfileEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The suspend routine below polls the status of a single download task on a VPS
// and applies the result to the local task.
// Members used here that are declared elsewhere in the class:
//   fun getDownloadEngine(): MultiSegmentDownloadEngine
//   fun getRpcClient(): Aria2RpcClient
//   suspend fun refreshActiveServerFileBrowser(serverOverride: RpcProfileEntity)
//   fun showMessage(msg: String)
class AriaStudioViewModel : ViewModel() {
    private val repository: AriaRepository

    internal suspend fun pollSingleVpsTaskStatus(activeServer: RpcProfileEntity, task: DownloadTaskEntity) {
        val statusResult = getRpcClient().tellStatusOnVps(activeServer, task.gid)
        // A failed status call or a task no longer stored ends the poll with no change and no
        // message.
        val snap = statusResult.getOrNull() ?: return
        val latest = repository.getTaskByGid(task.gid) ?: return

        // Names starting with "[METADATA]" are never used as the title; the stored title is kept
        // instead.
        val resolvedTitle = snap.fileName
            .takeIf { it.isNotBlank() && !it.startsWith("[METADATA]") }
            ?: latest.title
        val resolvedSavePath = snap.filePath.takeIf { it.isNotBlank() }
            ?: "${snap.dir.trimEnd('/')}/${resolvedTitle}"
        // A reported length of 0 keeps the stored total rather than wiping it.
        val resolvedTotal = if (snap.totalLength > 0L) snap.totalLength else latest.totalBytes
        val resolvedCompleted = snap.completedLength.coerceAtLeast(0L)
        // Progress is 0 while the total is unknown and is clamped to 0..1; 300 of 1200 bytes gives
        // 0.25.
        val resolvedProgress = if (resolvedTotal > 0L) {
            (resolvedCompleted.toFloat() / resolvedTotal.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
        val resolvedConnections = snap.connections.coerceAtLeast(1)
        // A bitfield shorter than 8 chars is rebuilt from progress; longer ones are padded or cut
        // to exactly 64 chars.
        val resolvedBitfield = if (snap.bitfield.length >= 8) {
            snap.bitfield.padEnd(64, '0').take(64)
        } else {
            FormatUtils.buildBitfieldHex(resolvedProgress)
        }
        val fallbackChunks = AriaRepository.buildChunksForTask(
            totalBytes = resolvedTotal,
            completedBytes = resolvedCompleted,
            configuredConnections = latest.connections.coerceIn(1, 32),
            downloadSpeed = snap.downloadSpeed
        )

        // Any other rawStatus leaves the task and notifications as they are.
        when (snap.rawStatus) {
            "active" -> {
                repository.upsertTask(
                    latest.copy(
                        title = resolvedTitle,
                        status = "ACTIVE",
                        totalBytes = resolvedTotal,
                        completedBytes = resolvedCompleted,
                        downloadSpeed = snap.downloadSpeed,
                        connections = latest.connections.coerceAtLeast(resolvedConnections),
                        bitfield = resolvedBitfield,
                        savePath = resolvedSavePath,
                        chunksJson = JsonCodec.encodeChunks(fallbackChunks),
                        errorMessage = null
                    )
                )
                getDownloadEngine().notificationHelper.showDownloadProgress(
                    taskId = latest.gid,
                    fileName = "[VPS ${activeServer.host}] $resolvedTitle",
                    completed = resolvedCompleted,
                    total = resolvedTotal,
                    speed = snap.downloadSpeed,
                    connections = latest.connections
                )
            }
            "paused" -> {
                getDownloadEngine().notificationHelper.cancelProgressNotification(latest.gid)
                repository.upsertTask(
                    latest.copy(
                        title = resolvedTitle,
                        status = "PAUSED",
                        totalBytes = resolvedTotal,
                        completedBytes = resolvedCompleted,
                        downloadSpeed = 0L,
                        savePath = resolvedSavePath,
                        chunksJson = JsonCodec.encodeChunks(fallbackChunks)
                    )
                )
            }
            "complete" -> {
                // If the total is still unknown, the completed byte count becomes the final size.
                val finalTotal = if (resolvedTotal > 0L) resolvedTotal else resolvedCompleted
                // Read before the upsert so the refresh, notification and message fire once, on
                // the first poll that sees completion; later polls only rewrite the record.
                val wasAlreadyComplete = latest.status == "COMPLETE"
                val finalChunks = AriaRepository.buildChunksForTask(
                    totalBytes = finalTotal,
                    completedBytes = finalTotal,
                    configuredConnections = latest.connections.coerceIn(1, 32),
                    downloadSpeed = 0L
                )

                repository.upsertTask(
                    latest.copy(
                        title = resolvedTitle,
                        status = "COMPLETE",
                        totalBytes = finalTotal,
                        completedBytes = finalTotal,
                        downloadSpeed = 0L,
                        bitfield = "f".repeat(64),
                        savePath = resolvedSavePath,
                        sourceLabel = "VPS Aria2 (${activeServer.host})",
                        statusText = "Tersimpan di $resolvedSavePath",
                        chunksJson = JsonCodec.encodeChunks(finalChunks),
                        errorMessage = null
                    )
                )
                if (wasAlreadyComplete) {
                    return
                }
                refreshActiveServerFileBrowser(activeServer)
                getDownloadEngine().notificationHelper.showVpsDownloadCompleted(
                    taskId = latest.gid,
                    fileName = resolvedTitle,
                    totalBytes = finalTotal,
                    vpsHost = activeServer.host,
                    savePath = resolvedSavePath
                )
                showMessage("✓ Selesai di VPS (${activeServer.host}): $resolvedTitle")
            }
            "error" -> {
                // A blank error text is replaced by one carrying the error code.
                val errMsg = snap.errorMessage.ifBlank { "Galat unduhan di VPS (Kode ${snap.errorCode})" }
                // Error code 22 counts as rate limiting only when the text also mentions 503.
                val is429Error = errMsg.contains("429", ignoreCase = true) ||
                    errMsg.contains("Too Many Requests", ignoreCase = true) ||
                    (snap.errorCode == "22" && errMsg.contains("503", ignoreCase = true))

                if (is429Error) {
                    // Connections step down to 16 or 8, with 4 as the floor: 32 gives 16, 12 gives
                    // 8, and 2 is raised to 4.
                    val nextConns = when {
                        latest.connections > 16 -> 16
                        latest.connections > 8 -> 8
                        else -> 4
                    }
                    Log.d("AriaEngine", "429 on VPS (${activeServer.host}), silent retry in 5s with ${nextConns}x connections")
                    // The task stays ACTIVE with no error, so the retry is not shown as a failure.
                    repository.upsertTask(
                        latest.copy(
                            title = resolvedTitle,
                            status = "ACTIVE",
                            totalBytes = resolvedTotal,
                            completedBytes = resolvedCompleted,
                            downloadSpeed = 0L,
                            connections = nextConns,
                            savePath = resolvedSavePath,
                            errorMessage = null
                        )
                    )
                    getDownloadEngine().notificationHelper.showDownloadProgress(
                        taskId = latest.gid,
                        fileName = "[VPS ${activeServer.host}] $resolvedTitle",
                        completed = resolvedCompleted,
                        total = resolvedTotal,
                        speed = 0L,
                        connections = nextConns
                    )
                    // The retry runs detached on IO after 5 s; this poll returns at once and does
                    // not wait for it.
                    viewModelScope.launch(Dispatchers.IO) {
                        delay(5000L)
                        // The old result is removed on the VPS before the same URI is added again.
                        getRpcClient().removeDownloadResultOnVps(activeServer, latest.gid)
                        val retryResult = getRpcClient().addUriOnVps(
                            serverProfile = activeServer,
                            uri = latest.uri,
                            exactFileName = resolvedTitle,
                            connections = nextConns,
                            maxDownloadLimitKb = latest.maxDownloadLimitKb,
                            resumable = true,
                            referer = latest.referer,
                            cookies = latest.cookies
                        )
                        if (retryResult.isSuccess) {
                            val newGid = retryResult.getOrThrow()
                            // A new gid replaces the stored row. The copy is built from the
                            // pre-retry snapshot, so size and progress come from there. A failed
                            // add leaves the task ACTIVE under the old gid.
                            if (newGid != latest.gid) {
                                repository.deleteTask(latest.gid)
                                repository.upsertTask(
                                    latest.copy(
                                        gid = newGid,
                                        title = resolvedTitle,
                                        status = "ACTIVE",
                                        connections = nextConns,
                                        errorMessage = null
                                    )
                                )
                            }
                        }
                    }
                    return
                }

                // Read before the upsert so the failure notification and message appear only on
                // the first transition to ERROR.
                val vpsWasAlreadyError = latest.status == "ERROR"
                repository.upsertTask(
                    latest.copy(
                        title = resolvedTitle,
                        status = "ERROR",
                        totalBytes = resolvedTotal,
                        completedBytes = resolvedCompleted,
                        downloadSpeed = 0L,
                        savePath = resolvedSavePath,
                        errorMessage = errMsg
                    )
                )
                if (!vpsWasAlreadyError) {
                    getDownloadEngine().notificationHelper.showDownloadFailed(
                        taskId = latest.gid,
                        fileName = resolvedTitle,
                        errorMessage = errMsg
                    )
                    showMessage("Gagal di VPS (${activeServer.host}): $errMsg")
                }
            }
            "removed" -> {
                // The progress notification is cancelled before the row is deleted.
                getDownloadEngine().notificationHelper.cancelProgressNotification(latest.gid)
                repository.deleteTask(latest.gid)
            }
            "waiting" -> {
                repository.upsertTask(
                    latest.copy(
                        title = resolvedTitle,
                        status = "WAITING",
                        totalBytes = resolvedTotal,
                        completedBytes = resolvedCompleted,
                        downloadSpeed = 0L,
                        savePath = resolvedSavePath,
                        chunksJson = JsonCodec.encodeChunks(fallbackChunks)
                    )
                )
            }
        }
    }
}
