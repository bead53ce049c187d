package com.example

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.ui.components.DeveloperCreditDialog
import com.example.ui.components.NewDownloadDialog
import com.example.ui.screens.TaskDetailSheet
import com.example.ui.screens.VpsFileBrowserScreen
import com.example.ui.theme.AppIcons
import com.example.ui.viewmodel.AriaStudioViewModel

// ================= OFFLINE WORKER =================
class Aria2OfflineWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val db = com.example.data.AppDatabase.getInstance(applicationContext)
            val taskDao = db.downloadTaskDao()
            val rpcProfileDao = db.rpcProfileDao()
            
            // With no active profile there is nothing to poll, so the run ends as a success and is
            // not retried.
            val activeProfile = rpcProfileDao.getActiveProfileOneShot() ?: return Result.success()
            val client = Aria2Client(
                rpcUrl = activeProfile.rpcUrl,
                secretToken = activeProfile.secretToken
            )
            
            val activeRemoteTasks = client.getActiveTasks()
            val activeGids = activeRemoteTasks.map { it.gid }.toSet()

            val activeLocalTasks = taskDao.getActiveAndQueuedTasksOneShot()
            
            // `distinct()` keeps each gid once in the delete call, even when several local rows
            // share a gid.
            val missingGids = activeLocalTasks.filter { it.gid !in activeGids }.map { it.gid }.distinct()
            // Epoch seconds, truncated: 1_234_567 ms becomes 1_234 s.
            val nowSeconds = System.currentTimeMillis() / 1000
            if (missingGids.isNotEmpty()) {
                // Local tasks no longer active on the server are removed from the active list.
                taskDao.deleteTasksByGids(missingGids)
            }

            if (activeLocalTasks.isNotEmpty()) {
                 // Every task reached in this loop matched a remote gid, so none of them was among
                 // the rows just deleted above.
                 val downloadTasks = activeLocalTasks.filter { it.method == "download" && it.status == "ACTIVE" }
                 
                 for (task in downloadTasks) {
                     val remoteTask = activeRemoteTasks.find { it.gid == task.gid }
                     if (remoteTask != null) {
                         val isComplete = remoteTask.status == "complete"
                         // Known aria2 states map to the local upper-case names; any other
                         // non-null state is upper-cased with `Locale.ROOT` so the result does not
                         // depend on the device locale.
                         taskDao.updateTaskProgress(
                             gid = remoteTask.gid,
                             status = when (remoteTask.status) {
                                 "active" -> "ACTIVE"
                                 "paused" -> "PAUSED"
                                 "error" -> "ERROR"
                                 "complete" -> "COMPLETED"
                                 else -> remoteTask.status?.uppercase(java.util.Locale.ROOT) ?: "ACTIVE"
                             },
                             totalLength = remoteTask.totalLength?.toLongOrNull() ?: 0L,
                             completedLength = remoteTask.completedLength?.toLongOrNull() ?: 0L,
                             downloadSpeed = remoteTask.downloadSpeed?.toLongOrNull() ?: 0L
                         )
                         
                         // A differing `following` gid means the server handed this download off
                         // to another gid, so the row is archived under that gid; a plain
                         // completion keeps its own gid.
                         if (isComplete || (remoteTask.following != null && remoteTask.following != remoteTask.gid)) {
                              val newGid = if (isComplete) remoteTask.gid else remoteTask.following!!
                              // Falls back to "N/A" when the server lists no URIs for the task.
                              val targetUrl = if (remoteTask.uris.isNotEmpty()) remoteTask.uris[0].uri else "N/A"
                              
                              // If the server sends no completed length, the stored total is used
                              // instead, so the archived row reads as fully downloaded.
                              val historyTask = com.example.data.DownloadTaskEntity(
                                  gid = newGid,
                                  name = task.name,
                                  method = "download",
                                  url = targetUrl,
                                  token = null,
                                  status = "COMPLETED",
                                  totalLength = remoteTask.totalLength?.toLongOrNull() ?: task.totalLength,
                                  completedLength = remoteTask.completedLength?.toLongOrNull() ?: task.totalLength,
                                  downloadSpeed = 0L,
                                  uploadSpeed = 0L,
                                  connections = 0,
                                  dir = task.dir,
                                  errorCode = null,
                                  errorMessage = null,
                                  createdAt = task.createdAt,
                                  isArchived = true
                              )
                              // The deletion log is keyed by the old local gid, not by `newGid`,
                              // so the log still matches what the list showed.
                              db.deletedTaskLogDao().insertTask(
                                  com.example.data.DeletedTaskLogEntity(
                                      gid = task.gid,
                                      file_name = task.name,
                                      status = "COMPLETED",
                                      completed_at = nowSeconds
                                  )
                              )
                              taskDao.deleteTasksByGids(listOf(task.gid))
                              // Any existing row for the new gid is removed first, so the inserted
                              // history row is the only row under that gid.
                              if (newGid != task.gid) {
                                  taskDao.deleteTasksByGids(listOf(newGid))
                              }
                              taskDao.insertTask(historyTask)
                         }
                     }
                 }
            }
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including an unreachable RPC server, asks WorkManager to run this work
            // again later.
            Result.retry()
        }
    }
}

