/*
 * Starts the app and lays out its root screen. The activity enqueues the offline worker, then
 * composes the root screen under a theme whose dark mode follows the view model's UI state. The
 * root composable collects tasks, schedule rules, RPC profiles and UI state, and keeps the tab and
 * dialog flags in remembered holders. It hands those holders to scaffoldContent and then draws
 * overlays on top: the new-download dialog, the credit dialog, the task detail sheet, the
 * session-recovery dialog and the file browser. Tab and dialog changes are reported to the view
 * model, and its status messages come back as snackbars.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.DeveloperCreditDialog
import com.example.ui.components.NewDownloadDialog
import com.example.ui.screens.TaskDetailSheet
import com.example.ui.screens.VpsFileBrowserScreen
import com.example.ui.theme.AppIcons
import com.example.ui.theme.AriaNgStudioTheme
import com.example.ui.viewmodel.AriaNavTab
import com.example.ui.viewmodel.AriaStudioViewModel

// The app's start: builds the view model through its Factory and shows the shell in the app's theme.
class MainActivity : ComponentActivity() {
    /**
     * The factory receives the activity itself; `by viewModels` creates the view model on first
     * access and keeps the same instance across configuration changes.
     */
    private val viewModel: AriaStudioViewModel by viewModels { AriaStudioViewModel.Factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation of the activity, including recreation after a rotation, and
        // before any content is set.
        Aria2OfflineWorker.enqueue(this)
        setContent {
            // Collected here only to choose the theme; AriaNgStudioApp collects the same flow
            // again for its own use.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            AriaNgStudioTheme(darkTheme = uiState.isDarkTheme) {
                AriaNgStudioApp(viewModel)
            }
        }
    }
}

/**
 * Root composable: reads every flow it needs from the view model once and passes the values and
 * state holders down, so the screen parts share one source for the tab and the dialog flags.
 */
