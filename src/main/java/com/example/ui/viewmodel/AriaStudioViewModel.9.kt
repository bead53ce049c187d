package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.service.AriaDownloadService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AriaStudioViewModel(
    private val appContext: Context,
    private val repository: AriaRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AriaStudioUiState())

    fun resumeAllTasks() {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            // With no active server, the limit falls back to 5.
            val maxConcurrent = activeServer?.maxConcurrentDownloads ?: 5
            // Slots already held by ACTIVE tasks count toward the limit, and tasks are visited
            // oldest first. With a limit of 5 and 3 active, the two oldest resumable local tasks
            // become ACTIVE and the rest are set to WAITING.
            var activeAssigned = allTasks.value.count { it.status == "ACTIVE" }

            // Remote aria2 tasks are resumed on the VPS; local ones fill free slots
            // up to the server's concurrency limit and the rest stay queued.
            val updated = allTasks.value.sortedBy { it.createdAt }.map { task ->
                if (task.status == "PAUSED" || task.status == "WAITING" || task.status == "ERROR") {
                    // VPS-to-phone tasks are marked ACTIVE even when no remote VPS profile exists,
                    // and they never take a local slot. The transfer only starts when a target
                    // server is found.
                    if (task.protocol == "VPS_TO_PHONE") {
                        val targetServer = if (activeServer != null && activeServer.isRemoteVps) {
                            activeServer
                        } else {
                            rpcProfiles.value.firstOrNull { it.isRemoteVps }
                        }
                        val resumed = task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                        if (targetServer != null) {
                            // The file name is the last segment of savePath. If that is blank, the
                            // title without its "Pindah ke HP:" prefix is used instead.
                            val rawFileName = resumed.savePath.substringAfterLast("/")
                                .ifBlank { resumed.title.removePrefix("Pindah ke HP:").trim() }
                            launchVpsToPhoneDownload(resumed, targetServer, cleanVpsFileName(rawFileName))
                        }
                        resumed
                    } else if (task.protocol == "ARIA2_RPC" && activeServer != null && activeServer.isRemoteVps) {
                        rpcClient.unpauseOnVps(activeServer, task.gid)
                        task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                    } else if (activeAssigned < maxConcurrent) {
                        activeAssigned++
                        task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                    } else {
                        task.copy(status = "WAITING", downloadSpeed = 0L)
                    }
                } else {
                    task
                }
            }

            repository.upsertTasks(updated)
            AriaDownloadService.startOrSync(appContext)
            runRpcConsoleCommand("aria2.unpauseAll")
            showMessage("Antrean dilanjutkan")
        }
    }

    fun purgeCompletedTasks() {
        viewModelScope.launch {
            repository.deleteCompletedTasks()
            runRpcConsoleCommand("aria2.purgeDownloadResult")
            showMessage("Riwayat tugas selesai dibersihkan")
        }
    }

    fun clearAllTasks() {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            val current = repository.getAllTasksOnce()
            for (task in current) {
                when (task.protocol) {
                    "VPS_TO_PHONE" -> vpsToPhoneDownloader.pauseDownload(task.gid)
                    "ARIA2_RPC" -> if (activeServer != null && activeServer.isRemoteVps) {
                        // A failed removal on the VPS must not stop local cleanup.
                        runCatching { rpcClient.removeOnVps(activeServer, task.gid) }
                    }
                    else -> downloadEngine.cancelTaskJob(task.gid)
                }
                // Notifications are cleared for every protocol, including tasks whose VPS removal
                // failed.
                downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
            }
            repository.deleteAllTasks()

            _uiState.update {
                it.copy(
                    serverAllocationPercents = List(28) { 0L },
                    totalDownloadSpeed = 0L,
                    selectedTaskId = null,
                    taskLogs = emptyList()
                )
            }
            showMessage("Semua tugas dibersihkan (0 Aktif \u00b7 0 Antrean \u00b7 0 Selesai)")
        }
    }
}
