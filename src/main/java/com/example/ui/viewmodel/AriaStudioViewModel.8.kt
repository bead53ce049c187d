package com.example.ui.viewmodel

import android.webkit.URLUtil
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.FormatUtils
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import kotlinx.coroutines.launch

// This file shows part 8 of 12 of the AriaStudioViewModel class. This part holds
// the WebView download hand-off and the pause-all action. It uses these members,
// which other parts declare:
//   downloadEngine, rpcClient, vpsToPhoneDownloader, allTasks, rpcProfiles,
//   showMessage, addDownloadTask, launchVpsToPhoneDownload, cleanVpsFileName,
//   closeVpsFileBrowser, runRpcConsoleCommand
class AriaStudioViewModel(
    private val repository: AriaRepository
) : ViewModel() {

    /**
     * Sends a WebView download to the phone through a remote VPS server, or adds it as an ordinary
     * task when no remote VPS profile exists.
     */
    fun enqueueWebViewDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        viewModelScope.launch {
            val activeRpc = repository.getActiveServer()
            // Prefers the active server when it is a remote VPS; otherwise takes the first remote
            // VPS profile in the list.
            val targetDestRpc = if (activeRpc != null && activeRpc.isRemoteVps) {
                activeRpc
            } else {
                rpcProfiles.value.find { it.isRemoteVps }
            }
            
            val initialFileName = URLUtil.guessFileName(url, contentDisposition, mimeType).let {
                // A blank guess falls back to "vps_file_" plus the current epoch milliseconds.
                if (it.isBlank()) "vps_file_" + System.currentTimeMillis() else it
            }
            val cleanFileName = cleanVpsFileName(initialFileName)
            
            // With no remote VPS, the download uses the regular task path with 32 connections and
            // no speed limit.
            if (targetDestRpc == null) {
                addDownloadTask(
                    url = url,
                    fileName = cleanFileName,
                    rpcProfileId = "Utama",
                    maxConnections = 32,
                    maxSpeedLimit = 0,
                    withWebResources = true
                )
                closeVpsFileBrowser()
                return@launch
            }
            
            // Keep the URL as-is when it already points at the raw file endpoint
            val dlServer = targetDestRpc
            val targetAbsoluteUrl = if (url.contains("/api/raw/")) {
                url
            } else {
                // The original URL is dropped here; the link is rebuilt from the cleaned file name
                // alone.
                dlServer.buildDirectDlUrl(cleanFileName)
            }
            
            val prevTasks = allTasks.value
            // New tasks go one past the highest queue position; an empty list gives position 1.
            val maxQueue = prevTasks.maxOfOrNull { it.queuePosition } ?: 0
            
            val newTask = AriaRepository.createDownloadTask(
                gid = FormatUtils.generateAriaGid(),
                fileName = "Pindah ke HP: $cleanFileName",
                url = targetAbsoluteUrl,
                status = TaskStatus.ACTIVE,
                rpcProfileId = "Utama",
                queuePosition = maxQueue + 1,
                totalLength = 0L,
                downloadedLength = 0L,
                speed = 0L,
                maxConnections = 16, // Default split acceleration
                maxSpeedLimit = 0,
                publicDownloadDirPath = downloadEngine.getPublicDownloadDir().absolutePath,
                protocol = TaskProtocol.VPS_TO_PHONE
            ).copy(
                filePath = downloadEngine.getPublicDownloadDir().absolutePath + "/" + cleanFileName
            )
            
            // The task is persisted before the transfer is launched.
            repository.upsertTask(newTask)
            closeVpsFileBrowser()
            
            launchVpsToPhoneDownload(newTask, dlServer, cleanFileName)
            showMessage("Pindah ke HP (16x Split) dimulai di Dasbor: $cleanFileName")
        }
    }

    /**
     * Only ACTIVE or WAITING tasks are paused; every other task is written back unchanged.
     */
    fun pauseAllTasks() {
        viewModelScope.launch {
            val activeRpc = repository.getActiveServer()
            val tasks = allTasks.value.map { task ->
                if (task.status == "ACTIVE" || task.status == "WAITING") {
                    if (task.protocol == "VPS_TO_PHONE") {
                        vpsToPhoneDownloader.pauseDownload(task.gid)
                    } else if (task.protocol == "ARIA2_RPC" && activeRpc != null && activeRpc.isRemoteVps) {
                        rpcClient.pauseOnVps(activeRpc, task.gid)
                    } else {
                        downloadEngine.cancelTaskJob(task.gid)
                    }
                    downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
                    task.copy(status = "PAUSED", speed = 0L)
                } else {
                    task
                }
            }
            repository.upsertTasks(tasks)
            // Sent only after the paused states are saved.
            runRpcConsoleCommand("aria2.pauseAll")
            showMessage("Semua unduhan aktif dijeda")
        }
    }

}
