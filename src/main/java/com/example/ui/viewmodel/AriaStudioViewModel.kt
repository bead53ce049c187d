/*
 * Drives a download manager screen by exposing the repository's tasks, schedule rules and RPC
 * profiles as StateFlows next to one AriaStudioUiState, and by routing each user action to the
 * local multi-segment engine, a remote aria2 server through Aria2RpcClient, or the VPS-to-phone
 * downloader, chosen from the task's protocol and the active profile. Four coroutines started at
 * construction keep that state current: completion events raise a banner, a startup job seeds and
 * recovers tasks, a one-second ticker measures speed and applies schedules, and a two-second
 * poller copies aria2 task status into the database. The engine, client and downloader are read
 * from AriaBackgroundRuntime on each access, so the runtime must be initialized before any of them
 * is touched. Most actions launch in viewModelScope, write the repository first and then report
 * through showMessage, which replaces the single status banner.
 */
package com.example.ui.viewmodel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.FormatUtils
import com.example.data.JsonCodec
import com.example.data.RpcLogEntry
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import com.example.engine.Aria2RpcClient
import com.example.engine.HttpProbeResult
import com.example.engine.MultiSegmentDownloadEngine
import com.example.engine.SmartNetworkConnector
import com.example.engine.VpsToPhoneDownloader
import com.example.service.AriaBackgroundRuntime
import com.example.service.AriaDownloadService
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Built by Factory with an application Context, so activities it starts need
 * FLAG_ACTIVITY_NEW_TASK; every persisted task, rule and profile change goes through repository,
 * and the UI only observes the flows declared below.
 */
