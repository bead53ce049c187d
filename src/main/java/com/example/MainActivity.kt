package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import com.example.ui.components.DeveloperCreditDialog
import com.example.ui.components.NewDownloadDialog
import com.example.ui.screens.BrowserScreen
import com.example.ui.screens.DownloadsScreen
import com.example.ui.screens.RpcSettingsScreen
import com.example.ui.screens.SchedulerScreen
import com.example.ui.screens.TaskDetailSheet
import com.example.ui.screens.VpsFileBrowserScreen
import com.example.ui.theme.AppIcons
import com.example.ui.theme.AriaNgStudioTheme
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.EmeraldNeon
import com.example.ui.theme.VioletSwarm
import com.example.ui.theme.electricCyan
import com.example.ui.viewmodel.AriaStudioUiState
import com.example.ui.viewmodel.AriaStudioViewModel

// The app's start: builds the view model through its Factory and shows the shell in the app's theme.
class MainActivity : ComponentActivity() {
    private val viewModel: AriaStudioViewModel by viewModels { AriaStudioViewModel.Factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            AriaNgStudioTheme(darkTheme = uiState.isDarkTheme) {
                AriaNgStudioApp(viewModel)
            }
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
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val showNewTaskDialog = rememberSaveable { mutableStateOf(false) }
    val showDeveloperCreditDialog = rememberSaveable { mutableStateOf(false) }
    val showTopOverflowMenu = remember { mutableStateOf(false) }
    val prefilledClipboardUri = rememberSaveable { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    val notificationPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        onResult = rememberIgnoredResult()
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
    BackHandler(enabled = selectedTab.intValue != 0, onBack = rememberResetToFirstTab(selectedTab))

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
        scaffoldContent(
            showDeveloperCreditDialog, viewModel, uiState, showTopOverflowMenu, context, selectedTab,
            destinations, snackbarHostState, prefilledClipboardUri, showNewTaskDialog, activeProfile,
            tasks, rules, profiles
        )
    }

    // OVERLAYS & DIALOGS
    if (showNewTaskDialog.value) {
        // A successful add switches back to the downloads tab. The dialog's own dismissal is left
        // to `onDismiss`.
        NewDownloadDialog(
            defaultDownloadPath = uiState.defaultDownloadPath,
            prefilledUri = prefilledClipboardUri.value,
            onDismiss = { dismissNewTaskDialog(showNewTaskDialog) },
            onDownload = { url, fileName, dirPath, cookieHeader, threads, webHeaders ->
                // The view model saves into its own download folder, so dirPath is not passed on.
                viewModel.addDownloadTask(
                    rawUri = url,
                    customTitle = fileName,
                    queueName = "Utama",
                    splitConnections = threads,
                    maxSpeedKb = 0,
                    startImmediately = true,
                    cookies = cookieHeader,
                    referer = webHeaders["Referer"].orEmpty(),
                    customUserAgent = webHeaders["User-Agent"].orEmpty()
                )
                showTaskListTab(selectedTab)
            }
        )
    }

    if (showDeveloperCreditDialog.value) {
        DeveloperCreditDialog(onDismiss = { dismissDeveloperCredit(showDeveloperCreditDialog) })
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
            onCopyMagnet = { url ->
                viewModel.copyToClipboard(selectedTask, url)
            },
            onCopyFilePath = {
                viewModel.copyFilePath(selectedTask)
            },
            onShareFilePath = {
                viewModel.shareFile(selectedTask)
            },
            onShowMessage = { viewModel.showMessage(it) },
            onMoveQueue = { onMoveQueue(viewModel, selectedTask, it) },
            onDelete = { onDeleteTask(viewModel, selectedTask) },
            onVerifyChecksum = { onVerifyChecksum(viewModel, selectedTask) }
        )
    }