@Composable
fun AriaNgStudioApp(viewModel: AriaStudioViewModel) {
    val context = androidx.compose.ui.platform.LocalContext.current

    val tasks by viewModel.allTasks.collectAsStateWithLifecycle()
    val rules by viewModel.scheduleRules.collectAsStateWithLifecycle()
    val profiles by viewModel.rpcProfiles.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Tab, dialog flags and the clipboard URI survive configuration changes; the overflow-menu
    // flag does not.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var showNewTaskDialog by rememberSaveable { mutableStateOf(false) }
    var showDeveloperCreditDialog by rememberSaveable { mutableStateOf(false) }
    var showTopOverflowMenu by remember { mutableStateOf(false) }
    var prefilledClipboardUri by rememberSaveable { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    val notificationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        onResult = { isGranted -> }
    )

    // Keyed on `Unit`, so the check runs once each time this composable enters the composition.
    // The runtime permission exists only on API 33 and above, and a failing launch is ignored.
    LaunchedEffect(Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val permissionStatus = androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            )
            if (permissionStatus != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                try {
                    notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } catch (e: Throwable) {}
            }
        }
    }

    // Back on any tab but the first returns to the first tab. On that tab the handler is disabled,
    // so the system handles back.
    BackHandler(enabled = selectedTab != 0) {
        selectedTab = 0
    }

    // Show messages from uiState.statusMessage in Snackbar
    LaunchedEffect(uiState.statusMessage) {
        val msg = uiState.statusMessage
        if (!msg.isNullOrBlank()) {
            // `showSnackbar` suspends until the snackbar is dismissed, so the message is cleared
            // only afterwards. A new message restarts this effect and cancels the wait.
            snackbarHostState.showSnackbar(msg)
            viewModel.clearStatusMessage()
        }
    }

    // The badge counts waiting tasks as well as active ones.
    val activeTaskCount = tasks.count { it.status == "ACTIVE" || it.status == "WAITING" }
    val enabledRuleCount = rules.count { it.enabled }
    // Falls back to the first profile when none is marked active, and is null when there are no
    // profiles.
    val activeProfile = profiles.firstOrNull { it.isActive } ?: profiles.firstOrNull()

    val destinations = listOf(
        NavDestination("downloads", "Dasbor", AppIcons.cloudDownload, AppIcons.cloudDownload, activeTaskCount),
        NavDestination("scheduler", "Penjadwalan", AppIcons.schedule, AppIcons.schedule, enabledRuleCount),
        NavDestination("browser", "Browser", AppIcons.globe, AppIcons.globe, 0),
        NavDestination("rpc_engine", "Aria2 RPC", AppIcons.dns, AppIcons.dns, 0)
    )
    
    // Get selected task details for UI Overlay
    val selectedTaskGid = uiState.selectedTaskGid
    // Recomputed only when the task list or the selected gid changes.
    val selectedTask = remember(tasks, selectedTaskGid) {
        tasks.find { it.gid == uiState.selectedTaskGid }
    }

    // Responsive Decisions
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val maxWidth = maxWidth
        // Compact (Mobile/Thumb mode): < 600.dp
        val isCompact = maxWidth < 600.dp
    }

    // OVERLAYS & DIALOGS
    if (showNewTaskDialog) {
        // A successful add switches back to the downloads tab. The dialog's own dismissal is left
        // to `onDismiss`.
        NewDownloadDialog(
            defaultDownloadPath = uiState.defaultDownloadPath,
            prefilledUri = prefilledClipboardUri,
            onDismiss = { showNewTaskDialog = false },
            onDownload = { url, fileName, dirPath, cookieHeader, threads, webHeaders ->
                viewModel.addNewDownload(
                    url = url,
                    fileName = fileName,
                    dirPath = dirPath,
                    cookieHeader = cookieHeader,
                    maxThreadsOverride = threads,
                    customWebHeaders = webHeaders,
                    onSuccess = { selectedTab = 0 }
                )
            }
        )
    }

    if (showDeveloperCreditDialog) {
        DeveloperCreditDialog(onDismiss = { showDeveloperCreditDialog = false })
    }

    // The sheet is shown only while the selected gid matches a task in the list. If that task
    // disappears, the sheet closes without `deselectTask()` being called.
    if (selectedTask != null) {
        TaskDetailSheet(
            task = selectedTask,
            onDismiss = { viewModel.deselectTask() },
            onApplyOptions = { connections, speedLimit, splits ->
                viewModel.applyTaskOptions(selectedTask.gid, connections, speedLimit, splits)
            },
            onCopyMagnet = { url ->
                viewModel.copyToClipboard(selectedTask, url)
            },
            onCopyFilePath = {
                viewModel.copyFilePath(selectedTask)
            },
            onShareFilePath = {
                viewModel.shareFile(selectedTask)
            },
            onShowMessage = { viewModel.showMessage(it) }
        )
    }

    // The dialog stays up while the pending list is non-empty. Both the outside-tap dismissal and
    // "Abaikan" clear that list.
    if (uiState.pendingSessionPausedTasks.isNotEmpty()) {
        val pausedTasks = uiState.pendingSessionPausedTasks
        AlertDialog(
            onDismissRequest = { viewModel.clearPendingSessionPausedTasks() },
            title = {
                Text(
                    "Log Sesi Mesin",
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            },
            text = {
                Column {
                    Text(
                        text = "Aplikasi mendeteksi ada ${pausedTasks.size} unduhan yang status sebelumnya AKTIF tertangkap!",
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    pausedTasks.forEach { task ->
                        Text(
                            text = "- ${task.name}",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = 2.dp)
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.resumePendingSessionTasks() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                ) {
                    Text("Lanjut Otomatis", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.clearPendingSessionPausedTasks() }) {
                    Text("Abaikan", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        )
    }

    // In-App WebView Screen (Overlay)
    if (uiState.showFileBrowserWebView && uiState.hasFileBrowser && !uiState.activeWebViewUrl.isBlank()) {
        // The browser overlay needs the show flag, an available file browser and a non-blank URL
        // all together.
        com.example.ui.screens.VpsFileBrowserScreen(
            url = uiState.activeWebViewUrl,
            authorizationHeader = uiState.activeWebViewJwt,
            onDismiss = { viewModel.closeVpsFileBrowser() },
            onOpenExternalBrowser = { viewModel.openExternalBrowserUrl(it) },
            onDownload = { u, cd, ua, mime -> viewModel.enqueueWebViewDownload(u, cd, ua, mime) }
        )
    }
}
