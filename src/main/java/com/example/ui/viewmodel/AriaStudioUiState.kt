/*
 * Holds one immutable snapshot of the screen's state: navigation, filters and sorting, speed
 * figures, device and scheduler flags, RPC logs, file-browser and web view fields, and paused
 * tasks. Every field has a default, so a bare constructor call yields a complete starting state.
 */
package com.example.ui.viewmodel

import android.os.Environment
import com.example.data.DownloadTaskEntity
import com.example.data.RpcLogEntry

/**
 * downloadSpeedHistory starts as 28 zero samples. Filters and sorting default to "ALL" and
 * "QUEUE_ORDER". defaultDownloadPath reads the public Downloads directory from Environment each
 * time an instance is built without that argument.
 */
data class AriaStudioUiState(
    val activeTab: AriaNavTab = AriaNavTab.DASHBOARD,
    val selectedStatusFilter: String = "ALL",
    val selectedQueueFilter: String = "ALL",
    val searchQuery: String = "",
    val sortBy: String = "QUEUE_ORDER",
    val downloadSpeedHistory: List<Long> = List(28) { 0L },
    val totalDownloadSpeed: Long = 0L,
    val deviceWifiConnected: Boolean = true,
    val deviceCharging: Boolean = true,
    val deviceBatteryPercent: Int = 88,
    val activeSchedulerBanner: String? = null,
    val activeSchedulerSpeedCapKb: Int? = null,
    val rpcLogs: List<RpcLogEntry> = emptyList(),
    val selectedTaskGid: String? = null,
    val statusMessage: String? = null,
    val isDarkTheme: Boolean = true,
    val defaultDownloadPath: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath,
    val isRemoteVpsActive: Boolean = false,
    val hasFileBrowser: Boolean = false,
    val fileBrowserUrl: String = "",
    val showFileBrowserWebView: Boolean = false,
    val activeWebViewUrl: String = "",
    val activeWebViewJwt: String = "",
    val pendingSessionPausedTasks: List<DownloadTaskEntity> = emptyList()
)