@Composable
fun AriaNgStudioApp(viewModel: AriaStudioViewModel) {
    val context = androidx.compose.ui.platform.LocalContext.current

    val tasks by viewModel.allTasks.collectAsStateWithLifecycle()
    val rules by viewModel.scheduleRules.collectAsStateWithLifecycle()
    val profiles by viewModel.rpcProfiles.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Tab, dialog flags and the clipboard URI survive configuration changes; the overflow-menu
    // flag does not.
    // The shell's parts get the holders themselves; this body reads and writes them through
    // the delegated vars.
    val selectedTabState = rememberSaveable { mutableIntStateOf(0) }
    val showNewTaskDialogState = rememberSaveable { mutableStateOf(false) }
    val showDeveloperCreditDialogState = rememberSaveable { mutableStateOf(false) }
    val showTopOverflowMenuState = remember { mutableStateOf(false) }
    // Only read in this body; the holder itself goes to scaffoldContent, and the value is passed
    // as the prefilled URI of the new-download dialog.
    val prefilledClipboardUriState = rememberSaveable { mutableStateOf("") }
    var selectedTab by selectedTabState
    var showNewTaskDialog by showNewTaskDialogState
    var showDeveloperCreditDialog by showDeveloperCreditDialogState
    val prefilledClipboardUri by prefilledClipboardUriState
    val snackbarHostState = remember { SnackbarHostState() }

    // The launcher is remembered, so recompositions keep the same registration; the result
    // callback ignores whether the permission was granted.
    val notificationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        onResult = { isGranted -> }
    )

    // Keyed on Unit, so this runs once when the composable enters composition. It does not run
    // again on recomposition.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val permissionStatus = androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            )
            if (permissionStatus != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                try {
                    // Any throwable from launching the prompt is swallowed, so a failed request
                    // leaves the UI running without the permission.
                    notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } catch (e: Throwable) {}
            }
        }
    }

    // On any tab but 0 the back press returns to the dashboard. On tab 0 the handler is disabled
    // and back falls through to the activity's default handling.
    BackHandler(enabled = selectedTab != 0) {
        selectedTab = 0
    }

    // The view model shows a finished download's message only away from the dashboard and the dialog.
    LaunchedEffect(selectedTab, showNewTaskDialog) {
        // The tab index is used directly as an index into AriaNavTab.entries, so selectedTab must
        // stay within that enum's size. For example, opening the dialog on tab 2 reports
        // NEW_DOWNLOAD, and closing it reports entries[2] again.
        viewModel.setActiveTab(if (showNewTaskDialog) AriaNavTab.NEW_DOWNLOAD else AriaNavTab.entries[selectedTab])
    }

    // Show messages from uiState.statusMessage in Snackbar
    LaunchedEffect(uiState.statusMessage) {
        // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
        // message cleared. If a new message arrives meanwhile, the key changes and this effect
        // restarts with the new text. A repeated identical text before clearing does not change
        // the key, so it is not shown twice.
        val msg = uiState.statusMessage
        if (!msg.isNullOrBlank()) {
            snackbarHostState.showSnackbar(msg)
            viewModel.clearStatusMessage()
        }
    }

    // Badge for the dashboard entry. For example, 3 ACTIVE, 2 WAITING and 1 PAUSED task give 5.
    val activeTaskCount = tasks.count { it.status == "ACTIVE" || it.status == "WAITING" }
    val enabledRuleCount = rules.count { it.enabled }
    // Falls back to the first profile when none is marked active, and is null when there are no
    // profiles.
    val activeProfile = profiles.firstOrNull { it.isActive } ?: profiles.firstOrNull()

    // A destination's list index is the selectedTab value; index 0 is the dashboard that back and
    // a successful download return to.
    val destinations = listOf(
        NavDestination("downloads", "Dasbor", AppIcons.cloudDownload, AppIcons.cloudDownload, activeTaskCount),
        NavDestination("scheduler", "Penjadwalan", AppIcons.schedule, AppIcons.schedule, enabledRuleCount),
        NavDestination("browser", "Browser", AppIcons.globe, AppIcons.globe, 0),
        NavDestination("rpc_engine", "Aria2 RPC", AppIcons.dns, AppIcons.dns, 0)
    )
    
    // Get selected task details for UI Overlay
    val selectedTaskGid = uiState.selectedTaskGid
    // Recomputed only when the task list or the selected gid changes. It is null when no task has
    // that gid.
    val selectedTask = remember(tasks, selectedTaskGid) {
        tasks.find { it.gid == uiState.selectedTaskGid }
    }

    // Responsive Decisions
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Compact (Mobile/Thumb mode): < 600.dp
        val isCompact = maxWidth < 600.dp
        // The scaffold takes the same 600.dp line: bottom bar when compact, rail otherwise.
        scaffoldContent(
            showDeveloperCreditDialogState, viewModel, rememberUpdatedState(uiState), showTopOverflowMenuState,
            context, selectedTabState, destinations, snackbarHostState, prefilledClipboardUriState,
            showNewTaskDialogState, activeProfile, rememberUpdatedState(tasks), rememberUpdatedState(rules),
            rememberUpdatedState(profiles)
        )
    }

    // OVERLAYS & DIALOGS
    if (showNewTaskDialog) {
        // A successful add switches to the dashboard through onSuccess. In this body, the dialog
        // flag is cleared only by onDismiss.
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
    // disappears, the sheet closes without `clearTaskDetail()` being called.
    if (selectedTask != null) {
        TaskDetailSheet(
            task = selectedTask,
            onDismiss = { clearTaskDetail(viewModel) },
            onApplyOptions = { connections, speedLimit, splits ->
                onTaskConfigChanged(viewModel, selectedTask, speedLimit, selectedTask.queueName, connections)
            },
            onCopyUrl = { url ->
                viewModel.copyToClipboard(selectedTask, url)
            },
            onCopyFilePath = {
                viewModel.copyFilePath(selectedTask)
            },
            onShareFilePath = {
                viewModel.shareFile(selectedTask)
            },
            onMoveQueue = { onMoveQueue(viewModel, selectedTask, it) },
            onDelete = { onDeleteTask(viewModel, selectedTask) },
            onVerifyChecksum = { onVerifyChecksum(viewModel, selectedTask) },
            onShowMessage = { viewModel.showMessage(it) }
        )
    }

    // No button in this dialog changes a local flag. It stays visible until the view model's state
    // no longer holds paused session tasks.
    if (uiState.pendingSessionPausedTasks.isNotEmpty()) {
        val pausedTasks = uiState.pendingSessionPausedTasks
        AlertDialog(
            onDismissRequest = { onDismissPending(viewModel) },
            modifier = Modifier.testTag("dialog_session_recovery"),
            title = {
                Text(
                    "Log Sesi Mesin",
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            },
            text = {
                Column {
                    // The count comes from the list size; with three paused tasks, the message
                    // names 3 downloads, followed by one line per task title.
                    Text(
                        text = "Aplikasi mendeteksi ada ${pausedTasks.size} unduhan yang status sebelumnya AKTIF tertangkap!",
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    pausedTasks.forEach { task ->
                        Text(
                            text = "- ${task.title}",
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
                    modifier = Modifier.testTag("btn_session_resume"),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                ) {
                    Text("Lanjut Otomatis", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                Row {
                    DeletePendingButton(viewModel)
                    TextButton(onClick = { onDismissPending(viewModel) }, modifier = Modifier.testTag("btn_session_ignore")) {
                        Text("Abaikan", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        )
    }

    // In-App WebView Screen (Overlay)
    if (uiState.showFileBrowserWebView && uiState.hasFileBrowser && !uiState.activeWebViewUrl.isBlank()) {
        // All three conditions must hold: with a blank URL the browser stays hidden even when the
        // show flag and hasFileBrowser are both set.
        com.example.ui.screens.VpsFileBrowserScreen(
            fileBrowserUrl = uiState.activeWebViewUrl,
            jwtToken = uiState.activeWebViewJwt,
            onClose = { viewModel.closeVpsFileBrowser() },
            onOpenExternalBrowser = { viewModel.openExternalBrowserUrl(it) },
            onDownloadFromWebView = { url, userAgent, contentDisposition, mimeType -> viewModel.enqueueWebViewDownload(url, userAgent, contentDisposition, mimeType) }
        )
    }
}