    // The dialog stays up while the pending list is non-empty. The outside-tap dismissal and
    // "Abaikan" clear that list and leave the tasks; delete removes them.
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
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                    modifier = Modifier.testTag("btn_session_resume")
                ) {
                    Text("Lanjut Otomatis", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                Row {
                    DeletePendingButton(viewModel)
                    TextButton(
                        onClick = { onDismissPending(viewModel) },
                        modifier = Modifier.testTag("btn_session_ignore")
                    ) {
                        Text("Abaikan", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        )
    }

    // In-App WebView Screen (Overlay)
    if (uiState.showFileBrowserWebView && uiState.hasFileBrowser && !uiState.activeWebViewUrl.isBlank()) {
        // The browser overlay needs the show flag, an available file browser and a non-blank URL
        // all together.
        com.example.ui.screens.VpsFileBrowserScreen(
            fileBrowserUrl = uiState.activeWebViewUrl,
            jwtToken = uiState.activeWebViewJwt,
            onClose = { viewModel.closeVpsFileBrowser() },
            onOpenExternalBrowser = { viewModel.openExternalBrowserUrl(it) },
            onDownloadFromWebView = { u, cd, ua, mime -> viewModel.enqueueWebViewDownload(u, cd, ua, mime) }
        )
    }
}

// --- Screen State ---
@Composable
private fun rememberSelectedTab(): MutableIntState = remember { mutableIntStateOf(0) }

/**
 * Plain remember keeps this across recompositions but not across configuration changes, so an open
 * dialog closes on rotation.
 */
@Composable
private fun rememberShowNewTaskDialog(): MutableState<Boolean> = remember { mutableStateOf(false) }

/**
 * Same lifetime as the other remembered flags: it resets to false after a configuration change.
 */
@Composable
private fun rememberShowDeveloperCreditDialog(): MutableState<Boolean> = remember { mutableStateOf(false) }

/**
 * Starts empty and, like the flags above, is lost on configuration change.
 */
@Composable
private fun rememberPrefilledClipboardUri(): MutableState<String> = remember { mutableStateOf("") }

// Boolean result callback that takes no action
@Composable
private fun rememberIgnoredResult(): (Boolean) -> Unit = remember { { _: Boolean -> } }

// Callback that returns to the first tab
@Composable
private fun rememberResetToFirstTab(selectedTab: MutableIntState): () -> Unit =
    remember { { selectedTab.intValue = 0 } }

// --- Scaffold ---
@Composable
private fun BoxWithConstraintsScope.scaffoldContent(
    showDeveloperCreditDialog: MutableState<Boolean>,
    viewModel: AriaStudioViewModel,
    uiState: AriaStudioUiState,
    showTopOverflowMenu: MutableState<Boolean>,
    context: Context,
    selectedTab: MutableIntState,
    destinations: List<NavDestination>,
    snackbarHostState: SnackbarHostState,
    prefilledClipboardUri: MutableState<String?>,
    showNewTaskDialog: MutableState<Boolean>,
    activeProfile: RpcProfileEntity?,
    tasks: List<DownloadTaskEntity>,
    rules: List<ScheduleRuleEntity>,
    profiles: List<RpcProfileEntity>
) {
    // Widths of 600dp and more use the expanded layout
    val isExpandedScreen = maxWidth >= 600.dp
    // With safeDrawing insets, the padding handed to ariaNgStudioAppContent covers system bars, display
    // cutouts and the IME, so content laid out inside it stays clear of them.
    Scaffold(
        topBar = {
            topBarContent(showDeveloperCreditDialog, viewModel, uiState, showTopOverflowMenu, context, selectedTab)
        },
        bottomBar = { BottomNav(isExpandedScreen, destinations, selectedTab) },
        snackbarHost = { snackbarHostContent(snackbarHostState) },
        floatingActionButton = { NewDownloadFab(prefilledClipboardUri, showNewTaskDialog, selectedTab) },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        ariaNgStudioAppContent(
            isExpandedScreen,
            destinations,
            selectedTab,
            activeProfile,
            viewModel,
            prefilledClipboardUri,
            showNewTaskDialog,
            tasks,
            uiState,
            rules,
            profiles,
            padding
        )
    }
}

// --- Top Bar ---
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun topBarContent(
    showDeveloperCreditDialog: MutableState<Boolean>,
    viewModel: AriaStudioViewModel,
    uiState: AriaStudioUiState,
    showTopOverflowMenu: MutableState<Boolean>,
    context: android.content.Context,
    selectedTab: MutableIntState
) {
    // The actions lambda's RowScope is the receiver of topBarActionsContent, which places its items
    // inside the bar's actions row.
    TopAppBar(
        title = { DeveloperCreditContent(showDeveloperCreditDialog) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background
        ),
        actions = { topBarActionsContent(viewModel, uiState, showTopOverflowMenu, context, selectedTab) }
    )
}

/**
 * Renders every snackbar shown through snackbarHostState with the custom colors and icon below.
 */
@Composable
private fun snackbarHostContent(snackbarHostState: SnackbarHostState) {
    // Styling depends on the message text alone. Any message containing the literal substring
    // passed to contains() gets the warning colors and the Warning icon, and every other message
    // gets the default style. ignoreCase has no effect on characters without case.
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { data ->
            val isWarning = data.visuals.message.contains("重复", ignoreCase = true)
            val backgroundColor = if (isWarning) Color(0xFF451A1A) else Color(0xFF1E293B)
            val contentColor = if (isWarning) Color(0xFFFCA5A5) else Color(0xFFF8FAFC)
            val iconColor = if (isWarning) Color(0xFFE63946) else Color(0xFF10B981)

            Snackbar(
                modifier = Modifier.testTag("snackbar_status"),
                containerColor = backgroundColor,
                contentColor = contentColor,
                shape = RoundedCornerShape(14.dp)
            ) {
                // Centers the 18dp icon vertically against the text line.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    // The icon choice uses the same isWarning test as the colors, so the icon and
                    // the colors always switch together.
                    if (isWarning) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "提示",
                            tint = iconColor,
                            modifier = Modifier.size(18.dp)
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = "错误",
                            tint = iconColor,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    // Fixed 10dp gap between the icon and the message.
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = data.visuals.message,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    )
}

// Top app bar actions: theme toggle button plus the overflow menu.
@Composable
private fun RowScope.topBarActionsContent(
    viewModel: AriaStudioViewModel,
    uiState: AriaStudioUiState,
    showTopOverflowMenu: MutableState<Boolean>,
    context: Context,
    selectedTab: MutableIntState
) {
    IconButton(
        onClick = { viewModel.toggleDarkTheme() },
        modifier = Modifier.testTag("btn_toggle_theme")
    ) {
        // The icon shows the mode a tap switches to: lightMode while the dark
        // theme is active, darkMode otherwise.
        Icon(
            if (uiState.isDarkTheme) AppIcons.lightMode else AppIcons.darkMode,
            "Ganti Tema Gelap/Terang"
        )
    }
    // Box holding the overflow button and its dropdown menu
    Box {
        // Tapping the overflow button only sets the menu flag to true. The DropdownMenu below
        // reacts to that flag.
        IconButton(
            onClick = { showTopOverflowMenu.value = true },
            modifier = Modifier.testTag("btn_dashboard_overflow_menu")
        ) {
            Icon(AppIcons.moreVert, contentDescription = "Menu")
        }
        DropdownMenu(
            expanded = showTopOverflowMenu.value,
            onDismissRequest = { showTopOverflowMenu.value = false }
        ) {
            DropdownMenuItem(
                text = { Text("Hapus Semua Tugas") },
                // The menu is closed before the tasks are cleared, so it is already
                // dismissed when clearAllTasks runs.
                onClick = {
                    showTopOverflowMenu.value = false
                    viewModel.clearAllTasks()
                },
                modifier = Modifier.testTag("menu_clear_all_tasks"),
                leadingIcon = { Icon(AppIcons.delete, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text("Bersihkan Tugas Selesai") },
                // The menu closes first, then completed tasks are purged.
                onClick = {
                    showTopOverflowMenu.value = false
                    viewModel.purgeCompletedTasks()
                },
                modifier = Modifier.testTag("menu_purge_completed_tasks"),
                leadingIcon = { Icon(Icons.Default.DoneAll, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text("Mode Background Tanpa Batas") },
                onClick = { onBatteryModeClick(showTopOverflowMenu, context, viewModel) },
                modifier = Modifier.testTag("menu_battery_unrestricted"),
                leadingIcon = { Icon(Icons.Default.BatteryChargingFull, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text("Pengaturan RPC") },
                onClick = { onSettingsMenuClick(showTopOverflowMenu, selectedTab) },
                modifier = Modifier.testTag("menu_open_rpc_settings"),
                leadingIcon = { Icon(AppIcons.dns, contentDescription = null) }
            )
        }
    }
}

/**
 * Tasks, rules, profiles and uiState come in as the values the caller collected, so a change to
 * any of them recomposes this content.
 */
@Composable
private fun ariaNgStudioAppContent(
    isExpandedScreen: Boolean,
    destinations: List<NavDestination>,
    selectedTab: MutableIntState,
    activeProfile: RpcProfileEntity?,
    viewModel: AriaStudioViewModel,
    prefilledClipboardUri: MutableState<String?>,
    showNewTaskDialog: MutableState<Boolean>,
    tasks: List<DownloadTaskEntity>,
    uiState: AriaStudioUiState,
    rules: List<ScheduleRuleEntity>,
    profiles: List<RpcProfileEntity>,
    innerPadding: PaddingValues
) {
    // innerPadding is applied once here, so the rail and the screens both sit inside the scaffold
    // insets.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        // --- LEFT NAVIGATION RAIL (expanded screens) ---
        if (isExpandedScreen) {
            // The rail exists only on expanded screens. Otherwise the content Box fills the whole
            // row.
            NavigationRail(
                modifier = Modifier.fillMaxHeight(),
                containerColor = MaterialTheme.colorScheme.surface
            ) {
                // Each destination's list index is its tab number. Clicking writes that index into
                // selectedTab, which drives the when below.
                NavRailItems(destinations, selectedTab)
            }
        }

        // --- ACTIVE WORKSPACE CONTENT AREA ---
        Box(modifier = Modifier.weight(1f)) {
            // Tab numbers here must follow the order of destinations, because the rail selects by
            // list index. A value outside 0..3 leaves the workspace empty.
            when (selectedTab.intValue) {
                // With no active profile, the screen shows the embedded engine name and a split
                // count of 32.
                0 -> DownloadsScreen(
                    tasks = tasks,
                    uiState = uiState,
                    activeProfileName = activeProfile?.name ?: "Aria2c Embedded Engine",
                    activeSplitCount = activeProfile?.splitCount ?: 32,
                    onSearchQueryChange = SetSearchQueryRef(viewModel),
                    onStatusFilterChange = SetStatusFilterRef(viewModel),
                    onQueueFilterChange = SetQueueFilterRef(viewModel),
                    onSortByChange = SetSortByRef(viewModel),
                    onTogglePauseResume = ToggleTaskPauseResumeRef(viewModel),
                    onCancelTask = CancelTaskRef(viewModel),
                    onRetryTask = RetryTaskRef(viewModel),
                    onRemoveTask = RemoveCompletedOrErrorTaskRef(viewModel),
                    onTransferToPhone = TransferVpsFileToPhoneRef(viewModel),
                    onOpenFileBrowser = OpenVpsFileBrowserRef(viewModel),
                    onPauseAll = PauseAllTasksRef(viewModel),
                    onResumeAll = ResumeAllTasksRef(viewModel),
                    onClearAll = ClearAllTasksRef(viewModel),
                    onPurgeCompleted = PurgeCompletedTasksRef(viewModel),
                    onSelectTask = { task -> onTaskSelected(viewModel, task) },
                    onPrefillClipboard = { onNewTaskClick(prefilledClipboardUri, showNewTaskDialog) }
                )

                1 -> SchedulerScreen(
                    rules = rules,
                    deviceWifiConnected = uiState.deviceWifiConnected,
                    deviceCharging = uiState.deviceCharging,
                    deviceBatteryPercent = uiState.deviceBatteryPercent,
                    onAddRule = SaveScheduleRuleRef(viewModel),
                    onToggleRule = ToggleScheduleRuleRef(viewModel),
                    onRemoveRule = DeleteScheduleRuleRef(viewModel),
                    onTriggerManualSync = TriggerScheduleRuleNowRef(viewModel)
                )

                // Navigation callbacks use raw tab numbers: 0 is downloads and 3 is RPC settings.
                // These need updating if destinations are reordered.
                2 -> BrowserScreen(
                    defaultDownloadPath = uiState.defaultDownloadPath,
                    fileBrowserUrl = uiState.fileBrowserUrl,
                    hasFileBrowser = uiState.hasFileBrowser,
                    profiles = profiles,
                    onNavigateToFiles = { showTaskListTab(selectedTab) },
                    onNavigateToSettings = { goToTab3(selectedTab) },
                    onAddBrowserFile = ProbeBrowserDownloadRef(viewModel),
                    onTaskAdded = { fileName, dir, index, uri, referer, cookie, size, profile ->
                        onNewTaskSubmit(viewModel, selectedTab, uri, fileName, index, cookie, referer, "", size, profile)
                    }
                )

                // The RPC log console sits under the settings it belongs to.
                3 -> Column {
                    RpcSettingsScreen(
                        profiles = profiles,
                        rpcClient = viewModel.rpcClient,
                        hasFileBrowserOnActive = uiState.hasFileBrowser,
                        onActivateProfile = ActivateRpcProfileRef(viewModel),
                        onSaveProfile = SaveRpcProfileRef(viewModel),
                        onDeleteProfile = DeleteRpcProfileRef(viewModel),
                        onUpdateEngineLimits = UpdateActiveProfileEngineOptionsRef(viewModel),
                        onCopiedMessage = ShowMessageRef(viewModel),
                        modifier = Modifier.weight(1f)
                    )
                    Box(modifier = Modifier.fillMaxWidth().height(200.dp).padding(8.dp).testTag("rpc_log_console")) {
                        GlassLogConsole(viewModel)
                    }
                }
            }
        }
    }
}

// Developer credit area of the main screen header.
// It lays out the gradient badge, the app title and the credit line.
@Composable
private fun DeveloperCreditContent(
    showDeveloperCreditDialog: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DeveloperBadge()

        // Order matters: clip comes before clickable so the ripple stays inside the rounded
        // corners, and padding comes after it so the padded edge is still tappable. Only the title
        // column opens the dialog, not the badge. This code only ever sets the flag to true.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { showDeveloperCreditDialog.value = true }
                .padding(horizontal = 2.dp)
                .testTag("btn_developer_credit")
        ) {
            AriaNgTitleLockup()
            DeveloperCreditCaption()
        }
    }
}

/**
 * Small icon badge used by the main screen credit block.
 */
@Composable
private fun DeveloperBadge() {
    // Clipping before background keeps the gradient inside the rounded shape. The 0.22 alpha keeps
    // the fill faint behind the full-strength icon.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        ElectricCyan.copy(alpha = 0.22f),
                        VioletSwarm.copy(alpha = 0.22f)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 20dp icon is centred in the 36dp box, leaving 8dp on each side. A null description
        // marks it as decorative for accessibility.
        Icon(
            AppIcons.cloudDownload,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ElectricCyan
        )
    }
}

/**
 * Main title plus a small tinted marker used by the app header.
 */
@Composable
private fun AriaNgTitleLockup() {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One line with an ellipsis keeps the row's height fixed, so a long title is cut off
        // rather than wrapping.
        Text(
            "AriaNg Studio",
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.width(6.dp))
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = EmeraldNeon.copy(alpha = 0.16f),
            content = { TitleMarkerLabel() }
        )
    }
}

