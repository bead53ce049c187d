package com.example.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import com.example.service.AriaBackgroundRuntime
import com.example.service.AriaDownloadService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AriaStudioViewModel(
    private val appContext: Context,
    private val repository: AriaRepository
) : ViewModel() {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above _uiState, whose initializer already calls getDownloadEngine().
     */
    init {
        // The background runtime must be ready before the download engine is used below
        AriaBackgroundRuntime.ensureInitialized(appContext)
    }

    val allTasks: StateFlow<List<DownloadTaskEntity>> = repository.allTasks
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    val scheduleRules: StateFlow<List<ScheduleRuleEntity>> = repository.getScheduleRules()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    val rpcProfiles: StateFlow<List<RpcProfileEntity>> = repository.getRpcProfiles()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * This initializer depends on the init block above having run, and the init block below
     * depends on this state existing.
     */
    private val _uiState = MutableStateFlow(AriaStudioUiState(
        downloadDir = getDownloadEngine().publicDownloadDir.absolutePath
    ))
    val uiState: StateFlow<AriaStudioUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Events are handled one at a time, so an event arriving during the 5-second delay
            // waits until the previous banner's clear step has run.
            AriaBackgroundRuntime.completionEvents.collect { event ->
                // 1. Show the completion message
                _uiState.update { current ->
                    val showBanner = when (current.activeTab) {
                        AriaNavTab.DASHBOARD, AriaNavTab.NEW_DOWNLOAD -> false
                        else -> true
                    }
                    // On these tabs the state is returned unchanged, so no banner appears.
                    if (!showBanner) return@update current
                    current.copy(successMessage = event)
                }

                // 2. Auto-clear banner after 5 seconds
                delay(5000)
                // The banner is cleared only if it still shows this event, so a newer message set
                // in the meantime is not wiped.
                _uiState.update { current ->
                    if (current.successMessage == event) {
                        current.copy(successMessage = null)
                    } else current
                }
            }
        }

        // Seed default configurations and recover dropped 429 ERROR tasks on startup
        viewModelScope.launch {
            repository.ensureSeeded()

            val prefs = appContext.getSharedPreferences("ariang_studio_prefs", Context.MODE_PRIVATE)
            // A missing key counts as a first launch; the flag is written false only after the
            // task table is emptied.
            val isFirstLaunch = prefs.getBoolean("is_first_launch_clean_v3", true)

            if (isFirstLaunch) {
                // Clear all stored tasks on first launch
                repository.deleteAllTasks()
                prefs.edit().putBoolean("is_first_launch_clean_v3", false).apply()
            } else {
                val dbTasks = repository.getAllTasksOnce()

                // Recover ERROR tasks that failed with HTTP 429
                dbTasks.forEach { task ->
                    if (task.status == "ERROR") {
                        val err = task.errorMessage
                        // A null message is skipped; otherwise a case-insensitive substring match
                        // on "429" or "Too Many Requests" marks the task as rate-limited.
                        if (err != null && (err.contains("429", ignoreCase = true) || err.contains("Too Many Requests", ignoreCase = true))) {
                            Log.d("AriaEngine", "Silent recovery for previous 429 task ${task.gid}")
                            repository.upsertTask(task.copy(status = "ACTIVE", errorMessage = null))
                        }
                    }
                }

                // Re-read the tasks after recovery to collect the paused ones
                val dbPaused = repository.getAllTasksOnce().filter { it.status == "PAUSED" }
                // An empty result leaves the existing pausedTasks untouched instead of overwriting
                // it with an empty list.
                if (dbPaused.isNotEmpty()) {
                    _uiState.update { it.copy(pausedTasks = dbPaused) }
                }

                // Start foreground download service if active downloads exist
                val activeTasks = dbTasks.filter { it.status == "ACTIVE" || it.status == "WAITING" }
                if (activeTasks.isNotEmpty()) {
                    AriaDownloadService.startOrSync(appContext)
                }
            }

            // Brief delay
            delay(250)

            // Load server file browser links
            refreshActiveServerFileBrowser()

            // Connection to RPC check silently
            runRpcConsoleCommand("aria2.getVersion")
        }

        // Queue Scheduler & UI Refreshing Ticker (Every 1000ms)
        viewModelScope.launch {
            while (isActive) {
                delay(1000)
                refreshDeviceTelemetry()

                // WhileSubscribed only collects while something observes the flow, so with no
                // observer this may still be the initial empty list.
                val currentList = allTasks.value
                val server = repository.getActiveServer()
                
                // Evaluate scheduled restrictions now
                val (activeBanner, rationedCap) = evaluateActiveSchedules(scheduleRules.value)

                // With no tasks the engine is not consulted and the sample is 0.
                val dummySpeed = if (currentList.isEmpty()) {
                    0L
                } else {
                    val engine = getDownloadEngine()
                    // 1. Measure speed of local real background downloads
                    val localSpeed = engine.coordinateQueueAndMeasureSpeed(currentList, server, rationedCap)
                    
                    // 2. Add real aria2 remote speed from DB (synced by the polling ticker)
                    val remoteSpeed = currentList.filter { it.status == "ACTIVE" && (it.protocol == "ARIA2_RPC" || it.protocol == "VPS_TO_PHONE") }.sumOf { it.downloadSpeed.coerceAtLeast(0L) }
                    
                    (localSpeed + remoteSpeed).coerceAtLeast(0L)
                }

                _uiState.update { state ->
                    state.copy(
                        downloadSpeedHistory = state.downloadSpeedHistory.drop(1) + dummySpeed,
                        downloadSpeed = dummySpeed,
                        banner = activeBanner,
                        speedCapKb = rationedCap,
                        isRemoteVpsActive = server?.isRemoteVps() == true
                    )
                }
            }
        }

        // ARIA2 Remote VPS Poller & File Browser Pinger
        viewModelScope.launch {
            var ticks = 0
            while (isActive) {
                delay(2000)
                // With ticks % 5 == 1, the file browser refresh runs on ticks 1, 6, 11 and so on,
                // which is every 10 seconds with 2-second ticks, starting on the first tick.
                ticks++
                
                val server = repository.getActiveServer()
                
                // Fallback poller server: Only use if active server is NOT a VPS!
                val fallbackServer = if (server == null || !server.isRemoteVps()) {
                    rpcProfiles.value.find { it.isRemoteVps() }
                } else null

                // A remote VPS active server is polled itself; otherwise polling uses the first
                // VPS profile in rpcProfiles, if there is one.
                val pollingServer = if (server != null && server.isRemoteVps()) server else fallbackServer
                
                // Update Remote / File Browser visibility status
                if (server != null && server.isRemoteVps()) {
                    // Auto-locate file browser every 10 seconds
                    if (ticks % 5 == 1 && !_uiState.value.showFileBrowserWebView) {
                        refreshActiveServerFileBrowser(server)
                    }
                } else {
                    // Reset if we switched back to local
                    if (_uiState.value.isRemoteVpsActive || _uiState.value.hasFileBrowser) {
                        // The update runs only when a flag is still set, so repeated local ticks
                        // emit nothing.
                        _uiState.update { it.copy(isRemoteVpsActive = false, hasFileBrowser = false, fileBrowserUrl = "") }
                    }
                }

                // Synchronize true telemetry from Aria2 engine
                pollingServer?.let { targetServer ->
                    val allTasks = repository.getAllTasksOnce()
                    // This local allTasks is a fresh database read that shadows the StateFlow
                    // property.
                    val aria2Tasks = allTasks.filter { it.protocol == "ARIA2_RPC" }
                    for (aTask in aria2Tasks) {
                        if (aTask.status == "ACTIVE" || aTask.status == "WAITING" || aTask.status == "PAUSED") {
                            // Polls run one after another, so a slow server delays the remaining
                            // tasks and the next tick.
                            pollSingleVpsTaskStatus(targetServer, aTask)
                        }
                    }
                }
            }
        }
    }

}
