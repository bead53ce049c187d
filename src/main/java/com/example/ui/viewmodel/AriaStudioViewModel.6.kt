package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.engine.SmartNetworkConnector
import com.example.service.AriaDownloadService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This part of the view model removes finished or failed downloads and retries
// tasks, routing each case to the local or VPS download path.
// Members used here but declared in other parts of the class:
//   val downloadEngine: MultiSegmentDownloadEngine
//   val rpcClient: Aria2RpcClient
//   val vpsToPhoneDownloader: VpsToPhoneDownloader
//   val rpcProfiles: StateFlow<List<RpcProfileEntity>>
//   suspend fun pollSingleVpsTaskStatus(activeServer: RpcProfileEntity, task: DownloadTaskEntity)
//   fun showMessage(msg: String)
//   private fun launchVpsToPhoneDownload(task: DownloadTaskEntity, targetServer: RpcProfileEntity, rawFileName: String)
//   private fun cleanVpsFileName(raw: String): String
//   fun deleteTask(gid: String)
//   fun appendRpcLog(logEntry: RpcLogEntry)
class AriaStudioViewModel(applicationContext: Context) : ViewModel() {

    /**
     * Keeps the application context, not the caller's context, since the view model outlives
     * activities.
     */
    private val appContext = applicationContext.applicationContext

    private val repository = AriaRepository(appContext)

    private val _uiState = MutableStateFlow(AriaStudioUiState())

    /**
     * Local transfer, engine job and progress notification are stopped before the row is deleted,
     * for every protocol.
     */
    fun removeCompletedOrErrorTask(task: DownloadTaskEntity) {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            vpsToPhoneDownloader.pauseDownload(task.gid)
            downloadEngine.cancelTaskJob(task.gid)
            downloadEngine.notificationHelper.cancelProgressNotification(task.gid)

            // Hapus hasil unduhan di VPS jika merupakan mode VPS RPC
            if (task.protocol == "ARIA2_RPC" && activeServer != null && activeServer.isRemoteVps()) {
                val log = rpcClient.removeDownloadResultOnVps(activeServer, task.gid)
                appendRpcLog(log)
            }

            // Clears the selection so the UI does not keep pointing at a deleted gid.
            if (_uiState.value.selectedTaskGid == task.gid) {
                _uiState.update { it.copy(selectedTaskGid = null) }
            }
            repository.deleteTask(task.gid)
            showMessage("Tugas dihapus: ${task.title}")
        }
    }

    fun retryTask(task: DownloadTaskEntity) {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            if (task.protocol == "VPS_TO_PHONE") {
                // Prefers the active server when it is a remote VPS. Otherwise it falls back to
                // the first remote VPS profile.
                val targetServer = if (activeServer != null && activeServer.isRemoteVps()) {
                    activeServer
                } else {
                    rpcProfiles.value.firstOrNull { it.isRemoteVps() }
                }
                if (targetServer == null) {
                    showMessage("Profil VPS tidak ditemukan untuk mengulang Pindah ke HP")
                    return@launch
                }
                
                // Takes the last path segment, so "/dl/a.zip" gives "a.zip". If savePath is empty
                // or ends in "/", the title without the "Pindah ke HP:" prefix is used instead.
                val extracted = task.savePath.substringAfterLast("/")
                val rawFileName = extracted.ifBlank { task.title.removePrefix("Pindah ke HP:").trim() }
                val cleanFileName = cleanVpsFileName(rawFileName)

                // Perbarui status task menjadi ACTIVE dan hapus pesan error lama
                val retriedTask = task.copy(status = "ACTIVE", speedBytesPerSec = 0L, errorMessage = null)
                repository.upsertTask(retriedTask)

                launchVpsToPhoneDownload(retriedTask, targetServer, cleanFileName)
                showMessage("Mengulang Pindah ke HP: $cleanFileName")
            } else if (task.protocol == "ARIA2_RPC" && activeServer != null && activeServer.isRemoteVps()) {
                // Hapus hasil lama di VPS dan task lokal, lalu tambahkan ulang
                rpcClient.removeDownloadResultOnVps(activeServer, task.gid)
                // The local row is deleted before re-adding because the VPS returns a new gid. On
                // failure the task is upserted again under its old gid with the error message.
                repository.deleteTask(task.gid)

                // Memulai ulang unduhan di VPS
                val uris = task.uri
                // Titles starting with "vps_download_" send an empty output name instead of
                // reusing that title.
                val customOut = if (task.title.startsWith("vps_download_")) "" else task.title
                // Connections are clamped to 1..16, so 0 becomes 1 and 32 becomes 16.
                val conn = task.connections.coerceIn(1, 16)
                val speedLim = task.maxDownloadLimitKb
                val addResult = rpcClient.addUriOnVps(activeServer, uris, customOut, conn, speedLim, true)

                addResult.fold(
                    onSuccess = { newGid ->
                        val newTask = task.copy(
                            gid = newGid,
                            status = "ACTIVE",
                            downloadedBytes = 0L,
                            speedBytesPerSec = 0L,
                            errorMessage = null
                        )
                        repository.upsertTask(newTask)
                        showMessage("Mengulang unduhan di VPS (${activeServer.host}) · GID: $newGid")
                        
                        // Sinkronkan status task dari VPS
                        delay(400)
                        pollSingleVpsTaskStatus(activeServer, newTask)
                    },
                    onFailure = { err ->
                        val failedTask = task.copy(errorMessage = err.message)
                        repository.upsertTask(failedTask)
                        showMessage("Gagal mengulang di VPS: ${err.message}")
                    }
                )
            } else {
                // Reached by non-VPS protocols, and by ARIA2_RPC when there is no remote active
                // server.
                val retriedTask = task.copy(status = "ACTIVE", speedBytesPerSec = 0L, errorMessage = null)
                repository.upsertTask(retriedTask)
                
                AriaDownloadService.startOrSync(appContext)
                
                // With no active server, an empty user agent is passed to the resolver.
                val ua = SmartNetworkConnector.resolveEffectiveUserAgent(activeServer?.userAgent ?: "")
                downloadEngine.launchDownload(retriedTask, ua)
                showMessage("Mengulang unduhan: ${task.title}")
            }
        }
    }
}