// The small tinted marker beside the title, on the EmeraldNeon surface AriaNgTitleLockup gives it.
@Composable
private fun TitleMarkerLabel() {
    Text(
        "RPC",
        color = EmeraldNeon,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Developer credit line with a compact verified-style icon.
 */
@Composable
private fun DeveloperCreditCaption() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This icon is decorative, so the caption text carries the meaning.
        Icon(
            AppIcons.checkCircle,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = ElectricCyan
        )
        Text(
            "by Dev_sample",
            color = ElectricCyan,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// Asks the system to exempt the app from battery optimizations; reports when it already is.
private fun ColumnScope.onBatteryModeClick(
    showTopOverflowMenu: MutableState<Boolean>,
    context: Context,
    viewModel: AriaStudioViewModel
) {
    // Closing the menu first means it closes even if the request below throws.
    showTopOverflowMenu.value = false
    // Any exception here, such as no activity handling the settings intent, is swallowed and no
    // message is shown.
    runCatching {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Below API 23, or without a PowerManager, this is false and the else branch reports the
        // mode as already active.
        val shouldRequestExemption = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            powerManager != null &&
            !powerManager.isIgnoringBatteryOptimizations(context.packageName)

        if (shouldRequestExemption) {
            // The action expects a "package:" URI naming this app.
            context.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}")
                )
            )
        } else {
            viewModel.showMessage("Mode Background Tanpa Batas sudah aktif")
        }
    }
}

