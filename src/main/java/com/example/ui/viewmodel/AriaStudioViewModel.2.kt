package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import com.example.engine.Aria2RpcClient
import com.example.engine.MultiSegmentDownloadEngine
import com.example.engine.VpsToPhoneDownloader
import com.example.service.AriaBackgroundRuntime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class AriaStudioViewModel(private val repository: AriaRepository) : ViewModel() {

    /**
     * Upstream collection stops five seconds after the last subscriber leaves. Until the first
     * emission, readers see an empty list.
     */
    val allTasks: StateFlow<List<DownloadTaskEntity>> = repository.allTasks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val scheduleRules: StateFlow<List<ScheduleRuleEntity>> = repository.scheduleRules
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val rpcProfiles: StateFlow<List<RpcProfileEntity>> = repository.allRpcProfiles
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * These getters read the shared runtime on every access rather than keeping their own
     * instance.
     */
    val rpcClient: Aria2RpcClient get() = AriaBackgroundRuntime.rpcClient
    private val downloadEngine: MultiSegmentDownloadEngine get() = AriaBackgroundRuntime.downloadEngine
    private val vpsToPhoneDownloader: VpsToPhoneDownloader get() = AriaBackgroundRuntime.vpsToPhoneDownloader

    private val _uiState = MutableStateFlow(AriaStudioUiState())
    val uiState: StateFlow<AriaStudioUiState> = _uiState.asStateFlow()

    /**
     * Updates the file browser state for the given server, or the active server when none is given.
     * A previously detected browser stays marked as present while its URL is unchanged.
     */
    suspend fun refreshActiveServerFileBrowser(serverOverride: RpcProfileEntity? = null) {
        val current = serverOverride ?: repository.getActiveServer()
        val isRemoteVps = current != null && current.isRemoteVps()
        // No server, or one that is not a remote VPS, clears all browser fields.
        if (!isRemoteVps) {
            _uiState.update {
                it.copy(
                    isRemoteVps = false,
                    hasFileBrowser = false,
                    fileBrowserUrl = ""
                )
            }
            return
        }
        // Cannot be null here, because a null server makes isRemoteVps false and returns above.
        val profile = current!!
        val previousUrl = "${profile.vpsHttpBaseUrl}/files/"
        val hasFileBrowser = rpcClient.detectFileBrowserOnVps(profile).first
        // A failed detection keeps hasFileBrowser true when the stored URL equals the one just
        // built, so one missed probe does not hide the browser. A changed URL takes the new
        // detection result alone.
        _uiState.update {
            it.copy(
                isRemoteVps = true,
                hasFileBrowser = hasFileBrowser || (it.hasFileBrowser && it.fileBrowserUrl == previousUrl),
                fileBrowserUrl = previousUrl
            )
        }
    }
}
