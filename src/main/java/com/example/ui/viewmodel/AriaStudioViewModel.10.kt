package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.ScheduleRuleEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AriaStudioViewModel(private val repository: AriaRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(AriaStudioUiState())

    fun resumePendingSessionTasks() {
        _uiState.update { it.copy(pendingSessionPausedTasks = emptyList()) }
        resumeAllTasks()
    }

    fun deletePendingSessionTasks() {
        viewModelScope.launch {
            // The list is captured before the prompt is cleared, so the loop still sees every
            // task.
            val tasks = _uiState.value.pendingSessionPausedTasks
            _uiState.update { it.copy(pendingSessionPausedTasks = emptyList()) }
            for (task in tasks) {
                downloadEngine.cancelTaskJob(task.gid)
                downloadEngine.notificationHelper.cancelProgressNotification(task.gid)
                repository.deleteTask(task.gid)
            }
            showMessage("Unduhan terjeda sebelumnya dihapus")
        }
    }

    /**
     * Only hides the prompt and leaves the tasks untouched.
     */
    fun dismissPendingSessionTasksPrompt() {
        _uiState.update { it.copy(pendingSessionPausedTasks = emptyList()) }
    }

    fun deleteTask(gid: String) {
        viewModelScope.launch {
            val task = repository.getTaskByGid(gid)
            if (task != null) {
                // Finished or failed tasks are removed. Any other status goes through
                // cancellation.
                if (task.status == "COMPLETE" || task.status == "ERROR") {
                    removeCompletedOrErrorTask(task)
                } else {
                    cancelTask(task)
                }
            } else {
                // Task is not in the database: stop any engine job and remove it anyway
                downloadEngine.cancelTaskJob(gid)
                // Clears the selection so it never points at a deleted task.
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
            // Positions come from the stored 1-based index order. An unknown gid or direction
            // leaves the queue unchanged, apart from the reindex.
            val currentTasks = getAllTasks().value.sortedBy { it.index }.toMutableList()
            val index = currentTasks.indexOfFirst { it.gid == gid }
            if (index == -1) return@launch

            val task = currentTasks.removeAt(index)
            // After removeAt the list is one shorter, so size is a valid append slot. With 5
            // tasks, moving index 4 DOWN gives 5, capped to 4, which puts it back at the end.
            val newIndex = when (direction) {
                "UP" -> (index - 1).coerceAtLeast(0)
                "DOWN" -> (index + 1).coerceAtMost(currentTasks.size)
                "TOP" -> 0
                "BOTTOM" -> currentTasks.size
                else -> index
            }
            currentTasks.add(newIndex, task)

            // Reindex
            val reindexed = currentTasks.mapIndexed { i, t -> t.copy(index = i + 1) }
            repository.upsertTasks(reindexed)

            // Mirror the new position on the RPC side
            runRpcConsoleCommand("aria2.changePosition", listOf(gid, newIndex, "POS_SET"))

            showMessage("Urutan antrean dipindahkan ke #${newIndex + 1}")
        }
    }

    fun updateTaskConfiguration(gid: String, maxSpeedKb: Int, queueName: String, connections: Int) {
        viewModelScope.launch {
            val task = repository.getTaskByGid(gid) ?: return@launch
            // Connections are clamped to 1..32 before being stored and sent as "split".
            val safeConnections = connections.coerceIn(1, 32)
            val updated = task.copy(queueName = queueName, connections = safeConnections, maxSpeedKb = maxSpeedKb)
            repository.upsertTask(updated)

            // Apply the new options on the RPC side
            val strSpeed = "${maxSpeedKb}K"
            runRpcConsoleCommand("aria2.changeOption", listOf(gid, mapOf("max-download-limit" to strSpeed, "split" to safeConnections.toString())))
            showMessage("Opsi tugas diperbarui")
        }
    }

    fun verifyChecksumNow(task: DownloadTaskEntity) {
        viewModelScope.launch {
            verifyChecksum(task, this@AriaStudioViewModel)
        }
    }

    suspend fun computeLocalFileSha256(file: File): String = withContext(Dispatchers.IO) {
        computeLocalFileSha256Step(file)
    }

    fun deleteLocalDownloadedFile(file: File, associatedGid: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            deleteLocalDownloadedFileStep(file, associatedGid, this@AriaStudioViewModel)
        }
    }

    fun saveScheduleRule(rule: ScheduleRuleEntity) {
        viewModelScope.launch {
            repository.upsertScheduleRule(rule)
            showMessage("Jadwal '${rule.name}' disimpan")
        }
    }

}
