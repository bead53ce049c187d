package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.data.DownloadTaskEntity
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun AriaStudioViewModel.cancelTask(task: DownloadTaskEntity) {
    viewModelScope.launch {
        // VPS_TO_PHONE tasks return early, so they never reach the local engine cancel or the
        // aria2 RPC removal below.
        if (task.protocol == "VPS_TO_PHONE") {
            // Uses the last path segment of savePath; a blank result, such as from a trailing
            // slash, falls back to the title without its prefix.
            val rawFileName = task.savePath.substringAfterLast("/").ifBlank {
                task.title.removePrefix("Pindah ke HP:").trim()
            }
            vpsToPhoneDownloader.cancelAndDeleteFile(task.gid, rawFileName)
            // Clear the selection before deleting the record so the UI never points at a removed
            // gid.
            if (_uiState.value.selectedTaskGid == task.gid) {
                _uiState.update { it.copy(selectedTaskGid = null) }
            }
            repository.deleteTask(task.gid)
            showMessage("Pindah ke HP dibatalkan & file dihapus: ${task.title}")
            return@launch
        }
        val activeServer = repository.getActiveServer()

        // Cancel the local download job
        downloadEngine.cancelTaskJob(task.gid)

        // Remove any ongoing progress notification
        downloadEngine.notificationHelper.cancelProgressNotification(task.gid)

        // VPS-side removal runs only for aria2 tasks on a remote active server; other tasks are
        // only cancelled locally.
        if (task.protocol == "ARIA2_RPC" && activeServer != null) {
            if (activeServer.isRemoteVps()) {
                // Remove the download on the VPS
                val stopRes = rpcClient.removeOnVps(activeServer, task.gid)
                appendRpcLog(stopRes)
                // Clear the finished-download record on the VPS
                rpcClient.removeDownloadResultOnVps(activeServer, task.gid)
            }
        }
        if (_uiState.value.selectedTaskGid == task.gid) {
            _uiState.update { it.copy(selectedTaskGid = null) }
        }
        repository.deleteTask(task.gid)
        showMessage("Unduhan dibatalkan: ${task.title}")
    }
}
