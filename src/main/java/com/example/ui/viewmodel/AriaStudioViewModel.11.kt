package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AriaStudioViewModel(private val repository: AriaRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(AriaStudioUiState())

    fun toggleScheduleRule(rule: ScheduleRuleEntity) {
        viewModelScope.launch {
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
                                // The running job is cancelled before the task is marked paused,
                                // and its speed is zeroed. Tasks that are not active are left as
                                // they are.
                                downloadEngine.cancelTaskJob(task.gid)
                                task.copy(status = "PAUSED", downloadSpeed = 0L)
                            } else task
                        }
                        "START_QUEUE" -> {
                            // Only waiting or paused tasks start; other statuses are kept.
                            if (task.status == "WAITING" || task.status == "PAUSED") {
                                task.copy(status = "ACTIVE")
                            } else task
                        }
                        "THROTTLE_SPEED" -> {
                            // The limit is set on every matching task, whatever its status.
                            task.copy(speedLimitKb = rule.speedLimitKb)
                        }
                        else -> task
                    }
                } else task
            }
            // The whole list is written back, including tasks the rule did not change.
            repository.upsertTasks(updated)
            showMessage("Jadwal '${rule.name}' diterapkan")
        }
    }

    // --- RPC & Browser Features ---

    fun saveRpcProfile(profile: RpcProfileEntity) {
        viewModelScope.launch {
            val newId = repository.upsertRpcProfile(profile).toInt()
            // A new profile has id 0 and takes the id returned by the upsert; an existing profile
            // keeps its own id.
            val targetId = if (profile.id != 0) profile.id else newId
            repository.setActiveRpcProfile(targetId)

            // Give the profile switch a moment, then refresh the file browser for the active server
            kotlinx.coroutines.delay(150)
            val active = repository.getActiveServer()
            refreshActiveServerFileBrowser(active)

            // Query the aria2 version of the active server
            runRpcConsoleCommand("aria2.getVersion")
            
            val suffix = if (active?.isRemoteVps() == true) {
                if (_uiState.value.hasFileBrowser) " (SC GTN · File Browser Aktif)" else " (Aria2 Standar · Tanpa File Browser)"
            } else ""
            showMessage("Server RPC '${profile.name}' disimpan & diaktifkan$suffix")
        }
    }

    fun activateRpcProfile(id: Int) {
        viewModelScope.launch {
            repository.setActiveRpcProfile(id)

            kotlinx.coroutines.delay(150)
            val active = repository.getActiveServer()
            refreshActiveServerFileBrowser(active)

            // Query the aria2 version of the active server
            runRpcConsoleCommand("aria2.getVersion")
            // No message is shown when there is no active server.
            if (active != null) {
                val suffix = if (active.isRemoteVps()) {
                    if (_uiState.value.hasFileBrowser) " · SC GTN (File Browser Aktif)" else " · Aria2 Standar"
                } else ""
                showMessage("Engine aktif: ${active.name} (${active.endpointUrl})$suffix")
            }
        }
    }

}