class AriaStudioViewModel(
    private val appContext: Context,
    private val repository: AriaRepository
) : ViewModel() {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above _uiState, whose initializer already reads downloadEngine.
     */
    init {
        // The background runtime must be ready before the download engine is used below
        AriaBackgroundRuntime.ensureInitialized(appContext)
    }

    /**
     * Sharing stops five seconds after the last collector leaves, and reading value does not count
     * as a collector, so the ticker and the queue-position calculations see the list as it was
     * last collected, or an empty list before the first emission, where the max-plus-one numbering
     * starts at 1.
     */
    val allTasks: StateFlow<List<DownloadTaskEntity>> = repository.allTasks
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Read by value once per tick in evaluateActiveSchedules, so a rule saved or toggled takes
     * effect on the next tick after the flow emits it.
     */
    val scheduleRules: StateFlow<List<ScheduleRuleEntity>> = repository.scheduleRules
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Used as the fallback source whenever the active profile is not a remote VPS: the first
     * profile whose isRemoteVps is true becomes the target for polling, resuming, retries and file
     * transfers.
     */
    val rpcProfiles: StateFlow<List<RpcProfileEntity>> = repository.rpcProfiles
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * A getter rather than a stored field, so each read goes back to AriaBackgroundRuntime and
     * this class keeps no reference of its own.
     */
    val rpcClient: Aria2RpcClient get() = AriaBackgroundRuntime.rpcClient
    /**
     * Also a getter; the _uiState initializer and most actions reach the engine through it, which
     * is why the runtime init block has to run first.
     */
    private val downloadEngine: MultiSegmentDownloadEngine get() = AriaBackgroundRuntime.downloadEngine
    /**
     * Resolved on each access in the same way; pause, cancel and the VPS-to-phone launch all go
     * through this property.
     */
    private val vpsToPhoneDownloader: VpsToPhoneDownloader get() = AriaBackgroundRuntime.vpsToPhoneDownloader

    // Main UI state flow
    private val _uiState = MutableStateFlow(AriaStudioUiState(
        defaultDownloadPath = downloadEngine.getPublicDownloadDir().absolutePath
    ))
    /**
     * Read-only view for the UI; every write below uses _uiState.update, which may run its lambda
     * more than once under contention, so those lambdas only build a copy and perform no side
     * effects.
     */
    val uiState: StateFlow<AriaStudioUiState> = _uiState.asStateFlow()

    /**
     * Starts four coroutines in viewModelScope that run concurrently and share _uiState and the
     * repository; none waits for another, so the ticker and poller can run before the startup job
     * has seeded or recovered tasks, and all four stop when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            // The collect lambda handles one event at a time and suspends in the five-second delay
            // below, so a following event is processed only after that delay ends.
            AriaBackgroundRuntime.completionEvents.collect { event ->
                // 1. Show the completion message
                _uiState.update { current ->
                    val showBanner = when (current.activeTab) {
                        // On these two tabs the event is dropped rather than deferred; it is not
                        // shown later when the user switches tabs.
                        AriaNavTab.DASHBOARD, AriaNavTab.NEW_DOWNLOAD -> false
                        else -> true
                    }
                    // Returning the unchanged state leaves the flow without a new emission.
                    if (!showBanner) return@update current
                    current.copy(statusMessage = event)
                }

                // 2. Auto-clear banner after 5 seconds
                delay(5000)
                // Clears only when the banner still shows this event's text; if showMessage put up
                // another message during the five seconds, that newer message stays.
                _uiState.update { current ->
                    if (current.statusMessage == event) {
                        current.copy(statusMessage = null)
                    } else current
                }
            }
        }

        // Seed default configurations and recover dropped 429 ERROR tasks on startup
        viewModelScope.launch {
            // Runs before any task is read so the recovery and the pending-pause scan below see
            // seeded data.
            repository.ensureSeeded()

            // Private preferences holding a single one-time flag for this view model.
            val prefs = appContext.getSharedPreferences("ariang_studio_prefs", Context.MODE_PRIVATE)
            // A missing key reads as true, so a fresh install is treated as the first launch.
            val isFirstLaunch = prefs.getBoolean("is_first_launch_clean_v3", true)

            // The first launch deletes every stored task and writes false, and skips recovery, the
            // paused-task prompt and the service start; apply commits asynchronously but later
            // reads in this process already see false.
            if (isFirstLaunch) {
                // Clear all stored tasks on first launch
                repository.deleteAllTasks()
                prefs.edit().putBoolean("is_first_launch_clean_v3", false).apply()
            } else {
                // One snapshot read from the database, independent of whether allTasks currently
                // has a collector.
                val dbTasks = repository.getAllTasksOnce()

                // Recover ERROR tasks that failed with HTTP 429
                dbTasks.forEach { task ->
                    if (task.status == "ERROR") {
                        val err = task.errorMessage
                        // A plain substring test on the stored message, so any error text
                        // containing the characters 429, or the phrase in any letter case, is
                        // treated as a rate-limit failure.
                        if (err != null && (err.contains("429", ignoreCase = true) || err.contains("Too Many Requests", ignoreCase = true))) {
                            Log.d("AriaEngine", "Silent recovery for previous 429 task ${task.gid}")
                            // The row returns to ACTIVE with its message cleared; because the
                            // active scan below re-reads the table, a recovered task alone is
                            // enough to start the download service.
                            repository.upsertTask(task.copy(status = "ACTIVE", errorMessage = null))
                        }
                    }
                }

                // Re-read the tasks after recovery to collect the paused ones
                val dbPaused = repository.getAllTasksOnce().filter { it.status == "PAUSED" }
                // An empty result leaves the existing pendingSessionPausedTasks untouched instead of overwriting
                // it with an empty list.
                if (dbPaused.isNotEmpty()) {
                    // The three pending-session handlers near the end of the class consume this
                    // list, and each of them empties it.
                    _uiState.update { it.copy(pendingSessionPausedTasks = dbPaused) }
                }

                // Start foreground download service if active downloads exist
                val activeTasks = repository.getAllTasksOnce().filter { it.status == "ACTIVE" || it.status == "WAITING" }
                // A third read so tasks just recovered from 429 are counted; only ACTIVE and
                // WAITING rows start the foreground service here.
                if (activeTasks.isNotEmpty()) {
                    // Skipped when nothing is running, so an app with only paused or finished
                    // tasks does not start the service at launch.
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
            // The loop checks isActive and its delay is cancellable, so clearing the ViewModel
            // ends it at the next suspension point.
            while (isActive) {
                // The delay comes first, so the first speed sample and telemetry reading appear
                // about one second after construction.
                delay(1000)
                // Runs synchronously on this coroutine every tick; its own runCatching keeps a
                // telemetry failure from ending the loop.
                refreshDeviceTelemetry()

                // The snapshot from allTasks, not a fresh database read, feeds both the local
                // engine and the remote speed sum.
                val currentList = allTasks.value
                // Looked up again each tick, so switching the active profile changes
                // isRemoteVpsActive within about a second.
                val server = repository.getActiveServer()
                
                // Evaluate scheduled restrictions now
                val (activeBanner, rationedCap) = evaluateActiveSchedules(scheduleRules.value)

                // With no tasks the engine is not asked to coordinate and the speed is 0;
                // otherwise the local engine's measured speed is added to the stored speeds of
                // ACTIVE ARIA2_RPC and VPS_TO_PHONE rows, each clamped at 0, e.g. local 300000
                // plus rows of 200000 and -1 gives 500000.
                val totalSpeed = if (currentList.isEmpty()) {
                    0L
                } else {
                    // 1. Measure speed of local real background downloads
                    val localSpeed = downloadEngine.coordinateQueueAndMeasureSpeed(currentList, server, rationedCap)
                    
                    // 2. Add real aria2 remote speed from DB (synced by the polling ticker)
                    val remoteSpeed = currentList.filter { it.status == "ACTIVE" && (it.protocol == "ARIA2_RPC" || it.protocol == "VPS_TO_PHONE") }.sumOf { it.downloadSpeed.coerceAtLeast(0L) }
                    
                    (localSpeed + remoteSpeed).coerceAtLeast(0L)
                }

                // The history keeps its length by dropping the oldest sample before appending, so
                // it stays at whatever size it starts with, e.g. 28 after clearAllTasks; the
                // rationed cap computed above is also what the engine was given this tick.
                _uiState.update { state ->
                    state.copy(
                        downloadSpeedHistory = state.downloadSpeedHistory.drop(1) + totalSpeed,
                        totalDownloadSpeed = totalSpeed,
                        activeSchedulerBanner = activeBanner,
                        activeSchedulerSpeedCapKb = rationedCap,
                        isRemoteVpsActive = server?.isRemoteVps() == true
                    )
                }
            }
        }

        // ARIA2 Remote VPS Poller & File Browser Pinger
        viewModelScope.launch {
            // Counts two-second iterations and drives the every-fifth-tick file browser check.
            var ticks = 0
            while (isActive) {
                // Two seconds between polls; a full pass over many tasks can stretch that, since
                // each status call runs in sequence on this coroutine.
                delay(2000)
                ticks++
                
                val server = repository.getActiveServer()
                
                // Fallback poller server: Only use if active server is NOT a VPS!
                val fallbackServer = if (server == null || !server.isRemoteVps()) {
                    // Only consulted when the active profile is missing or local, so remote aria2
                    // tasks keep syncing with the first VPS profile after the user switches to a
                    // local engine.
                    rpcProfiles.value.find { it.isRemoteVps() }
                } else null

                // The active profile wins when it is a remote VPS; null here means no remote
                // profile exists and no polling happens this tick.
                val pollingServer = if (server != null && server.isRemoteVps()) server else fallbackServer
                
                // Update Remote / File Browser visibility status
                if (server != null && server.isRemoteVps()) {
                    // Auto-locate file browser every 10 seconds
                    if (ticks % 5 == 1 && !_uiState.value.showFileBrowserWebView) {
                        // ticks % 5 == 1 matches ticks 1, 6, 11 and so on, about every ten seconds
                        // starting two seconds in, and the check is skipped while
                        // showFileBrowserWebView is true.
                        refreshActiveServerFileBrowser(server)
                    }
                } else {
                    // Reset if we switched back to local
                    if (_uiState.value.isRemoteVpsActive || _uiState.value.hasFileBrowser) {
                        // Clears all three remote fields at once; the guard tests only the two
                        // flags, so a leftover fileBrowserUrl with both flags false is left alone.
                        _uiState.update { it.copy(isRemoteVpsActive = false, hasFileBrowser = false, fileBrowserUrl = "") }
                    }
                }

                // Synchronize true telemetry from Aria2 engine
                pollingServer?.let { targetServer ->
                    val allTasks = repository.getAllTasksOnce()
                    // Only ARIA2_RPC rows are polled, against the single pollingServer, whichever
                    // profile originally received them; VPS_TO_PHONE rows are reported by their
                    // own downloader.
                    val aria2Tasks = allTasks.filter { it.protocol == "ARIA2_RPC" }
                    for (aTask in aria2Tasks) {
                        // COMPLETE and ERROR rows are not polled again, so once a task reaches
                        // either state its row changes only through user actions.
                        if (aTask.status == "ACTIVE" || aTask.status == "WAITING" || aTask.status == "PAUSED") {
                            pollSingleVpsTaskStatus(targetServer, aTask)
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the file browser state for the given server, or the active server when none is given.
     * A previously detected browser stays marked as present while its URL is unchanged.
     */
    suspend fun refreshActiveServerFileBrowser(serverOverride: RpcProfileEntity? = null) {
        // An explicit profile is used as given, even when it is not the active one, which lets
        // callers refresh for a fallback VPS.
        val current = serverOverride ?: repository.getActiveServer()
        val isRemoteVps = current != null && current.isRemoteVps()
        // Any non-remote or missing profile resets the remote flags and the URL, then returns
        // without contacting a server.
        if (!isRemoteVps) {
            _uiState.update {
                it.copy(
                    isRemoteVpsActive = false,
                    hasFileBrowser = false,
                    fileBrowserUrl = ""
                )
            }
            return
        }
        // The non-null assertion holds because isRemoteVps is false whenever current is null.
        val profile = current!!
        // The probed address is the profile's vpsHttpBaseUrl with /files/ appended.
        val browserUrl = "${profile.vpsHttpBaseUrl}/files/"
        // Only the boolean half of the detection result is used.
        val hasFileBrowser = rpcClient.detectFileBrowserOnVps(profile).first
        // For instance, a failed detection on server A after an earlier success keeps true, while
        // switching to server B with a failed detection gives false because the URL differs.
        _uiState.update {
            it.copy(
                isRemoteVpsActive = true,
                hasFileBrowser = hasFileBrowser || (it.hasFileBrowser && it.fileBrowserUrl == browserUrl),
                fileBrowserUrl = browserUrl
            )
        }
    }

    // The suspend routine below polls the status of a single download task on a VPS
    // and applies the result to the local task.
    internal suspend fun pollSingleVpsTaskStatus(activeServer: RpcProfileEntity, task: DownloadTaskEntity) {
        // A failed status call ends the poll silently and leaves the stored row untouched until
        // the next tick.
        val statusResult = rpcClient.tellStatusOnVps(activeServer, task.gid)
        val snap = statusResult.getOrNull() ?: return
        // Re-reads the row by gid so values changed since the caller's snapshot survive; a row
        // deleted in the meantime ends the poll, so a cancelled task is not written back.
        val latest = repository.getTaskByGid(task.gid) ?: return

        // aria2's file name replaces the stored title unless it is blank or starts with
        // [METADATA], in which case the stored title is kept.
        val resolvedTitle = snap.fileName
            .takeIf { it.isNotBlank() && !it.startsWith("[METADATA]") }
            ?: latest.title
        // Prefers aria2's file path; otherwise joins the directory, trailing slash removed, with
        // the title, e.g. dir /downloads/ and title a.iso give /downloads/a.iso.
        val resolvedSavePath = snap.filePath.takeIf { it.isNotBlank() }
            ?: "${snap.dir.trimEnd('/')}/${resolvedTitle}"
        // A reported length of 0 means the size is not known yet, so the stored total is kept.
        val resolvedTotal = if (snap.totalLength > 0L) snap.totalLength else latest.totalBytes
        val resolvedCompleted = snap.completedLength.coerceAtLeast(0L)
        // Completed over total clamped to 0..1, e.g. 250 of 1000 gives 0.25; an unknown total
        // gives 0.
        val resolvedProgress = if (resolvedTotal > 0L) {
            (resolvedCompleted.toFloat() / resolvedTotal.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
        // The reported connection count is raised to at least 1 before the active branch merges
        // it.
        val resolvedConnections = snap.connections.coerceAtLeast(1)
        // A bitfield of at least 8 characters is padded with '0' and cut to 64 characters, e.g. 10
        // characters get 54 zeros appended; shorter ones are replaced by a bitfield synthesized
        // from the progress fraction.
        val resolvedBitfield = if (snap.bitfield.length >= 8) {
            snap.bitfield.padEnd(64, '0').take(64)
        } else {
            FormatUtils.buildBitfieldHex(resolvedProgress)
        }
        // Chunk rows for the active, paused and waiting branches, split by the stored connection
        // count clamped to 1..32 and built from the resolved totals.
        val fallbackChunks = AriaRepository.buildChunksForTask(
            totalBytes = resolvedTotal,
            completedBytes = resolvedCompleted,
            splitCount = latest.connections.coerceIn(1, 32),
            totalSpeed = snap.downloadSpeed
        )

        // Only these six aria2 status strings cause a write; any other value leaves the row as it
        // was.
        when (snap.rawStatus) {
            "active" -> {
                // Connections are never lowered by a poll: the row keeps the larger of its stored
                // count and aria2's reported one, and any old error message is cleared.
                repository.upsertTask(
                    latest.copy(
                        title = resolvedTitle,
                        status = "ACTIVE",
                        totalBytes = resolvedTotal,
                        completedBytes = resolvedCompleted,
                        downloadSpeed = snap.downloadSpeed,
                        connections = latest.connections.coerceAtLeast(resolvedConnections),
                        bitfieldHex = resolvedBitfield,
                        savePath = resolvedSavePath,
                        chunksJson = JsonCodec.encodeChunks(fallbackChunks),
                        errorMessage = null
                    )
                )
                // The notification shows the stored connection count, not the merged value written
                // to the row just above.
                downloadEngine.notificationHelper.showDownloadProgress(
                    taskId = latest.gid,
                    fileName = "[VPS ${activeServer.host}] $resolvedTitle",
                    completed = resolvedCompleted,
                    total = resolvedTotal,
                    speed = snap.downloadSpeed,
                    connections = latest.connections
                )
            }
            "paused" -> {
                // The progress notification is removed before the write; bitfield and connections
                // keep their stored values while speed drops to 0.
                downloadEngine.notificationHelper.cancelProgressNotification(latest.gid)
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
                // When aria2 reports no total, the completed count becomes the total, e.g. total 0
                // and completed 5000 give 5000 for both fields.
                val finalTotal = if (resolvedTotal > 0L) resolvedTotal else resolvedCompleted
                // Read from the row before it is overwritten, so completion effects run only on
                // the transition into COMPLETE.
                val wasAlreadyComplete = latest.status == "COMPLETE"
                val finalChunks = AriaRepository.buildChunksForTask(
                    totalBytes = finalTotal,
                    completedBytes = finalTotal,
                    splitCount = latest.connections.coerceIn(1, 32),
                    totalSpeed = 0L
                )

                repository.upsertTask(
                    latest.copy(
                        title = resolvedTitle,
                        status = "COMPLETE",
                        totalBytes = finalTotal,
                        completedBytes = finalTotal,
                        downloadSpeed = 0L,
                        bitfieldHex = "f".repeat(64),
                        savePath = resolvedSavePath,
                        chunksJson = JsonCodec.encodeChunks(finalChunks),
                        errorMessage = null
                    )
                )
                // A row that was already COMPLETE is rewritten with final values but gets no
                // browser refresh, notification or message, so a finished download is announced
                // once.
                if (wasAlreadyComplete) {
                    return
                }
                // The file browser state for this server is refreshed before the completion
                // notification and banner are shown.
                refreshActiveServerFileBrowser(activeServer)
                downloadEngine.notificationHelper.showVpsDownloadCompleted(
                    taskId = latest.gid,
                    fileName = resolvedTitle,
                    totalBytes = finalTotal,
                    vpsHost = activeServer.host,
                    savePath = resolvedSavePath
                )
                showMessage("✓ Selesai di VPS (${activeServer.host}): $resolvedTitle")
            }
            "error" -> {
                // A blank aria2 message is replaced by a text carrying aria2's error code.
                val errMsg = snap.errorMessage.ifBlank { "Galat unduhan di VPS (Kode ${snap.errorCode})" }
                // Counts as rate limiting when the message mentions 429 or Too Many Requests, or
                // when error code 22 comes with a 503 in the message.
                val is429Error = errMsg.contains("429", ignoreCase = true) ||
                    errMsg.contains("Too Many Requests", ignoreCase = true) ||
                    (snap.errorCode == "22" && errMsg.contains("503", ignoreCase = true))

                if (is429Error) {
                    // Steps connections down for the retry: above 16 becomes 16, 9 to 16 becomes
                    // 8, anything else 4, e.g. 32 gives 16, 16 gives 8 and 2 gives 4.
                    val nextConns = when {
                        latest.connections > 16 -> 16
                        latest.connections > 8 -> 8
                        else -> 4
                    }
                    Log.d("AriaEngine", "429 on VPS (${activeServer.host}), silent retry in 5s with ${nextConns}x connections")
                    // The row goes back to ACTIVE with no error before the retry is scheduled, so
                    // the user sees a running task and the poller keeps polling the old gid
                    // meanwhile.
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
                    // Keeps a progress notification up during the five-second wait, with speed 0
                    // and the reduced connection count.
                    downloadEngine.notificationHelper.showDownloadProgress(
                        taskId = latest.gid,
                        fileName = "[VPS ${activeServer.host}] $resolvedTitle",
                        completed = resolvedCompleted,
                        total = resolvedTotal,
                        speed = 0L,
                        connections = nextConns
                    )
                    // The retry runs in its own coroutine on Dispatchers.IO, so this poll returns
                    // at once; after five seconds the old aria2 result is removed and the same URI
                    // is added again with the reduced split count.
                    viewModelScope.launch(Dispatchers.IO) {
                        delay(5000L)
                        rpcClient.removeDownloadResultOnVps(activeServer, latest.gid)
                        val retryResult = rpcClient.addUriOnVps(
                            activeServer = activeServer,
                            uri = latest.uri,
                            customFileName = resolvedTitle,
                            splitCount = nextConns,
                            maxSpeedKb = latest.maxDownloadLimitKb,
                            startImmediately = true,
                            referer = latest.referer,
                            cookies = latest.cookies
                        )
                        // When the add fails the row stays ACTIVE under the old gid and nothing
                        // else is written.
                        if (retryResult.isSuccess) {
                            val newGid = retryResult.getOrThrow()
                            // A new gid means the row is replaced: the old gid is deleted and a
                            // copy is inserted under the new one; an identical gid leaves the row
                            // as written above.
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

                // Read before the write so the failure notification and banner appear only when a
                // task first turns to ERROR.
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
                // Repeated polls of an already failed task update the row but raise no new
                // notification or message.
                if (!vpsWasAlreadyError) {
                    downloadEngine.notificationHelper.showDownloadFailed(
                        taskId = latest.gid,
                        fileName = resolvedTitle,
                        errorMessage = errMsg
                    )
                    showMessage("Gagal di VPS (${activeServer.host}): $errMsg")
                }
            }
            "removed" -> {
                // A task removed on the server loses its notification and its local row, and it
                // disappears from the list.
                downloadEngine.notificationHelper.cancelProgressNotification(latest.gid)
                repository.deleteTask(latest.gid)
            }
            "waiting" -> {
                // Written like the paused branch but with WAITING, and no notification is touched.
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

    private fun refreshDeviceTelemetry() {
        // Any exception from the battery or connectivity lookups is swallowed here, so one failed
        // reading does not end the ticker that calls this every second.
        runCatching {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without registering anything.
            val statusIntent = appContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            // Without an intent the level falls back to 85 out of a scale of 100.
            val level = statusIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 85) ?: 85
            // The scale is raised to at least 1 so the percentage division below never divides by
            // zero.
            val scale = statusIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100)?.coerceAtLeast(1) ?: 100
            val batteryStatus = statusIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // A full battery counts as charging as well.
            val isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryStatus == BatteryManager.BATTERY_STATUS_FULL

            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // On API 23 and later only Wi-Fi or Ethernet transports count; a cellular-only
            // connection reports false.
            val connected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager?.activeNetwork
                val capabilities = connectivityManager?.getNetworkCapabilities(network)
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            } else {
                @Suppress("DEPRECATION")
                connectivityManager?.activeNetworkInfo?.let {
                    // The pre-23 path requires a connected network of Wi-Fi or Ethernet type; no
                    // active network gives false.
                    it.isConnected && (it.type == ConnectivityManager.TYPE_WIFI || it.type == ConnectivityManager.TYPE_ETHERNET)
                } ?: false
            }

            // Integer percentage, e.g. level 45 on scale 50 gives 90.
            _uiState.update {
                it.copy(
                    deviceWifiConnected = connected,
                    deviceCharging = isCharging,
                    deviceBatteryPercent = (level * 100) / scale
                )
            }
        }
    }

    /**
     * Evaluates if any schedule rule is active at current system time,
     * returning the rule name and its speed limit when the rule throttles speed.
     */
    private fun evaluateActiveSchedules(rules: List<com.example.data.ScheduleRuleEntity>): Pair<String?, Int?> {
        // Uses the device's default time zone, so rules are matched against local wall-clock time.
        val calendar = java.util.Calendar.getInstance()
        val currentHour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(java.util.Calendar.MINUTE)
        // Minutes since midnight, e.g. 14:30 gives 870.
        val currentTimeInMins = currentHour * 60 + currentMinute

        // Rules are checked in list order and the first enabled match wins; later matching rules
        // are ignored.
        for (rule in rules.filter { it.enabled }) {
            val startTimeInMins = rule.startHour * 60 + rule.startMinute
            val endTimeInMins = rule.endHour * 60 + rule.endMinute

            // Same-day windows include both ends, e.g. 09:00 to 17:00 covers 540..1020 so 17:00
            // matches; equal start and end match that single minute.
            val isActive = if (startTimeInMins <= endTimeInMins) {
                currentTimeInMins in startTimeInMins..endTimeInMins
            } else {
                /* Overnight range (e.g. 22:00 - 06:00) */
                currentTimeInMins >= startTimeInMins || currentTimeInMins <= endTimeInMins
            }

            // Any matching rule yields its banner text, but a speed cap only for THROTTLE_SPEED
            // rules with a positive limit; other action types give the banner with a null cap and
            // are not applied by this check.
            if (isActive) {
                return Pair(
                    "Jadwal Aktif: ${rule.name}",
                    rule.speedLimitKb.takeIf { rule.actionType == "THROTTLE_SPEED" && it > 0 }
                )
            }
        }
        // No enabled rule matches, so neither a banner nor a cap is returned.
        return Pair(null, null)
    }

    /* ------------------------------------------------------------------------------------------------
     * Actions and UI State control triggers
     * ------------------------------------------------------------------------------------------------ */

    fun setStatusFilter(filter: String) {
        _uiState.update { it.copy(selectedStatusFilter = filter) }
    }

    fun setQueueFilter(queue: String) {
        _uiState.update { it.copy(selectedQueueFilter = queue) }
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun setSortBy(sortBy: String) {
        _uiState.update { it.copy(sortBy = sortBy) }
    }

    fun setActiveTab(tab: AriaNavTab) {
        _uiState.update { it.copy(activeTab = tab) }
    }

    /**
     * Null closes the task detail; the removal paths below reset it to null when the selected task
     * is deleted.
     */
    fun selectTaskForDetail(gid: String?) {
        _uiState.update { it.copy(selectedTaskGid = gid) }
    }

    fun toggleDarkTheme() {
        _uiState.update { it.copy(isDarkTheme = !it.isDarkTheme) }
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(statusMessage = null) }
    }

    /**
     * Replaces any current banner; the completion collector only auto-clears its own event text,
     * so a message set here stays until replaced or cleared.
     */
    fun showMessage(msg: String) {
        _uiState.update { it.copy(statusMessage = msg) }
    }

    /* ------------------------------------------------------------------------------------------------
     * Browser/HTTP probing with authentication cookies and headers
     * ------------------------------------------------------------------------------------------------ */

    suspend fun probeBrowserDownload(
        rawUrl: String,
        userAgent: String,
        cookies: String,
        referer: String
    ): com.example.engine.HttpProbeResult = withContext(Dispatchers.IO) {
        // The block takes cookies before userAgent, so the arguments are passed in a different
        // order than this function's parameters.
        probeBrowserDownloadBlock(rawUrl, cookies, userAgent, referer)
    }

    private suspend fun probeBrowserDownloadBlock(rawUrl: String, cookies: String, userAgent: String, referer: String): HttpProbeResult {
        // The same normalization as the add pipeline, so a probe checks the URL a later add would
        // store.
        val cleanUrl = SmartNetworkConnector.normalizeUrl(rawUrl)
        val effectiveUa = SmartNetworkConnector.resolveEffectiveUserAgent(userAgent)
        // Non-blank cookies are sent as a full header line with the Cookie name; blank cookies
        // pass an empty string.
        val cookieHeader = if (cookies.isNotBlank()) "Cookie: $cookies" else ""
        return downloadEngine.probeUrl(cleanUrl, effectiveUa, referer, cookieHeader)
    }

    /* ------------------------------------------------------------------------------------------------
     * Add new task pipeline with Smart Network Connector URL normalization
     * ------------------------------------------------------------------------------------------------ */

    /**
     * The new-download dialog's add: a phone download is saved in [dirPath] (blank: the default
     * folder); [onSuccess] runs once the task is stored or aria2 accepted it.
     */
    fun addNewDownload(
        url: String,
        fileName: String,
        dirPath: String,
        cookieHeader: String,
        maxThreadsOverride: Int,
        customWebHeaders: Map<String, String>,
        onSuccess: () -> Unit
    ) = addDownloadTask(
        url, fileName, "Utama", maxThreadsOverride, 0, true, cookieHeader,
        referer = customWebHeaders["Referer"].orEmpty(), customUserAgent = customWebHeaders["User-Agent"].orEmpty(),
        saveDir = dirPath, onSuccess = onSuccess
    )

    /**
     * Normalizes and validates synchronously, then does the rest in viewModelScope; a URI that
     * normalizes to blank only shows a message and onSuccess is never called.
     */
    fun addDownloadTask(
        rawUri: String,
        customTitle: String,
        queueName: String,
        splitConnections: Int,
        maxSpeedKb: Int,
        startImmediately: Boolean,
        cookies: String = "",
        referer: String = "",
        customUserAgent: String = "",
        knownContentLength: Long = 0L,
        forceLocalEngine: Boolean = false,
        targetServerProfile: RpcProfileEntity? = null,
        saveDir: String = "",
        onSuccess: () -> Unit = {}
    ) {
        val cleanUri = SmartNetworkConnector.normalizeUrl(rawUri)
        if (cleanUri.isBlank()) {
            showMessage("Masukkan URL HTTP/HTTPS/FTP terlebih dahulu")
            return
        }

        // viewModelScope runs on the main dispatcher, so onSuccess is invoked on the main thread
        // once the task is stored or accepted.
        viewModelScope.launch {
            addDownloadTaskBlock(
                targetServerProfile = targetServerProfile, startImmediately = startImmediately, splitConnections = splitConnections, uri = cleanUri, forceLocalEngine = forceLocalEngine, customTitle = customTitle, maxSpeedKb = maxSpeedKb, referer = referer, cookies = cookies, customUserAgent = customUserAgent, queueName = queueName, knownContentLength = knownContentLength,
                saveDir = saveDir, onSuccess = onSuccess
            )
        }
    }

    private suspend fun addDownloadTaskBlock(
        targetServerProfile: RpcProfileEntity?,
        startImmediately: Boolean,
        splitConnections: Int,
        uri: String,
        forceLocalEngine: Boolean,
        customTitle: String,
        maxSpeedKb: Int,
        referer: String,
        cookies: String,
        customUserAgent: String,
        queueName: String,
        knownContentLength: Long,
        saveDir: String,
        onSuccess: () -> Unit,
    ) {
        // An explicit target profile wins; with none and no active server the task goes to the
        // local engine.
        val activeServer = targetServerProfile ?: repository.getActiveServer()
        // These fallback values only appear in user messages; the local branch does not use them.
        val serverUrl = activeServer?.url ?: "http://127.0.0.1:6800/jsonrpc"
        val serverHost = activeServer?.host ?: "127.0.0.1"
        val serverPort = activeServer?.port ?: 6800
        val serverProtocol = activeServer?.protocol ?: "local_engine"
        // One past the highest queue position in the current snapshot, or 1 when the snapshot is
        // empty.
        val nextQueuePosition = (allTasks.value.maxOfOrNull { it.queuePosition } ?: 0) + 1
        val initialStatus = if (startImmediately) TaskStatus.ACTIVE else TaskStatus.WAITING
        // Clamped to 1..32, e.g. 64 becomes 32 and 0 becomes 1.
        val splits = splitConnections.coerceIn(1, 32)
        // Query and fragment are cut off before the last path segment is URL-decoded, e.g.
        // .../My%20File.zip?x=1 gives My File.zip; a decoding failure keeps the raw segment.
        val urlFileName = uri.substringBefore("?").substringBefore("#").substringAfterLast("/").let { raw ->
            try { URLDecoder.decode(raw, "UTF-8") } catch (e: Throwable) { raw }
        }

        // The remote path is used only when local is not forced and the resolved profile is a
        // remote VPS.
        val shouldUseRemote = !forceLocalEngine && activeServer != null && activeServer.isRemoteVps()

        // The extra null test lets the else branch use activeServer as non-null.
        if (!shouldUseRemote || activeServer == null) {
            val generatedGid = FormatUtils.generateAriaGid()
            // The caller's user agent wins, then the profile's, and the result is resolved before
            // it is stored and used.
            val uaToApply = SmartNetworkConnector.resolveEffectiveUserAgent(
                customUserAgent.ifBlank { activeServer?.userAgent ?: "" },
            )
            // A custom title is trimmed; without one, the URL name is used only if it contains a
            // dot, otherwise the title stays blank.
            val titleValue = customTitle.trim().ifBlank { urlFileName.takeIf { it.isNotBlank() && it.contains(".") } ?: "" }
            // A blank title becomes download_<gid>.bin, using the gid generated just above.
            val fileNameFinal = if (titleValue.isBlank()) "download_$generatedGid.bin" else titleValue

            val resolvedTotal = knownContentLength.coerceAtLeast(0L)

            // A blank saveDir falls back to the engine's public download directory.
            val localEntity = AriaRepository.createDownloadTask(
                gid = generatedGid,
                title = fileNameFinal,
                uri = uri,
                status = initialStatus,
                queueName = queueName,
                queuePosition = nextQueuePosition,
                totalBytes = resolvedTotal,
                completedBytes = 0L,
                downSpeed = 0L,
                connections = splits,
                maxSpeedKb = maxSpeedKb,
                saveDir = saveDir.ifBlank { downloadEngine.getPublicDownloadDir().absolutePath },
                explicitProtocol = TaskProtocol.HTTP_MULTI,
                cookies = cookies,
                referer = referer,
                customUserAgent = uaToApply,
            )
            // The row is stored before onSuccess and before the engine starts, so the engine and
            // UI both see it in the database.
            repository.upsertTask(localEntity)
            onSuccess()

            // Without startImmediately the task is only stored as WAITING; neither the service nor
            // the engine is started here.
            if (startImmediately) {
                AriaDownloadService.startOrSync(appContext)
                downloadEngine.launchDownload(localEntity, uaToApply)
            }
            showMessage("Unduhan ${splits}x Split dimulai di HP: $fileNameFinal")
        } else {
            // Only the trimmed custom title is sent as the file name, possibly blank; the
            // URL-derived name is used just for the local row.
            val rpcResult = rpcClient.addUriOnVps(
                activeServer = activeServer,
                uri = uri,
                customFileName = customTitle.trim(),
                splitCount = splits.coerceAtMost(32),
                maxSpeedKb = maxSpeedKb,
                startImmediately = startImmediately,
                referer = referer,
                cookies = cookies,
            )

            if (rpcResult.isSuccess) {
                val assignedGid = rpcResult.getOrThrow()
                val titleValue = customTitle.trim().ifBlank { urlFileName.takeIf { it.isNotBlank() && it.contains(".") } ?: "" }
                // Without a usable name the row is titled vps_download_<gid>; retryTask recognises
                // this prefix and sends a blank name instead.
                val finalName = if (titleValue.isBlank()) "vps_download_$assignedGid" else titleValue

                // saveDir is a fixed placeholder; the poll that follows writes the real path
                // reported by aria2.
                val remoteEntity = AriaRepository.createDownloadTask(
                    gid = assignedGid,
                    title = finalName,
                    uri = uri,
                    status = initialStatus,
                    queueName = queueName,
                    queuePosition = nextQueuePosition,
                    totalBytes = knownContentLength.coerceAtLeast(0L),
                    completedBytes = 0L,
                    downSpeed = 0L,
                    connections = splits.coerceIn(1, 32),
                    maxSpeedKb = maxSpeedKb,
                    saveDir = "/downloads",
                    explicitProtocol = TaskProtocol.ARIA2_RPC,
                    cookies = cookies,
                    referer = referer,
                    customUserAgent = customUserAgent,
                )
                repository.upsertTask(remoteEntity)
                onSuccess()
                if (startImmediately) AriaDownloadService.startOrSync(appContext)
                showMessage("Unduhan dikirim ke VPS ($serverHost:$serverPort [$serverProtocol]) · GID: $assignedGid")
                // One poll 400 ms after the add fills in the name, size and status reported by the
                // server.
                delay(400)
                pollSingleVpsTaskStatus(activeServer, remoteEntity)
            } else {
                // On failure no row is stored and onSuccess is not called.
                showMessage("Gagal mengirim ke VPS ($serverUrl): ${rpcResult.exceptionOrNull()?.message}")
            }
        }
    }

    /**
     * Hands the VPS->phone download to the VpsToPhoneDownloader, using the task URI or,
     * when that is blank, the target server's direct download URL for the file.
     */
    private fun launchVpsToPhoneDownload(
        task: DownloadTaskEntity,
        targetServer: RpcProfileEntity,
        rawFileName: String
    ) {
        // Start or sync the foreground download service.
        AriaDownloadService.startOrSync(appContext)

        // A stored URI is used as is; only a blank URI is replaced by the profile's direct
        // download URL for the file name.
        val dlUrl = if (task.uri.isNotBlank()) task.uri else targetServer.buildDirectDlUrl(rawFileName)
        // The trailing lambda builds a File Browser raw URL for the same file; this class does not
        // decide whether or when the downloader invokes it.
        vpsToPhoneDownloader.startOrResumeDownload(
            task = task,
            url = dlUrl,
            fileName = rawFileName
        ) {
            buildFileBrowserRawUrl(targetServer, rawFileName)
        }
    }

    /**
     * Obtains a login JWT for the VPS File Browser and builds a raw download URL for
     * a VPS-side file. Returns null when no FileBrowser user is set or login yields no token.
     */
    private suspend fun buildFileBrowserRawUrl(
        targetServer: RpcProfileEntity,
        rawFileName: String
    ): String? {
        // Without a File Browser user there is no login and no raw URL.
        if (targetServer.fileBrowserUser.isBlank()) return null
        // The URL detected for the UI is preferred over the one stored in the profile.
        val fbUrl = _uiState.value.fileBrowserUrl.ifBlank { targetServer.fileBrowserUrl }
        val token = rpcClient.loginFileBrowserOnVps(targetServer, fbUrl).getOrNull()
        if (token.isNullOrBlank()) return null
        // URLEncoder turns spaces into '+', which are rewritten as %20 for a path segment, e.g. my
        // file.iso becomes my%20file.iso.
        val encoded = URLEncoder.encode(rawFileName, "UTF-8").replace("+", "%20")
        // With fbUrl ending in /files/ the result is that base, trailing slash removed, followed
        // by /api/raw/my%20file.iso and the token as the auth query value.
        return "${fbUrl.trimEnd('/')}/api/raw/$encoded?auth=$token"
    }

    /**
     * Decides from the task object passed in rather than a fresh row, so the choice between pause
     * and resume follows that snapshot's status.
     */
    fun toggleTaskPauseResume(task: DownloadTaskEntity) {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            val isVpsTask = task.protocol == "ARIA2_RPC"
            val isVpsToPhone = task.protocol == "VPS_TO_PHONE"

            // ACTIVE and WAITING are paused; every other status, including ERROR and COMPLETE,
            // takes the resume branch.
            val isTaskRunning = task.status == "ACTIVE" || task.status == "WAITING"

            if (isTaskRunning) {
                // STOP / PAUSE the task
                if (isVpsToPhone) {
                    vpsToPhoneDownloader.pauseDownload(task.gid)
                    repository.upsertTask(task.copy(status = "PAUSED", downloadSpeed = 0L))
                    showMessage("Pindah ke HP dijeda: ${task.title}")
                } else if (isVpsTask && activeServer != null && activeServer.isRemoteVps()) {
                    // The pause result is a log entry and is appended to the RPC console whether
                    // it succeeded or not; the row is marked PAUSED either way.
                    val pauseLog = rpcClient.pauseOnVps(activeServer, task.gid)
                    appendRpcLog(pauseLog)
                    downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
                    repository.upsertTask(task.copy(status = "PAUSED", downloadSpeed = 0L))
                    showMessage("Tugas dijeda: ${task.title}")
                } else {
                    // Reached by local tasks and also by ARIA2_RPC tasks when the active profile
                    // is not a remote VPS; only the local job is cancelled then.
                    downloadEngine.cancelTaskJob(task.gid)
                    downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
                    repository.upsertTask(task.copy(status = "PAUSED", downloadSpeed = 0L))
                    showMessage("Tugas dijeda: ${task.title}")
                }
            } else {
                // RESTART / RESUME the task
                if (isVpsToPhone) {
                    // Get target profile
                    val targetServer = if (activeServer != null && activeServer.isRemoteVps()) {
                        activeServer
                    } else {
                        // Same fallback as the poller: the first remote VPS profile when the
                        // active one is not remote.
                        rpcProfiles.value.firstOrNull { it.isRemoteVps() }
                    }

                    // Without any remote profile the task stays as it was and only a message is
                    // shown.
                    if (targetServer == null) {
                        showMessage("Server VPS tidak ditemukan untuk melanjutkan Pindah ke HP")
                        return@launch
                    }

                    // Get VPS remote filename
                    val rawName = task.savePath.substringAfterLast("/")
                        .ifBlank { task.title.removePrefix("Pindah ke HP:").trim() }
                    // The name comes from the saved path's last segment, or from the title without
                    // its prefix, and then has its trailing .html dropped for the listed file
                    // types.
                    val vpsFileName = cleanVpsFileName(rawName)

                    // The row is marked ACTIVE before the downloader starts, so it shows as
                    // running immediately.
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
                        // The resume result is logged; the row is marked ACTIVE and the service
                        // started regardless of the RPC outcome.
                        val resumeLog = rpcClient.unpauseOnVps(targetServer, task.gid)
                        appendRpcLog(resumeLog)
                        repository.upsertTask(task.copy(status = "ACTIVE", errorMessage = null))
                        AriaDownloadService.startOrSync(appContext)

                        // Refresh the task status right after resuming
                        delay(300)
                        // The poll re-reads the row by gid, so passing the older task object does
                        // not overwrite the ACTIVE status written just above with stale fields.
                        pollSingleVpsTaskStatus(targetServer, task)
                    }
                    showMessage("Tugas dilanjutkan: ${task.title}")
                } else {
                    // Local download restart
                    val updatedTask = task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                    // The row is written before the engine launch, with speed zeroed and any error
                    // cleared.
                    repository.upsertTask(updatedTask)
                    AriaDownloadService.startOrSync(appContext)
                    // The active profile's user agent, or a resolved default when none is set, is
                    // used for the relaunch.
                    val ua = SmartNetworkConnector.resolveEffectiveUserAgent(activeServer?.userAgent ?: "")
                    downloadEngine.launchDownload(updatedTask, ua)
                    showMessage("Tugas dilanjutkan: ${task.title}")
                }
            }
        }
    }

    fun cancelTask(task: DownloadTaskEntity) {
        viewModelScope.launch {
            // The work runs in a coroutine because removal on the VPS and the database delete
            // suspend.
            cancelTaskAction(task)
        }
    }

    private suspend fun cancelTaskAction(task: DownloadTaskEntity) {
        // VPS_TO_PHONE tasks take a separate path that cancels through their downloader, deletes
        // the partial file and returns before the active profile is read.
        if (task.protocol == "VPS_TO_PHONE") {
            // The name is passed on without cleanVpsFileName, unlike the resume and retry paths.
            val rawFileName = task.savePath.substringAfterLast("/").ifBlank {
                task.title.removePrefix("Pindah ke HP:").trim()
            }
            vpsToPhoneDownloader.cancelAndDeleteFile(task.gid, rawFileName)
            // The selection is cleared before the row disappears so the detail view no longer
            // references a removed gid.
            if (_uiState.value.selectedTaskGid == task.gid) {
                _uiState.update { it.copy(selectedTaskGid = null) }
            }
            repository.deleteTask(task.gid)
            showMessage("Pindah ke HP dibatalkan & file dihapus: ${task.title}")
            return
        }
        // Looked up only for the aria2 branch; the local cancel and notification removal below run
        // for every remaining protocol.
        val activeServer = repository.getActiveServer()

        // Cancel the local download job
        downloadEngine.cancelTaskJob(task.gid)

        // Remove any ongoing progress notification
        downloadEngine.notificationHelper.cancelProgressNotification(task.gid)

        // Remote removal happens only when the task is ARIA2_RPC and the active profile is a
        // remote VPS; otherwise only the local record and job go away.
        if (task.protocol == "ARIA2_RPC" && activeServer != null) {
            if (activeServer.isRemoteVps()) {
                // Remove the download on the VPS
                val stopRes = rpcClient.removeOnVps(activeServer, task.gid)
                // Only the removal call is logged; the result cleanup that follows is not.
                appendRpcLog(stopRes)
                // Clear the finished-download record on the VPS
                rpcClient.removeDownloadResultOnVps(activeServer, task.gid)
            }
        }
        if (_uiState.value.selectedTaskGid == task.gid) {
            _uiState.update { it.copy(selectedTaskGid = null) }
        }
        // The local row is deleted even if the server calls failed.
        repository.deleteTask(task.gid)
        showMessage("Unduhan dibatalkan: ${task.title}")
    }

    // This part of the view model removes finished or failed downloads and retries
    // tasks, routing each case to the local or VPS download path.
    fun removeCompletedOrErrorTask(task: DownloadTaskEntity) {
        // All three stop paths run for every task regardless of protocol: the VPS-to-phone
        // download is paused, the local job cancelled and the notification removed.
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            vpsToPhoneDownloader.pauseDownload(task.gid)
            downloadEngine.cancelTaskJob(task.gid)
            downloadEngine.notificationHelper.cancelProgressNotification(task.gid)

            // Hapus hasil unduhan di VPS jika merupakan mode VPS RPC
            if (task.protocol == "ARIA2_RPC" && activeServer != null && activeServer.isRemoteVps()) {
                // Only the finished-download record is removed on the server, since a completed or
                // failed task has no running download there.
                val log = rpcClient.removeDownloadResultOnVps(activeServer, task.gid)
                appendRpcLog(log)
            }

            if (_uiState.value.selectedTaskGid == task.gid) {
                _uiState.update { it.copy(selectedTaskGid = null) }
            }
            // Removes the row after the selection is cleared, as in the cancel path.
            repository.deleteTask(task.gid)
            showMessage("Tugas dihapus: ${task.title}")
        }
    }

    fun retryTask(task: DownloadTaskEntity) {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            if (task.protocol == "VPS_TO_PHONE") {
                // Same target rule as elsewhere: the active profile if remote, else the first
                // remote VPS profile.
                val targetServer = if (activeServer != null && activeServer.isRemoteVps()) {
                    activeServer
                } else {
                    rpcProfiles.value.firstOrNull { it.isRemoteVps() }
                }
                if (targetServer == null) {
                    showMessage("Profil VPS tidak ditemukan untuk mengulang Pindah ke HP")
                    return@launch
                }
                
                val extracted = task.savePath.substringAfterLast("/")
                val rawFileName = extracted.ifBlank { task.title.removePrefix("Pindah ke HP:").trim() }
                // The cleaned name is used both for the direct download URL and for the message.
                val cleanFileName = cleanVpsFileName(rawFileName)

                // Perbarui status task menjadi ACTIVE dan hapus pesan error lama
                val retriedTask = task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                // The row returns to ACTIVE before the downloader restarts, with speed zeroed and
                // the old error cleared.
                repository.upsertTask(retriedTask)

                launchVpsToPhoneDownload(retriedTask, targetServer, cleanFileName)
                showMessage("Mengulang Pindah ke HP: $cleanFileName")
            } else if (task.protocol == "ARIA2_RPC" && activeServer != null && activeServer.isRemoteVps()) {
                // Hapus hasil lama di VPS dan task lokal, lalu tambahkan ulang
                rpcClient.removeDownloadResultOnVps(activeServer, task.gid)
                // The local row is deleted before the new add; if the add fails, onFailure writes
                // the old task back under its old gid with the error message and otherwise
                // unchanged fields.
                repository.deleteTask(task.gid)

                // Memulai ulang unduhan di VPS
                val uri = task.uri
                // The vps_download_ placeholder is sent as a blank name so the server chooses the
                // file name.
                val customOut = if (task.title.startsWith("vps_download_")) "" else task.title
                // Connections are clamped to 1..16 for this retry, lower than the 1..32 used when
                // adding.
                val conn = task.connections.coerceIn(1, 16)
                val speedLim = task.maxDownloadLimitKb
                // Starts immediately with the stored speed limit; referer and cookies are not
                // passed in this call.
                val addResult = rpcClient.addUriOnVps(activeServer, uri, customOut, conn, speedLim, true)

                // On success the new row carries the new gid with completed bytes reset to 0, and
                // one poll 400 ms later fills in the server's values.
                addResult.fold(
                    onSuccess = { newGid ->
                        val newTask = task.copy(
                            gid = newGid,
                            status = "ACTIVE",
                            completedBytes = 0L,
                            downloadSpeed = 0L,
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
                // Local tasks, and ARIA2_RPC tasks when no remote profile is active, are simply
                // restarted in the local engine.
                val retriedTask = task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                repository.upsertTask(retriedTask)
                
                AriaDownloadService.startOrSync(appContext)
                
                // The same user-agent resolution as the local resume path.
                val ua = SmartNetworkConnector.resolveEffectiveUserAgent(activeServer?.userAgent ?: "")
                downloadEngine.launchDownload(retriedTask, ua)
                showMessage("Mengulang unduhan: ${task.title}")
            }
        }
    }

    // Clean raw filenames from VPS metadata: known file types reported with a trailing '.html'
    // get that last extension stripped
    private fun cleanVpsFileName(raw: String): String {
        // Only the last path segment is kept, with surrounding whitespace trimmed.
        var name = raw.substringAfterLast("/").trim()
        val lower = name.lowercase()
        // Matched on the lower-cased name but cut on the original, removing only the final .html,
        // e.g. Disk.ISO.html gives Disk.ISO and a.tar.gz.html gives a.tar.gz, while page.html
        // stays unchanged.
        if (lower.endsWith(".iso.html") ||
            lower.endsWith(".bin.html") ||
            lower.endsWith(".zip.html") ||
            lower.endsWith(".rar.html") ||
            lower.endsWith(".7z.html") ||
            lower.endsWith(".apk.html") ||
            lower.endsWith(".tar.gz.html") ||
            lower.endsWith(".img.html")
        ) {
            name = name.substringBeforeLast(".")
        }
        return name
    }

    fun transferVpsFileToPhone(task: DownloadTaskEntity) {
        viewModelScope.launch {
            // Resolve target VPS Server profile
            val activeProfile = repository.getActiveServer()
            // The active profile is used if remote, otherwise the first remote VPS profile; with
            // neither the action stops with a message.
            val targetVps = if (activeProfile != null && activeProfile.isRemoteVps()) {
                activeProfile
            } else {
                rpcProfiles.value.firstOrNull { it.isRemoteVps() }
            }

            if (targetVps == null) {
                showMessage("Tidak ada profil server VPS untuk mengambil file")
                return@launch
            }

            // Query VPS task status to resolve correct actual file path (e.g., /root/Downloads/file.iso)
            val vpsStatus = if (task.protocol == "ARIA2_RPC") {
                // Only ARIA2_RPC tasks ask the server for their real path; a failed call leaves
                // vpsStatus null.
                rpcClient.tellStatusOnVps(targetVps, task.gid).getOrNull()
            } else null

            // Path preference is the server's file path, then the stored save path, then the
            // title.
            val nativePath = vpsStatus?.filePath?.takeIf { it.isNotBlank() }
                ?: task.savePath.takeIf { it.isNotBlank() }
                ?: task.title

            // Clean filename from any .html artifacts to ensure exact file download
            val rawFileName = nativePath.split("/").lastOrNull()?.takeIf { it.isNotBlank() } ?: task.title
            // The cleaned name is the key for the direct URL, the new title, the duplicate check
            // and the local save path.
            val exactFileName = cleanVpsFileName(rawFileName)

            // Build direct file download URL on the VPS
            val directDlUrl = targetVps.buildDirectDlUrl(exactFileName)
            // Uses the same title prefix that the resume, retry and cancel paths strip off again.
            val vpsDownloadTitle = "Pindah ke HP: $exactFileName"

            // Find existing task if any to prevent duplicates
            val existingTask = allTasks.value.find {
                // An existing VPS_TO_PHONE row whose saved file name matches, ignoring case, is
                // reused instead of adding a second row.
                it.protocol == "VPS_TO_PHONE" &&
                it.savePath.substringAfterLast("/").equals(exactFileName, ignoreCase = true)
            }

            // File size metadata fetched from VPS RPC
            val exactTotalBytes = vpsStatus?.totalLength?.takeIf { it > 0L } ?: task.totalBytes

            // A new row gets 16 connections, no speed limit and a save path of the public download
            // directory plus the file name, which later resume paths read back.
            val vpsDownloadTask = if (existingTask == null) {
                AriaRepository.createDownloadTask(
                    FormatUtils.generateAriaGid(),
                    vpsDownloadTitle,
                    directDlUrl,
                    TaskStatus.ACTIVE,
                    "Utama",
                    (allTasks.value.maxOfOrNull { it.queuePosition } ?: 0) + 1,
                    exactTotalBytes,
                    0L,
                    0L,
                    16,
                    0,
                    downloadEngine.getPublicDownloadDir().absolutePath,
                    TaskProtocol.VPS_TO_PHONE
                ).copy(savePath = "${downloadEngine.getPublicDownloadDir().absolutePath}/$exactFileName")
            } else {
                // A reused row keeps its gid, completed bytes and save path; the total is replaced
                // only by a positive size from the server.
                existingTask.copy(
                    title = vpsDownloadTitle,
                    uri = directDlUrl,
                    status = "ACTIVE",
                    totalBytes = if (exactTotalBytes > 0) exactTotalBytes else existingTask.totalBytes,
                    connections = 16,
                    errorMessage = null
                )
            }

            // The row is stored before the downloader starts so progress updates have a row to
            // land on.
            repository.upsertTask(vpsDownloadTask)

            // Start the local background downloader
            launchVpsToPhoneDownload(vpsDownloadTask, targetVps, exactFileName)
            showMessage("Pindah ke HP (16x Split) dimulai di Dasbor: $exactFileName")
        }
    }

    // PREMIUM BROWSER & FILE BROWSER OPS
    // ──────────────────────────────────

    fun openVpsFileBrowser(task: DownloadTaskEntity? = null) {
        // The target is the active profile if it is a remote VPS, otherwise the first remote VPS
        // profile.
        viewModelScope.launch {
            // Prefer the active remote VPS server profile, else the first remote VPS profile
            val activeProfile = repository.getActiveServer()
            val targetVps = if (activeProfile != null && activeProfile.isRemoteVps()) {
                activeProfile
            } else {
                rpcProfiles.value.firstOrNull { it.isRemoteVps() }
            }

            if (targetVps == null) {
                showMessage("Pilih atau tambahkan server VPS terlebih dahulu")
                return@launch
            }

            // Ensure File Browser is detected
            if (!_uiState.value.hasFileBrowser) {
                // Detection runs only when no browser is known yet; the second check below stops
                // with a message if it still reports none.
                refreshActiveServerFileBrowser(targetVps)
            }
            if (!_uiState.value.hasFileBrowser) {
                showMessage("File Browser (/files/) tidak terdeteksi di server ini. Gunakan FTP/SCP.")
                return@launch
            }

            // Generate default File Browser URL
            val protoLower = targetVps.protocol.trim().lowercase()
            val scheme = if (protoLower == "https" || protoLower == "wss") "https" else "http"
            val baseUrl = "$scheme://${targetVps.host.trim()}/files/"

            // Login automatically using stored credentials to bypass File Browser login screen
            val cookie = if (targetVps.fileBrowserUser.isNotBlank()) {
                // A failed login or a profile without a File Browser user yields an empty token.
                rpcClient.loginFileBrowserOnVps(targetVps, baseUrl).getOrNull() ?: ""
            } else ""

            // Set overlay parameters and open the file browser
            _uiState.update {
                // Opening the overlay marks the browser as present and replaces fileBrowserUrl
                // with this host-based URL.
                it.copy(
                    hasFileBrowser = true,
                    activeWebViewUrl = baseUrl,
                    fileBrowserUrl = baseUrl,
                    activeWebViewJwt = cookie,
                    showFileBrowserWebView = true
                )
            }
        }
    }

    fun closeVpsFileBrowser() {
        _uiState.update { it.copy(showFileBrowserWebView = false) }
    }

    fun openExternalBrowserUrl(url: String) {
        // A blank URL is ignored without a message.
        if (url.isBlank()) return
        // Any failure to start the activity, such as no app handling the URL, is caught and
        // reported as a message.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
        }.onFailure {
            showMessage("Tidak dapat membuka browser eksternal untuk $url")
        }
    }

    fun copyToClipboard(task: DownloadTaskEntity, url: String) {
        // The task title becomes the clip label and the URL the clip text.
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(task.title, url))
    }

    fun copyFilePath(task: DownloadTaskEntity) {
        // Copies the stored save path, which for aria2 tasks is the path reported by the server.
        copyToClipboard(task, task.savePath)
    }

    // Shares the saved file's path as text; appContext is not an Activity, hence the new task.
    fun shareFile(task: DownloadTaskEntity) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, task.savePath)
        appContext.startActivity(Intent.createChooser(send, task.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun enqueueWebViewDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        viewModelScope.launch {
            val activeRpc = repository.getActiveServer()
            val targetDestRpc = if (activeRpc != null && activeRpc.isRemoteVps) {
                activeRpc
            } else {
                rpcProfiles.value.find { it.isRemoteVps }
            }
            
            // Android guesses the name from the URL, Content-Disposition and MIME type; a blank
            // guess becomes vps_file_ plus the current time in milliseconds.
            val initialFileName = URLUtil.guessFileName(url, contentDisposition, mimeType).let {
                if (it.isBlank()) "vps_file_" + System.currentTimeMillis() else it
            }
            val cleanFileName = cleanVpsFileName(initialFileName)
            
            // Without any remote profile the link is added as an ordinary local download with 32
            // splits in queue Utama, started at once, and the overlay closes.
            if (targetDestRpc == null) {
                addDownloadTask(
                    rawUri = url,
                    customTitle = cleanFileName,
                    queueName = "Utama",
                    splitConnections = 32,
                    maxSpeedKb = 0,
                    startImmediately = true
                )
                closeVpsFileBrowser()
                return@launch
            }
            
            // Keep the URL as-is when it already points at the raw file endpoint
            val targetAbsoluteUrl = if (url.contains("/api/raw/")) {
                url
            } else {
                targetDestRpc.buildDirectDlUrl(cleanFileName)
            }
            
            val prevTasks = allTasks.value
            val maxQueue = prevTasks.maxOfOrNull { it.queuePosition } ?: 0
            
            // The size is unknown at this point and stored as 0; the save path is set to the
            // public download directory plus the cleaned name.
            val newTask = AriaRepository.createDownloadTask(
                gid = FormatUtils.generateAriaGid(),
                title = "Pindah ke HP: $cleanFileName",
                uri = targetAbsoluteUrl,
                status = TaskStatus.ACTIVE,
                queueName = "Utama",
                queuePosition = maxQueue + 1,
                totalBytes = 0L,
                completedBytes = 0L,
                downSpeed = 0L,
                connections = 16, // Default split acceleration
                maxSpeedKb = 0,
                saveDir = downloadEngine.getPublicDownloadDir().absolutePath,
                explicitProtocol = TaskProtocol.VPS_TO_PHONE
            ).copy(
                savePath = downloadEngine.getPublicDownloadDir().absolutePath + "/" + cleanFileName
            )
            
            repository.upsertTask(newTask)
            // The overlay closes after the row is stored and before the downloader is started.
            closeVpsFileBrowser()
            
            launchVpsToPhoneDownload(newTask, targetDestRpc, cleanFileName)
            showMessage("Pindah ke HP (16x Split) dimulai di Dasbor: $cleanFileName")
        }
    }

    fun pauseAllTasks() {
        viewModelScope.launch {
            val activeRpc = repository.getActiveServer()
            // Only ACTIVE and WAITING tasks change; each is stopped by the path matching its
            // protocol and then marked PAUSED with speed 0.
            val tasks = allTasks.value.map { task ->
                if (task.status == "ACTIVE" || task.status == "WAITING") {
                    if (task.protocol == "VPS_TO_PHONE") {
                        vpsToPhoneDownloader.pauseDownload(task.gid)
                    } else if (task.protocol == "ARIA2_RPC" && activeRpc != null && activeRpc.isRemoteVps) {
                        // The pause result is not logged here; aria2 tasks use only the active
                        // profile, and with no remote profile active they fall to the local
                        // cancel.
                        rpcClient.pauseOnVps(activeRpc, task.gid)
                    } else {
                        downloadEngine.cancelTaskJob(task.gid)
                    }
                    downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
                    task.copy(status = "PAUSED", downloadSpeed = 0L)
                } else {
                    task
                }
            }
            // Writes the whole snapshot back, unchanged tasks included.
            repository.upsertTasks(tasks)
            // A global pause is also sent to the active server, which adds an entry to the RPC
            // console.
            runRpcConsoleCommand("aria2.pauseAll")
            showMessage("Semua unduhan aktif dijeda")
        }
    }

    fun resumeAllTasks() {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            // Five concurrent slots are assumed when no profile is active.
            val maxConcurrent = activeServer?.maxConcurrentDownloads ?: 5
            // Counts tasks already ACTIVE before the loop, e.g. a limit of 5 with 3 active leaves
            // 2 slots, so of four paused local tasks the two oldest by createdAt become ACTIVE and
            // two become WAITING.
            var activeAssigned = allTasks.value.count { it.status == "ACTIVE" }

            // Remote aria2 tasks are resumed on the VPS; local ones fill free slots
            // up to the server's concurrency limit and the rest stay queued.
            val updated = allTasks.value.sortedBy { it.createdAt }.map { task ->
                if (task.status == "PAUSED" || task.status == "WAITING" || task.status == "ERROR") {
                    // VPS_TO_PHONE and remote aria2 tasks do not take local slots; ERROR tasks are
                    // resumed along with PAUSED and WAITING ones.
                    if (task.protocol == "VPS_TO_PHONE") {
                        val targetServer = if (activeServer != null && activeServer.isRemoteVps) {
                            activeServer
                        } else {
                            rpcProfiles.value.firstOrNull { it.isRemoteVps }
                        }
                        val resumed = task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                        // Without a remote profile the task is still marked ACTIVE but no download
                        // is launched for it.
                        if (targetServer != null) {
                            val rawFileName = resumed.savePath.substringAfterLast("/")
                                .ifBlank { resumed.title.removePrefix("Pindah ke HP:").trim() }
                            launchVpsToPhoneDownload(resumed, targetServer, cleanVpsFileName(rawFileName))
                        }
                        resumed
                    } else if (task.protocol == "ARIA2_RPC" && activeServer != null && activeServer.isRemoteVps) {
                        // The unpause result is not logged here.
                        rpcClient.unpauseOnVps(activeServer, task.gid)
                        task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                    } else if (activeAssigned < maxConcurrent) {
                        activeAssigned++
                        task.copy(status = "ACTIVE", downloadSpeed = 0L, errorMessage = null)
                    } else {
                        // Tasks beyond the limit stay queued as WAITING with speed 0.
                        task.copy(status = "WAITING", downloadSpeed = 0L)
                    }
                } else {
                    task
                }
            }

            repository.upsertTasks(updated)
            AriaDownloadService.startOrSync(appContext)
            // A global unpause is sent to the active server as well.
            runRpcConsoleCommand("aria2.unpauseAll")
            showMessage("Antrean dilanjutkan")
        }
    }

    fun purgeCompletedTasks() {
        viewModelScope.launch {
            // Local completed rows are deleted first, then the server's finished results are
            // purged through the console.
            repository.deleteCompletedTasks()
            runRpcConsoleCommand("aria2.purgeDownloadResult")
            showMessage("Riwayat tugas selesai dibersihkan")
        }
    }

    fun clearAllTasks() {
        viewModelScope.launch {
            val activeServer = repository.getActiveServer()
            // Reads the database directly, so rows are found even when allTasks has no collector.
            val current = repository.getAllTasksOnce()
            // Each task is stopped by the path matching its protocol before the table is emptied.
            for (task in current) {
                when (task.protocol) {
                    "VPS_TO_PHONE" -> vpsToPhoneDownloader.pauseDownload(task.gid)
                    "ARIA2_RPC" -> if (activeServer != null && activeServer.isRemoteVps) {
                        // A failed removal on the VPS must not stop local cleanup.
                        runCatching { rpcClient.removeOnVps(activeServer, task.gid) }
                    }
                    else -> downloadEngine.cancelTaskJob(task.gid)
                }
                downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
            }
            // Deletes every row once all tasks have been stopped.
            repository.deleteAllTasks()

            // Resets the speed history to 28 zeros, the speed, the selection and the RPC console
            // log.
            _uiState.update {
                it.copy(
                    downloadSpeedHistory = List(28) { 0L },
                    totalDownloadSpeed = 0L,
                    selectedTaskGid = null,
                    rpcLogs = emptyList()
                )
            }
            showMessage("Semua tugas dibersihkan (0 Aktif \u00b7 0 Antrean \u00b7 0 Selesai)")
        }
    }

    fun resumePendingSessionTasks() {
        // The prompt is cleared first, then resumeAllTasks resumes every paused, waiting or failed
        // task, not only those listed in the prompt.
        _uiState.update { it.copy(pendingSessionPausedTasks = emptyList()) }
        resumeAllTasks()
    }

    fun deletePendingSessionTasks() {
        viewModelScope.launch {
            // The list is copied before being cleared, so the loop still deletes the listed tasks.
            val tasks = _uiState.value.pendingSessionPausedTasks
            _uiState.update { it.copy(pendingSessionPausedTasks = emptyList()) }
            for (task in tasks) {
                // Only the local job, notification and row are removed; nothing is sent to a VPS
                // for these tasks.
                downloadEngine.cancelTaskJob(task.gid)
                downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
                repository.deleteTask(task.gid)
            }
            showMessage("Unduhan terjeda sebelumnya dihapus")
        }
    }

    fun dismissPendingSessionTasksPrompt() {
        _uiState.update { it.copy(pendingSessionPausedTasks = emptyList()) }
    }

    fun deleteTask(gid: String) {
        viewModelScope.launch {
            val task = repository.getTaskByGid(gid)
            if (task != null) {
                // Finished or failed tasks go to the removal path and anything else to the cancel
                // path; both launch their own coroutines.
                if (task.status == "COMPLETE" || task.status == "ERROR") {
                    removeCompletedOrErrorTask(task)
                } else {
                    cancelTask(task)
                }
            } else {
                // Task is not in the database: stop any engine job and remove it anyway
                downloadEngine.cancelTaskJob(gid)
                // A gid without a row still has its engine job cancelled, its selection cleared
                // and a delete issued.
                if (_uiState.value.selectedTaskGid == gid) {
                    _uiState.update { it.copy(selectedTaskGid = null) }
                }
                repository.deleteTask(gid)
                showMessage("Tugas dihapus dari antrean")
            }
        }
    }

    fun moveTaskQueuePosition(gid: String, direction: String) { // UP, DOWN, TOP, BOTTOM
        viewModelScope.launch {
            // Works on the snapshot ordered by queue position; an unknown gid returns without
            // changes.
            val currentTasks = allTasks.value.sortedBy { it.queuePosition }.toMutableList()
            val index = currentTasks.indexOfFirst { it.gid == gid }
            if (index == -1) return@launch

            val task = currentTasks.removeAt(index)
            // The task is removed before the target is computed, e.g. with 4 tasks, DOWN on the
            // last one gives index 3, which is clamped to the remaining size 3 and keeps it last;
            // TOP gives 0.
            val newIndex = when (direction) {
                "UP" -> (index - 1).coerceAtLeast(0)
                "DOWN" -> (index + 1).coerceAtMost(currentTasks.size)
                "TOP" -> 0
                "BOTTOM" -> currentTasks.size
                else -> index
            }
            currentTasks.add(newIndex, task)

            // Reindex
            val reindexed = currentTasks.mapIndexed { i, t -> t.copy(queuePosition = i + 1) }
            // Positions are renumbered from 1 in the new order, so gaps and duplicates in the old
            // numbering disappear.
            repository.upsertTasks(reindexed)

            // Mirror the new position on the RPC side
            runRpcConsoleCommand("aria2.changePosition", listOf(gid, newIndex, "POS_SET"))

            // The banner shows the 1-based position.
            showMessage("Urutan antrean dipindahkan ke #${newIndex + 1}")
        }
    }

    fun updateTaskConfiguration(gid: String, maxSpeedKb: Int, queueName: String, connections: Int) {
        viewModelScope.launch {
            val task = repository.getTaskByGid(gid) ?: return@launch
            // Connections are clamped to 1..32 before both the row update and the server call.
            val safeConnections = connections.coerceIn(1, 32)
            val updated = task.copy(queueName = queueName, connections = safeConnections, maxDownloadLimitKb = maxSpeedKb)
            repository.upsertTask(updated)

            // Apply the new options on the RPC side
            val strSpeed = "${maxSpeedKb}K"
            // The speed limit is sent with a K suffix, e.g. 512 becomes 512K and 0 becomes 0K, and
            // the call goes to the active server for any gid, local tasks included.
            runRpcConsoleCommand("aria2.changeOption", listOf(gid, mapOf("max-download-limit" to strSpeed, "split" to safeConnections.toString())))
            showMessage("Opsi tugas diperbarui")
        }
    }

    fun verifyChecksumNow(task: DownloadTaskEntity) {
        viewModelScope.launch {
            verifyChecksum(task)
        }
    }

    private suspend fun verifyChecksum(task: DownloadTaskEntity) {
        // aria2 tasks only point the user at the transfer to the phone; every other protocol is
        // hashed locally by the engine.
        if (task.protocol == "ARIA2_RPC") {
            showMessage("File berada di VPS (${task.savePath}). Gunakan 'Pindah ke HP' untuk verifikasi lokal.")
            return
        }
        val computed = downloadEngine.verifyTaskChecksum(task)
        // A blank result is treated as the file not being on disk yet, and the row is not changed.
        if (computed.isBlank()) {
            showMessage("File belum tersedia di disk untuk dihitung SHA-256")
            return
        }
        repository.upsertTask(
            task.copy(
                checksumValue = computed,
                checksumType = "SHA-256 (Terverifikasi)",
            ),
        )
        // The banner shows the first 16 hex characters of the digest.
        showMessage("SHA-256 Terverifikasi: ${computed.take(16)}…")
    }

    suspend fun computeLocalFileSha256(file: File): String = withContext(Dispatchers.IO) {
        computeLocalFileSha256Step(file)
    }

    private suspend fun computeLocalFileSha256Step(file: File): String = withContext(Dispatchers.IO) {
        // A missing path or a directory gives an empty string, as does any read failure below.
        if (!file.exists() || !file.isFile) return@withContext ""
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The stream is buffered at 64 KiB and read in 64 KiB blocks, so large files are
            // hashed without loading them whole.
            file.inputStream().buffered(64 * 1024).use { stream ->
                val buffer = ByteArray(64 * 1024)
                var read = stream.read(buffer)
                while (read != -1) {
                    digest.update(buffer, 0, read)
                    read = stream.read(buffer)
                }
            }
            val hashBytes = digest.digest()
            // Each byte is formatted as two lower-case hex digits, giving a 64-character digest.
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Throwable) {
            ""
        }
    }

    fun deleteLocalDownloadedFile(file: File, associatedGid: String? = null) {
        // Runs on Dispatchers.IO because the step deletes a file.
        viewModelScope.launch(Dispatchers.IO) {
            deleteLocalDownloadedFileStep(file, associatedGid)
        }
    }

    /** Deletes an already-downloaded local file and removes its task record, if any. */
    private suspend fun deleteLocalDownloadedFileStep(
        file: File,
        associatedGid: String?
    ) {
        // The name is taken before deletion; a failed or skipped delete is ignored and the message
        // is shown anyway.
        val fileName = file.name
        runCatching {
            if (file.exists()) file.delete()
        }
        if (!associatedGid.isNullOrBlank()) {
            // The task row is removed only when a non-blank gid is given.
            repository.deleteTask(associatedGid)
        }
        showMessage("File dihapus dari penyimpanan HP: $fileName")
    }

    fun saveScheduleRule(rule: ScheduleRuleEntity) {
        viewModelScope.launch {
            repository.upsertScheduleRule(rule)
            showMessage("Jadwal '${rule.name}' disimpan")
        }
    }

    fun toggleScheduleRule(rule: ScheduleRuleEntity) {
        viewModelScope.launch {
            // Stores the flipped flag; the ticker picks up the change once the rules flow emits
            // it.
            repository.upsertScheduleRule(rule.copy(enabled = !rule.enabled))
        }
    }

    fun deleteScheduleRule(id: Int) {
        viewModelScope.launch {
            repository.deleteScheduleRule(id)
            showMessage("Aturan jadwal dihapus")
        }
    }

    fun triggerScheduleRuleNow(rule: ScheduleRuleEntity) {
        viewModelScope.launch {
            val currentTasks = allTasks.value
            val updated = currentTasks.map { task ->
                if (rule.targetQueue == "Semua Antrean" || task.queueName == rule.targetQueue) {
                    when (rule.actionType) {
                        "PAUSE_ALL" -> {
                            if (task.status == "ACTIVE") {
                                // PAUSE_ALL cancels only the local engine job, whatever the task's
                                // protocol.
                                downloadEngine.cancelTaskJob(task.gid)
                                task.copy(status = "PAUSED", downloadSpeed = 0L)
                            } else task
                        }
                        "START_QUEUE" -> {
                            if (task.status == "WAITING" || task.status == "PAUSED") {
                                // START_QUEUE only changes the stored status; no download is
                                // launched here.
                                task.copy(status = "ACTIVE")
                            } else task
                        }
                        "THROTTLE_SPEED" -> {
                            // THROTTLE_SPEED writes the limit to each task's row and sends nothing
                            // to a server.
                            task.copy(maxDownloadLimitKb = rule.speedLimitKb)
                        }
                        else -> task
                    }
                } else task
            }
            repository.upsertTasks(updated)
            showMessage("Jadwal '${rule.name}' diterapkan")
        }
    }

    // --- RPC & Browser Features ---

    fun saveRpcProfile(profile: RpcProfileEntity) {
        viewModelScope.launch {
            // The upsert result is the new row id; it is used only for a new profile, whose id is
            // 0.
            val newId = repository.upsertRpcProfile(profile).toInt()
            val targetId = if (profile.id != 0) profile.id else newId
            repository.setActiveRpcProfile(targetId)

            // Give the profile switch a moment, then refresh the file browser for the active server
            kotlinx.coroutines.delay(150)
            // The active profile is re-read after the short delay, then the file browser state is
            // refreshed for it.
            val active = repository.getActiveServer()
            refreshActiveServerFileBrowser(active)

            // Query the aria2 version of the active server
            runRpcConsoleCommand("aria2.getVersion")
            
            // The suffix reads hasFileBrowser after the refresh, so it reflects the new server.
            val suffix = if (active?.isRemoteVps() == true) {
                if (_uiState.value.hasFileBrowser) " (SC GTN · File Browser Aktif)" else " (Aria2 Standar · Tanpa File Browser)"
            } else ""
            showMessage("Server RPC '${profile.name}' disimpan & diaktifkan$suffix")
        }
    }

    fun activateRpcProfile(id: Int) {
        viewModelScope.launch {
            repository.setActiveRpcProfile(id)

            // Same short delay as when saving, before re-reading the active profile.
            kotlinx.coroutines.delay(150)
            val active = repository.getActiveServer()
            refreshActiveServerFileBrowser(active)

            // Query the aria2 version of the active server
            runRpcConsoleCommand("aria2.getVersion")
            // The confirmation is shown only when an active profile could be read back.
            if (active != null) {
                val suffix = if (active.isRemoteVps()) {
                    if (_uiState.value.hasFileBrowser) " · SC GTN (File Browser Aktif)" else " · Aria2 Standar"
                } else ""
                showMessage("Engine aktif: ${active.name} (${active.endpointUrl})$suffix")
            }
        }
    }

    fun deleteRpcProfile(id: Int) {
        viewModelScope.launch {
            repository.deleteRpcProfile(id)
            // The deleted id is filtered out of the current snapshot, since the flow may not have
            // emitted the deletion yet.
            val remaining = rpcProfiles.value.filter { it.id != id }
            // Make the first remaining profile active if none of them is
            if (remaining.none { it.isActive } && remaining.isNotEmpty()) {
                // Runs only when profiles remain and none is active; deleting the last profile
                // leaves none active.
                repository.setActiveRpcProfile(remaining.first().id)
            }
            delay(100)
            refreshActiveServerFileBrowser()
            showMessage("Profil RPC dihapus")
        }
    }

    fun updateActiveProfileEngineOptions(maxConcurrent: Int, maxConnPerServer: Int, splitCount: Int, globalDownLimitKb: Int) {
        viewModelScope.launch {
            val active = repository.getActiveServer() ?: return@launch
            // Stored values are clamped, e.g. 24 connections per server is stored as 24 while 16
            // is sent below.
            val updated = active.copy(
                maxConcurrentDownloads = maxConcurrent.coerceIn(1, 16),
                maxConnectionsPerServer = maxConnPerServer.coerceIn(1, 32),
                splitCount = splitCount.coerceIn(1, 32),
                globalDownloadLimitKb = globalDownLimitKb.coerceAtLeast(0)
            )
            repository.upsertRpcProfile(updated)
            // Sends the clamped values, connections per server at most 16 (aria2's ceiling). The limit gets a K
            // suffix, so 512 becomes "512K".
            runRpcConsoleCommand("aria2.changeGlobalOption", listOf(
                mapOf(
                    "max-concurrent-downloads" to updated.maxConcurrentDownloads.toString(),
                    "max-connection-per-server" to updated.maxConnectionsPerServer.coerceAtMost(16).toString(),
                    "split" to updated.splitCount.toString(),
                    "max-overall-download-limit" to "${updated.globalDownloadLimitKb}K"
                )
            ))
            showMessage("Konfigurasi global Aria2 diterapkan")
        }
    }

    /** The console's lines, newest first: time, method, endpoint, outcome and latency; no request or response JSON. */
    val logs: StateFlow<List<String>> = _uiState.map { state -> state.rpcLogs.map(::rpcLogLine) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private fun rpcLogLine(entry: RpcLogEntry): String {
        // A failure shows the response's error message when error is an object, otherwise error's
        // text form, which is null when the key is missing; unparseable JSON shows the raw
        // response.
        val outcome = if (entry.isSuccess) "sukses" else "gagal: " + runCatching {
            JSONObject(entry.responseJson).opt("error").let { (it as? JSONObject)?.optString("message") ?: it.toString() }
        }.getOrDefault(entry.responseJson)
        return "${entry.timestamp} ${entry.method} @ ${entry.endpoint} · $outcome (${entry.latencyMs} ms)"
    }

    private fun appendRpcLog(logEntry: RpcLogEntry) {
        // Newest entry first, keeping at most 30
        _uiState.update { old ->
            val updatedList = (listOf(logEntry) + old.rpcLogs).take(30)
            old.copy(rpcLogs = updatedList)
        }
    }

    fun runRpcConsoleCommand(method: String, extraParams: List<Any> = emptyList()) {
        viewModelScope.launch {
            // Without an active profile nothing is sent and no log entry is added.
            val profile = repository.getActiveServer() ?: return@launch
            // The task snapshot is passed along with the method and parameters; the returned entry
            // is logged whatever its outcome.
            val logEntry = rpcClient.executeRpcMethod(profile, method, extraParams, allTasks.value)
            appendRpcLog(logEntry)
        }
    }

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each create call opens the database through AppDatabase.getInstance and builds a new
            // repository around its DAO.
            val db = AppDatabase.getInstance(context)
            val dao = db.ariaDao()
            val repository = AriaRepository(dao)
            // The application context is passed so the view model holds no reference to the
            // caller's Activity.
            return AriaStudioViewModel(context.applicationContext, repository) as T
        }
    }
}
