package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.engine.SmartNetworkConnector
import com.example.service.AriaDownloadService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AriaStudioViewModel(
    private val repository: AriaRepository,
    private val appContext: Context
) : ViewModel() {

    fun toggleTaskPauseResume(task: DownloadTaskEntity) {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            val isVpsTask = task.protocol == "ARIA2_RPC"
            val isVpsToPhone = task.protocol == "VPS_TO_PHONE"

            // Only ACTIVE and WAITING count as running; any other status, such as PAUSED, takes
            // the resume path.
            val isTaskRunning = task.status == "ACTIVE" || task.status == "WAITING"

            if (isTaskRunning) {
                // STOP / PAUSE the task
                if (isVpsToPhone) {
                    vpsToPhoneDownloader.pauseDownload(task.gid)
                    // Speed is zeroed so a paused row does not keep showing its last transfer
                    // rate.
                    repository.upsertTask(task.copy(status = "PAUSED", speed = 0L))
                    showMessage("Pindah ke HP dijeda: ${task.title}")
                } else if (isVpsTask && activeServer != null && activeServer.isRemoteVps()) {
                    val pauseLog = rpcClient.pauseOnVps(activeServer, task.gid)
                    appendRpcLog(pauseLog)
                    downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
                    repository.upsertTask(task.copy(status = "PAUSED", speed = 0L))
                    showMessage("Tugas dijeda: ${task.title}")
                } else {
                    downloadEngine.cancelTaskJob(task.gid)
                    downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
                    repository.upsertTask(task.copy(status = "PAUSED", speed = 0L))
                    showMessage("Tugas dijeda: ${task.title}")
                }
            } else {
                // RESTART / RESUME the task
                if (isVpsToPhone) {
                    // Get target profile
                    val targetServer = if (activeServer != null && activeServer.isRemoteVps()) {
                        activeServer
                    } else {
                        // With no remote active server, the first remote profile in the list is
                        // used instead.
                        rpcProfiles.value.firstOrNull { it.isRemoteVps() }
                    }

                    if (targetServer == null) {
                        showMessage("Server VPS tidak ditemukan untuk melanjutkan Pindah ke HP")
                        // The task keeps its current status when no server is found.
                        return@launch
                    }

                    // Get VPS remote filename
                    val rawName = task.savePath.substringAfterLast("/")
                        .ifBlank { task.title.removePrefix("Pindah ke HP:").trim() }
                    val vpsFileName = cleanVpsFileName(rawName)

                    // ACTIVE is stored before the transfer starts, and the old error is cleared.
                    val updatedTask = task.copy(status = "ACTIVE", errorMessage = null)
                    repository.upsertTask(updatedTask)

                    launchVpsToPhoneDownload(updatedTask, targetServer, vpsFileName)
                    showMessage("Melanjutkan Pindah ke HP (Range Resume): $vpsFileName")
                } else if (isVpsTask) {
                    // Resume on VPS
                    val targetServer = if (activeServer != null && activeServer.isRemoteVps()) {
                        activeServer
                    } else {
                        rpcProfiles.value.firstOrNull { it.isRemoteVps() }
                    }
                    if (targetServer != null) {
                        val resumeLog = rpcClient.unpauseOnVps(targetServer, task.gid)
                        appendRpcLog(resumeLog)
                        repository.upsertTask(task.copy(status = "ACTIVE", errorMessage = null))
                        AriaDownloadService.startOrSync(appContext)

                        // Refresh the task status right after resuming
                        delay(300)
                        pollSingleVpsTaskStatus(targetServer, task)
                    }
                    showMessage("Tugas dilanjutkan: ${task.title}")
                } else {
                    // Local download restart
                    val updatedTask = task.copy(status = "ACTIVE", speed = 0L, errorMessage = null)
                    repository.upsertTask(updatedTask)
                    AriaDownloadService.startOrSync(appContext)
                    // With no active server, an empty user agent is passed to the resolver.
                    val ua = SmartNetworkConnector.resolveEffectiveUserAgent(activeServer?.userAgent ?: "")
                    downloadEngine.launchDownload(updatedTask, ua)
                    showMessage("Tugas dilanjutkan: ${task.title}")
                }
            }
        }
    }

    fun cancelTask(task: DownloadTaskEntity) {
        viewModelScope.launch {
            cancelTaskAction(task, this@AriaStudioViewModel)
        }
    }

}
