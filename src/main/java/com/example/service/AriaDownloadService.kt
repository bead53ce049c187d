/*
 * Keeps download work alive in the background as a foreground service that holds a partial wake
 * lock. It polls the task repository once per second and refreshes a single foreground
 * notification with combined progress and speed. Callers start it through startOrSync, which sets
 * up the shared runtime first. Pause, cancel and pause-all intents go to handlers that stop the
 * task on its protocol's backend, drop its progress notification, and then update or delete the
 * stored row. All work runs in one IO scope that onDestroy cancels, and the loop stops the service
 * after six idle polls.
 */
package com.example.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import com.example.engine.AriaNotificationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AriaDownloadService : Service() {
    companion object {
        /**
         * Every startForeground call uses this one ID, so each refresh replaces the same
         * notification instead of posting a new one.
         */
        const val FOREGROUND_NOTIFICATION_ID = 9001
        const val ACTION_START_OR_SYNC = "com.example.service.ACTION_START_OR_SYNC"
        const val ACTION_PAUSE_ALL = "com.example.service.ACTION_PAUSE_ALL"
        const val ACTION_CANCEL_TASK = "com.example.service.ACTION_CANCEL_TASK"
        const val ACTION_PAUSE_TASK = "com.example.service.ACTION_PAUSE_TASK"
        const val ACTION_STOP_FOREGROUND_IF_IDLE = "com.example.service.ACTION_STOP_IF_IDLE"
        /**
         * The pause and cancel actions read the task gid from this extra, and a missing or blank
         * value makes the intent do nothing.
         */
        const val EXTRA_GID = "extra_gid"

        /**
         * Initializes the runtime before the service starts, so onCreate and the loop find the
         * repository and engine ready. Any exception from starting the service is logged at debug
         * level and swallowed, so callers never see it.
         */
        fun startOrSync(context: Context) {
            runCatching {
                val appContext = context.applicationContext
                AriaBackgroundRuntime.ensureInitialized(appContext)
                val startIntent = Intent(appContext, AriaDownloadService::class.java).apply {
                    action = ACTION_START_OR_SYNC
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(startIntent)
                } else {
                    appContext.startService(startIntent)
                }
            }.onFailure { e ->
                Log.d("AriaEngine", "startOrSync service note: ${e.message}")
            }
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its other children.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Lets only one monitor loop run at a time. The loop clears it when it stops itself, so a
     * later start command can launch a fresh loop.
     */
    private var monitorLoopStarted = false
    private lateinit var notificationHelper: AriaNotificationHelper

    override fun onCreate() {
        super.onCreate()
        AriaBackgroundRuntime.ensureInitialized(applicationContext)
        notificationHelper = AriaNotificationHelper(applicationContext)
        // Goes foreground right away with a placeholder notification, because the first poll is at
        // least one second away.
        acquirePartialWakeLock()
        startForegroundSafe(
            activeCount = 1,
            completedBytes = 0L,
            totalBytes = 0L,
            speedBps = 0L,
            primaryGid = "",
            primaryTitle = "Menyiapkan mesin unduhan latar belakang…"
        )
        startBackgroundMonitorLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AriaBackgroundRuntime.ensureInitialized(applicationContext)
        // Any other action, including the null intent from a sticky restart, falls to the else
        // branch and makes sure the monitor loop is running.
        when (intent?.action) {
            ACTION_PAUSE_TASK -> {
                val gid = intent.getStringExtra(EXTRA_GID).orEmpty()
                if (gid.isNotBlank()) handlePauseSingleTask(gid)
            }
            ACTION_CANCEL_TASK -> {
                val gid = intent.getStringExtra(EXTRA_GID).orEmpty()
                if (gid.isNotBlank()) handleCancelSingleTask(gid)
            }
            ACTION_PAUSE_ALL -> handlePauseAllTasks()
            else -> startBackgroundMonitorLoop()
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /**
     * Used for both the first start and every tick, and calling it again with the same ID updates
     * the shown notification. On Q and later the service is declared as the dataSync type.
     * Failures are only logged.
     */
    private fun startForegroundSafe(
        activeCount: Int,
        completedBytes: Long,
        totalBytes: Long,
        speedBps: Long,
        primaryGid: String,
        primaryTitle: String
    ) {
        runCatching {
            val notification = notificationHelper.buildForegroundServiceNotification(
                activeCount = activeCount,
                completedBytes = completedBytes,
                totalBytes = totalBytes,
                speedBps = speedBps,
                primaryGid = primaryGid,
                primaryTitle = primaryTitle
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    FOREGROUND_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification)
            }
        }.onFailure { e ->
            Log.d("AriaEngine", "startForegroundSafe warning: ${e.message}")
        }
    }

    private fun startBackgroundMonitorLoop() {
        if (monitorLoopStarted) return
        monitorLoopStarted = true
        serviceScope.launch {
            var idleCycles = 0
            while (isActive) {
                // Waits before polling, so the first poll runs one second after launch.
                delay(1000L)

                val repository = AriaBackgroundRuntime.repository
                val downloadEngine = AriaBackgroundRuntime.downloadEngine

                // A repository failure counts as an empty list, which makes it an idle tick.
                val allTasks = runCatching { repository.getAllTasksOnce() }.getOrDefault(emptyList())
                val server = runCatching { repository.getActiveServer() }.getOrNull()
                val activeTasks = allTasks.filter { it.status == "ACTIVE" || it.status == "WAITING" }

                if (activeTasks.isNotEmpty()) {
                    idleCycles = 0
                    // Returns at once if the lock is already held. Otherwise it takes a new lock,
                    // for example after the six-hour timeout has passed.
                    acquirePartialWakeLock()

                    // Coordinate the local queue and measure the local download speed
                    val localSpeed = downloadEngine.coordinateQueueAndMeasureSpeed(allTasks, server, null)
                    // Remote tasks report their own speed in the row, and it is added to the
                    // locally measured speed. For example, local 500000 plus rows of 200000 and
                    // 300000 gives 1000000 B/s, and negative values count as 0.
                    val remoteSpeed = allTasks
                        .filter { it.status == "ACTIVE" && (it.protocol == "ARIA2_RPC" || it.protocol == "VPS_TO_PHONE") }
                        .sumOf { it.downloadSpeed.coerceAtLeast(0L) }
                    val totalSpeed = (localSpeed + remoteSpeed).coerceAtLeast(0L)

                    // Sums over both ACTIVE and WAITING tasks, with unknown negative sizes counted
                    // as 0, so totals of 100 and -1 give 100.
                    val aggregatedCompleted = activeTasks.sumOf { it.completedBytes.coerceAtLeast(0L) }
                    val aggregatedTotal = activeTasks.sumOf { it.totalBytes.coerceAtLeast(0L) }
                    val primaryTask = activeTasks.first()

                    startForegroundSafe(
                        activeCount = activeTasks.count { it.status == "ACTIVE" }.coerceAtLeast(1),
                        completedBytes = aggregatedCompleted,
                        totalBytes = aggregatedTotal,
                        speedBps = totalSpeed,
                        primaryGid = primaryTask.gid,
                        primaryTitle = primaryTask.title
                    )
                } else {
                    // Any tick with work resets the counter, so only six idle ticks in a row,
                    // about six seconds, stop the service.
                    idleCycles++
                    // After six idle ticks in a row, release the wake lock and stop the service
                    if (idleCycles >= 6) {
                        releasePartialWakeLock()
                        runCatching {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // STOP_FOREGROUND_REMOVE also removes the notification, and the
                                // boolean form is used before N.
                                stopForeground(STOP_FOREGROUND_REMOVE)
                            } else {
                                stopForeground(true)
                            }
                        }
                        stopSelf()
                        // Cleared before break ends this coroutine, so a later start command can
                        // launch a new loop.
                        monitorLoopStarted = false
                        break
                    }
                }
            }
        }
    }

    /**
     * Dispatches by protocol. ARIA2_RPC tasks are paused remotely only when the active server is a
     * remote VPS, and otherwise only the row changes. The row is kept as PAUSED with speed 0, so
     * the monitor no longer counts it.
     */
    private fun handlePauseSingleTask(gid: String) {
        serviceScope.launch {
            val repository = AriaBackgroundRuntime.repository
            val task = repository.getTaskByGid(gid) ?: return@launch
            val server = repository.getActiveServer()
            if (task.protocol == "VPS_TO_PHONE") {
                AriaBackgroundRuntime.vpsToPhoneDownloader.pauseDownload(gid)
            } else if (task.protocol == "ARIA2_RPC") {
                if (server != null && server.isRemoteVps()) {
                    AriaBackgroundRuntime.rpcClient.pauseOnVps(server, gid)
                }
            } else {
                AriaBackgroundRuntime.downloadEngine.cancelTaskJob(gid)
            }
            notificationHelper.cancelProgressNotification(gid)
            repository.upsertTask(task.copy(status = "PAUSED", downloadSpeed = 0L))
        }
    }

    /**
     * Stops the task the same way as pause, but then deletes the row instead of keeping it.
     */
    private fun handleCancelSingleTask(gid: String) {
        serviceScope.launch {
            val repository = AriaBackgroundRuntime.repository
            val task = repository.getTaskByGid(gid) ?: return@launch
            val server = repository.getActiveServer()
            if (task.protocol == "VPS_TO_PHONE") {
                // Takes the file name from the last path segment, so "/sdcard/Download/a.zip"
                // gives "a.zip". A path ending in "/" falls back to the title with its prefix
                // removed.
                val fileName = task.savePath.substringAfterLast("/").ifBlank {
                    task.title.removePrefix("Pindah ke HP:").trim()
                }
                AriaBackgroundRuntime.vpsToPhoneDownloader.cancelAndDeleteFile(gid, fileName)
            } else if (task.protocol == "ARIA2_RPC") {
                if (server != null && server.isRemoteVps()) {
                    // Removes both the remote download and its stored result.
                    AriaBackgroundRuntime.rpcClient.removeOnVps(server, gid)
                    AriaBackgroundRuntime.rpcClient.removeDownloadResultOnVps(server, gid)
                }
            } else {
                AriaBackgroundRuntime.downloadEngine.cancelTaskJob(gid)
            }
            notificationHelper.cancelProgressNotification(gid)
            repository.deleteTask(gid)
        }
    }

    private fun handlePauseAllTasks() {
        serviceScope.launch {
            val repository = AriaBackgroundRuntime.repository
            val server = repository.getActiveServer()
            val allTasks = repository.getAllTasksOnce()
            // One pass over all tasks. Tasks that are not ACTIVE or WAITING come back unchanged,
            // and the whole list is written in a single upsertTasks call.
            val pausedTasks = allTasks.map { task ->
                if (task.status == "ACTIVE" || task.status == "WAITING") {
                    if (task.protocol == "VPS_TO_PHONE") {
                        AriaBackgroundRuntime.vpsToPhoneDownloader.pauseDownload(task.gid)
                    } else if (task.protocol == "ARIA2_RPC") {
                        if (server != null && server.isRemoteVps()) {
                            AriaBackgroundRuntime.rpcClient.pauseOnVps(server, task.gid)
                        }
                    } else {
                        AriaBackgroundRuntime.downloadEngine.cancelTaskJob(task.gid)
                    }
                    notificationHelper.cancelProgressNotification(task.gid)
                    task.copy(status = "PAUSED", downloadSpeed = 0L)
                } else {
                    task
                }
            }
            repository.upsertTasks(pausedTasks)
        }
    }

    private fun acquirePartialWakeLock() {
        runCatching {
            // Because runCatching is inline, this return leaves acquirePartialWakeLock itself, so
            // a held lock is never replaced.
            if (wakeLock?.isHeld == true) return
            val powerManager = getSystemService(POWER_SERVICE) as? PowerManager ?: return
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "AriaNgStudioPro::BackgroundDownloadWakeLock"
            ).apply {
                // Without reference counting, a single release frees the lock however many times
                // it was acquired. The 6-hour timeout, which is 21600000 ms, lets the lock lapse
                // by itself if it is never released.
                setReferenceCounted(false)
                acquire(6 * 60 * 60 * 1000L)
            }
        }
    }

    private fun releasePartialWakeLock() {
        runCatching {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            // Cleared so the next acquire builds a fresh lock.
            wakeLock = null
        }
    }

    /**
     * Releases the lock, then cancels the scope, which stops the loop and any pending handlers,
     * before calling super.
     */
    override fun onDestroy() {
        releasePartialWakeLock()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Binding is not supported, so clients must use start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
