package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.data.RpcLogEntry
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AriaStudioViewModel(
    private val appContext: Context,
    private val repository: AriaRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AriaStudioUiState())

    fun deleteRpcProfile(id: Int) {
        viewModelScope.launch {
            repository.deleteRpcProfile(id)
            // The deleted id is filtered out locally, so the choice of a new active profile never
            // picks it.
            val remaining = rpcProfiles.value.filter { it.id != id }
            // Make the first remaining profile active if none of them is
            if (remaining.none { it.isActive } && remaining.isNotEmpty()) {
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
            // Values are clamped before saving: concurrent downloads to 1..16, connections per
            // server and split to 1..32, and a negative limit to 0. For example, 40 connections is
            // stored as 32.
            val updated = active.copy(
                maxConcurrentDownloads = maxConcurrent.coerceIn(1, 16),
                maxConnectionsPerServer = maxConnPerServer.coerceIn(1, 32),
                splitCount = splitCount.coerceIn(1, 32),
                globalDownloadLimitKb = globalDownLimitKb.coerceAtLeast(0)
            )
            repository.upsertRpcProfile(updated)
            // Sends the clamped values, so aria2 matches the stored profile. The limit gets a K
            // suffix, so 512 becomes "512K".
            runRpcConsoleCommand("aria2.changeGlobalOption", listOf(
                mapOf(
                    "max-concurrent-downloads" to updated.maxConcurrentDownloads.toString(),
                    "max-connection-per-server" to updated.maxConnectionsPerServer.toString(),
                    "split" to updated.splitCount.toString(),
                    "max-overall-download-limit" to "${updated.globalDownloadLimitKb}K"
                )
            ))
            showMessage("Konfigurasi global Aria2 diterapkan")
        }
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
            // With no active server, the command is skipped and no log entry is added.
            val profile = repository.getActiveServer() ?: return@launch
            val logEntry = rpcClient.executeRpcMethod(profile, method, extraParams, allTasks.value)
            appendRpcLog(logEntry)
        }
    }

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val db = AppDatabase.getInstance(context)
            val dao = db.ariaDao()
            val repository = AriaRepository(dao)
            // The application context avoids holding an Activity beyond its lifecycle.
            return AriaStudioViewModel(context.applicationContext, repository) as T
        }
    }
}
