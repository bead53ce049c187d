package com.example.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import com.example.engine.SmartNetworkConnector
import com.example.service.AriaDownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AriaStudioViewModel(private val appContext: Context) : ViewModel() {

    // Main UI state flow
    private val _uiState = MutableStateFlow(AriaStudioUiState())

    private fun refreshDeviceTelemetry() {
        // Any failure here is swallowed and the previous telemetry in the state stays unchanged.
        runCatching {
            // Registering a null receiver only reads the current sticky battery broadcast; nothing
            // stays registered, so there is nothing to unregister.
            val statusIntent = appContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            // With no sticky battery intent, the level falls back to 85 and the scale to 100, so
            // the UI still gets a value.
            val level = statusIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 85) ?: 85
            // The scale is forced to at least 1 so the percentage division below can never divide
            // by zero.
            val scale = statusIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100)?.coerceAtLeast(1) ?: 100
            val batteryStatus = statusIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryStatus == BatteryManager.BATTERY_STATUS_FULL

            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Only Wi-Fi and Ethernet count as connected; a cellular-only network reports false.
            val connected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager?.activeNetwork
                val capabilities = connectivityManager?.getNetworkCapabilities(network)
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            } else {
                @Suppress("DEPRECATION")
                connectivityManager?.activeNetworkInfo?.let {
                    it.isConnected && (it.type == ConnectivityManager.TYPE_WIFI || it.type == 9)
                } ?: false
            }

            _uiState.update {
                it.copy(
                    isDeviceConnected = connected,
                    isDeviceCharging = isCharging,
                    batteryLevel = (level * 100) / scale
                )
            }
        }
    }

    /**
     * Evaluates if any schedule rule is active at current system time,
     * returning the rule name and its speed limit when the rule throttles speed.
     */
    private fun evaluateActiveSchedules(rules: List<com.example.data.ScheduleRuleEntity>): Pair<String?, Int?> {
        val calendar = java.util.Calendar.getInstance()
        val currentHour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(java.util.Calendar.MINUTE)
        // Minutes since midnight in the device's default time zone, e.g. 23:30 gives 1410.
        val currentTimeInMins = currentHour * 60 + currentMinute

        // Disabled rules are skipped, and the first enabled rule that matches in list order wins.
        for (rule in rules.filter { it.enabled }) {
            val startTimeInMins = rule.startHour * 60 + rule.startMinute
            val endTimeInMins = rule.endHour * 60 + rule.endMinute

            // Both ends are inclusive, so a 08:00-17:00 rule is still active at 17:00.
            val isActive = if (startTimeInMins <= endTimeInMins) {
                currentTimeInMins in startTimeInMins..endTimeInMins
            } else {
                /* Overnight range (e.g. 22:00 - 06:00) */
                currentTimeInMins >= startTimeInMins || currentTimeInMins <= endTimeInMins
            }

            if (isActive) {
                // The speed limit is null unless the rule throttles speed with a positive limit,
                // so a zero or negative limit never throttles.
                return Pair(
                    "Jadwal Aktif: ${rule.name}",
                    rule.speedLimitKb.takeIf { rule.actionType == "THROTTLE_SPEED" && it > 0 }
                )
            }
        }
        return Pair(null, null)
    }


    /* ------------------------------------------------------------------------------------------------
     * Actions and UI State control triggers
     * ------------------------------------------------------------------------------------------------ */

    fun setStatusFilter(filter: String) {
        _uiState.update { it.copy(statusFilter = filter) }
    }

    fun setQueueFilter(queue: String) {
        _uiState.update { it.copy(queueFilter = queue) }
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun setSortBy(sortBy: String) {
        _uiState.update { it.copy(sortBy = sortBy) }
    }

    fun selectTaskForDetail(gid: String?) {
        _uiState.update { it.copy(selectedTaskGid = gid) }
    }

    fun toggleDarkTheme() {
        _uiState.update { it.copy(isDarkTheme = !it.isDarkTheme) }
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(operationStatusMessage = null) }
    }

    fun showMessage(msg: String) {
        _uiState.update { it.copy(operationStatusMessage = msg) }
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
        // Arguments go in cookies-then-userAgent order, which differs from this method's parameter
        // order.
        probeBrowserDownloadBlock(rawUrl, cookies, userAgent, referer)
    }

    /* ------------------------------------------------------------------------------------------------
     * Add new task pipeline with Smart Network Connector URL normalization
     * ------------------------------------------------------------------------------------------------ */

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
        targetServerProfile: RpcProfileEntity? = null
    ) {
        // Validation runs synchronously, so a blank normalized URL shows a message and never
        // launches a coroutine.
        val cleanUri = SmartNetworkConnector.normalizeUrl(rawUri)
        if (cleanUri.isBlank()) {
            showMessage("Masukkan URL HTTP/HTTPS/FTP terlebih dahulu")
            return
        }

        // The work is tied to viewModelScope and is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            addDownloadTaskBlock(
                targetServerProfile = targetServerProfile, startImmediately = startImmediately, splitConnections = splitConnections, cleanUri = cleanUri, forceLocalEngine = forceLocalEngine, customTitle = customTitle, maxSpeedKb = maxSpeedKb, referer = referer, cookies = cookies, customUserAgent = customUserAgent, queueName = queueName, knownContentLength = knownContentLength
            )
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

        // The task's own URI takes priority; the server's direct download URL is built only when
        // that URI is blank.
        val dlUrl = if (task.uri.isNotBlank()) task.uri else targetServer.buildDirectDlUrl(rawFileName)
        getVpsToPhoneDownloader().startOrResumeDownload(
            task = task,
            url = dlUrl,
            fileName = rawFileName
        ) {
            launchVpsToPhoneDownloadBlock(targetServer, rawFileName)
        }
    }

}