private fun onSettingsMenuClick(
    showTopOverflowMenu: MutableState<Boolean>,
    selectedTab: MutableIntState
) {
    showTopOverflowMenu.value = false
    // Tab values are list indices in BottomNav, so 3 must stay the position of the settings
    // destination.
    selectedTab.intValue = 3
}

@Composable
private fun NewDownloadFab(
    prefilledClipboardUri: MutableState<String?>,
    showNewTaskDialog: MutableState<Boolean>,
    selectedTab: MutableIntState
) {
    // The button appears only on tab 0.
    if (selectedTab.intValue == 0) {
        // Clearing the prefilled URI makes the dialog open empty rather than with a previous
        // clipboard value.
        ExtendedFloatingActionButton(
            onClick = {
                prefilledClipboardUri.value = ""
                showNewTaskDialog.value = true
            },
            containerColor = ElectricCyan,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            icon = { Icon(Icons.Default.Add, contentDescription = "Unduh Baru") },
            text = { Text("Unduh Baru", fontWeight = FontWeight.Bold) },
            modifier = Modifier.testTag("fab_new_download")
        )
    }
}

@Composable
private fun BottomNav(
    isExpandedScreen: Boolean,
    destinations: List<NavDestination>,
    selectedTab: MutableIntState
) {
    // Expanded screens get no bottom bar from here.
    if (!isExpandedScreen) {
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // Each item's list index is its tab value, so reordering destinations renumbers every
            // tab.
            destinations.forEachIndexed { index, destination ->
                val selected = selectedTab.intValue == index
                NavigationBarItem(
                    selected = selected,
                    onClick = { selectedTab.intValue = index },
                    icon = {
                        BadgedBox(
                            badge = {
                                if (destination.badgeCount > 0) {
                                    // Shown only for counts above zero; zero or negative shows no
                                    // badge.
                                    Badge(containerColor = ElectricCyan) {
                                        Text(destination.badgeCount.toString(), maxLines = 1)
                                    }
                                }
                            }
                        ) {
                            Icon(
                                if (selected) destination.selectedIcon else destination.unselectedIcon,
                                contentDescription = destination.label
                            )
                        }
                    },
                    label = {
                        Text(
                            text = destination.label,
                            overflow = TextOverflow.Visible,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    },
                    alwaysShowLabel = true,
                    modifier = Modifier.testTag("nav_tab_${destination.route}")
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.NavRailItems(
    destinations: List<NavDestination>,
    selectedTab: MutableIntState
) {
    Spacer(modifier = Modifier.height(12.dp))
    destinations.forEachIndexed { index, dest ->
        val isSelected = selectedTab.intValue == index
        NavigationRailItem(
            selected = isSelected,
            onClick = { railTabClick(index, selectedTab) },
            icon = { RailItemIcon(dest, isSelected) },
            label = { RailLabel(dest) },
            modifier = Modifier.testTag("rail_tab_${dest.route}")
        )
    }
}

private fun railTabClick(index: Int, selectedTab: MutableIntState) {
    selectedTab.intValue = index
}

@Composable
private fun RailItemIcon(
    dest: NavDestination,
    isSelected: Boolean
) {
    BadgedBox(
        badge = {
            if (dest.badgeCount > 0) {
                Badge(containerColor = electricCyan) {
                    Text("${dest.badgeCount}", maxLines = 1)
                }
            }
        }
    ) {
        Icon(
            imageVector = if (isSelected) dest.selectedIcon else dest.unselectedIcon,
            contentDescription = dest.label
        )
    }
}

@Composable
private fun RailLabel(dest: NavDestination) {
    // No wrapping and one line keep long labels from growing the rail item's height.
    Text(
        text = dest.label,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall
    )
}

private fun onTaskSelected(viewModel: AriaStudioViewModel, task: com.example.data.DownloadTaskEntity) {
    viewModel.selectTaskForDetail(task.gid)
}

private fun onNewTaskClick(
    prefilledClipboardUri: MutableState<String?>,
    showNewTaskDialog: MutableState<Boolean>
) {
    // The prefilled URI is cleared before the dialog opens, so a value left from an earlier
    // clipboard prefill is not shown.
    prefilledClipboardUri.value = ""
    showNewTaskDialog.value = true
}

private fun onNewTaskSubmit(
    viewModel: AriaStudioViewModel,
    selectedTab: MutableIntState,
    url: String,
    fileName: String,
    splits: Int,
    headers: String,
    referer: String,
    userAgent: String,
    totalBytes: Long,
    targetServerProfile: RpcProfileEntity?
) {
    viewModel.addDownloadTask(
        rawUri = url,
        customTitle = fileName,
        queueName = "Utama",
        splitConnections = splits,
        maxSpeedKb = 0,
        startImmediately = true,
        cookies = headers,
        referer = referer,
        customUserAgent = userAgent,
        knownContentLength = totalBytes,
        forceLocalEngine = targetServerProfile == null,
        targetServerProfile = targetServerProfile
    )
    // Index 0 is the task list tab (the same index showTaskListTab uses), so the new task is shown
    // right after it is added.
    selectedTab.intValue = 0
}

private fun showTaskListTab(selectedTab: MutableIntState) {
    selectedTab.intValue = 0
}

private fun goToTab3(selectedTab: MutableIntState) {
    selectedTab.intValue = 3
}

private fun dismissNewTaskDialog(showNewTaskDialog: MutableState<Boolean>) {
    showNewTaskDialog.value = false
}

private fun onNewTaskConfirm(
    viewModel: AriaStudioViewModel,
    selectedTab: MutableIntState,
    uri: String,
    title: String,
    queue: String,
    splits: Int,
    speedKb: Int,
    startNow: Boolean
) {
    // Arguments are positional, so this order must match the parameter order of addDownloadTask.
    viewModel.addDownloadTask(uri, title, queue, splits, speedKb, startNow)
    selectedTab.intValue = 0
}

private fun dismissDeveloperCredit(showDeveloperCreditDialog: MutableState<Boolean>) {
    showDeveloperCreditDialog.value = false
}

private fun clearTaskDetail(viewModel: AriaStudioViewModel) {
    // Passing null clears the task shown in the detail view.
    viewModel.selectTaskForDetail(null)
}

private fun onTaskConfigChanged(
    viewModel: AriaStudioViewModel,
    selectedTask: com.example.data.DownloadTaskEntity,
    speedKb: Int,
    queue: String,
    conns: Int
) {
    viewModel.updateTaskConfiguration(selectedTask.gid, speedKb, queue, conns)
}

private fun onMoveQueue(
    viewModel: AriaStudioViewModel,
    selectedTask: com.example.data.DownloadTaskEntity,
    dir: String
) {
    viewModel.moveTaskQueuePosition(selectedTask.gid, dir)
}

private fun onDeleteTask(
    viewModel: AriaStudioViewModel,
    selectedTask: com.example.data.DownloadTaskEntity
) {
    viewModel.deleteTask(selectedTask.gid)
}

private fun onVerifyChecksum(
    viewModel: AriaStudioViewModel,
    selectedTask: com.example.data.DownloadTaskEntity
) {
    viewModel.verifyChecksumNow(selectedTask)
}

private fun onDismissPending(viewModel: AriaStudioViewModel) {
    viewModel.dismissPendingSessionTasksPrompt()
}

@Composable
private fun PendingTasksText(pausedTasks: List<com.example.data.DownloadTaskEntity>) {
    // Precondition: pausedTasks must not be empty, because first() throws NoSuchElementException
    // on an empty list. Only the first task's title is named; the count covers the rest.
    Text(
        text = "Ditemukan ${pausedTasks.size} tugas terjeda dari sesi sebelumnya (" +
                "${pausedTasks.first().title}). Pilih Lanjutkan untuk mengunduh kembali atau Hapus untuk membersihkan Dasbor.",
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
fun ResumePendingButton(viewModel: AriaStudioViewModel) {
    Button(
        onClick = { viewModel.resumePendingSessionTasks() },
        colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = MaterialTheme.colorScheme.onPrimary)
    ) {
        Text("▶️ 恢复所有待启动任务", fontWeight = FontWeight.Bold)
    }
}

@Composable
fun DeletePendingButton(viewModel: AriaStudioViewModel) {
    // Each tap calls the view model directly, with no confirmation step in between.
    TextButton(
        modifier = Modifier.testTag("btn_session_delete"),
        onClick = { viewModel.deletePendingSessionTasks() }
    ) {
        Text("🗑️ 废弃并清空本次待恢复快照", fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GlassLogConsole(viewModel: AriaStudioViewModel) {
    // Collecting here recomposes the console on every emission of the ui state, and each new
    // rpcLogs replaces the whole list that is shown.
    val logs = viewModel.uiState.collectAsState().value.rpcLogs
    
    GlassCard(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            Text(
                text = "> 实时系统流水终端",
                style = MaterialTheme.typography.labelSmall,
                color = ElectricCyan,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            
            // With reverseLayout false, the first element of logs sits at the top and later
            // entries follow below it in list order.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                reverseLayout = false,
                contentPadding = PaddingValues(bottom = 4.dp)
            ) {
                // No key is given, so rows are tracked by position and identical log lines still
                // each get their own row.
                items(logs) { logLine ->
                    Text(
                        text = "› $logLine",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.LightGray,
                        modifier = Modifier.padding(vertical = 2.dp),
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

// Translucent rounded card with a faint border, the frame of the log console.
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier.border(1.dp, ElectricCyan.copy(alpha = 0.25f), RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        content = content
    )
}
