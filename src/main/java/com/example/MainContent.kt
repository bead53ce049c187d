/*
 * Lays out the app's main screen as a row: a navigation rail on expanded screens, then a content
 * box that fills the remaining width. The rail and the content share the caller's selectedTab
 * holder. Rail items write an index into it, and the when block reads it to compose one of four
 * screens. Screen callbacks are built from the view model by the Ref helpers. The State holders
 * are read through .value during composition, so a change to any of them recomposes this content.
 */
package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import com.example.ui.screens.BrowserScreen
import com.example.ui.screens.DownloadsScreen
import com.example.ui.screens.RpcSettingsScreen
import com.example.ui.screens.SchedulerScreen
import com.example.ui.viewmodel.AriaStudioUiState
import com.example.ui.viewmodel.AriaStudioViewModel

/**
 * The caller owns every holder passed in. This function only reads tasks, uiState, rules and
 * profiles. It writes selectedTab, prefilledClipboardUri and showNewTaskDialog only from
 * callbacks, never while composing.
 */
@Composable
internal fun mainContent(
    isExpandedScreen: Boolean,
    destinations: List<NavDestination>,
    selectedTab: MutableIntState,
    activeProfile: RpcProfileEntity?,
    viewModel: AriaStudioViewModel,
    prefilledClipboardUri: MutableState<String>,
    showNewTaskDialog: MutableState<Boolean>,
    tasks: State<List<DownloadTaskEntity>>,
    uiState: State<AriaStudioUiState>,
    rules: State<List<ScheduleRuleEntity>>,
    profiles: State<List<RpcProfileEntity>>,
    innerPadding: PaddingValues
) {
    // Applying innerPadding once on the row keeps both the rail and the content inside the same
    // insets.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
    ) {
        // --- LEFT NAVIGATION RAIL (expanded screens) ---
        if (isExpandedScreen) {
            // The rail is composed only when isExpandedScreen is true. Otherwise the row holds
            // just the content box.
            NavigationRail(
                modifier = Modifier.fillMaxHeight(),
                containerColor = MaterialTheme.colorScheme.surface
            ) {
                // NavRailItems receives the same selectedTab holder that the when block below
                // reads.
                NavRailItems(destinations, selectedTab)
            }
        }

        // --- ACTIVE WORKSPACE CONTENT AREA ---
        Box(modifier = Modifier.weight(1f)) {
            // Each tab number is the position of a destination, so 0 to 3 must match the
            // destinations order. Any other value matches no branch and leaves the box empty,
            // apart from the console check below.
            when (selectedTab.intValue) {
                // With no active profile, the screen shows the name "Aria2c Embedded Engine" and a
                // split count of 32. onAddTask resets the prefilled URI before raising the dialog
                // flag, so a value left from an earlier prefill is not carried into a dialog
                // opened by hand.
                0 -> DownloadsScreen(
                    tasks = tasks.value,
                    uiState = uiState.value,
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
                    onClearAll = ClearAllTasksRef(viewModel),
                    onPurgeCompleted = PurgeCompletedTasksRef(viewModel),
                    onSelectTask = { task -> onTaskSelected(viewModel, task) },
                    onPauseAll = PauseAllTasksRef(viewModel),
                    onResumeAll = ResumeAllTasksRef(viewModel),
                    onAddTask = {
                        prefilledClipboardUri.value = ""
                        showNewTaskDialog.value = true
                    }
                )

                // The device and scheduler fields all come from one uiState snapshot. A change to
                // any uiState field recomposes this screen.
                1 -> SchedulerScreen(
                    rules = rules.value,
                    deviceWifiConnected = uiState.value.deviceWifiConnected,
                    deviceCharging = uiState.value.deviceCharging,
                    deviceBatteryPercent = uiState.value.deviceBatteryPercent,
                    activeSchedulerBanner = uiState.value.activeSchedulerBanner,
                    activeSchedulerSpeedCapKb = uiState.value.activeSchedulerSpeedCapKb,
                    onAddRule = SaveScheduleRuleRef(viewModel),
                    onToggleRule = ToggleScheduleRuleRef(viewModel),
                    onRemoveRule = DeleteScheduleRuleRef(viewModel),
                    onTriggerRuleNow = TriggerScheduleRuleNowRef(viewModel)
                )

                // onTaskAdded uses raw tab numbers: 0 is downloads.
                // These need updating if destinations are reordered.
                2 -> BrowserScreen(
                    defaultDownloadPath = uiState.value.defaultDownloadPath,
                    profiles = profiles.value,
                    onProbeDownload = ProbeBrowserDownloadRef(viewModel),
                    onTaskAdded = { url, fileName, splits, cookies, referer, userAgent, size, profile ->
                        onNewTaskSubmit(viewModel, selectedTab, url, fileName, splits, cookies, referer, userAgent, size, profile)
                    }
                )

                // The screen gets the view model's rpcClient directly, alongside callbacks for
                // profile activation, saving, deletion and engine limits.
                3 -> RpcSettingsScreen(
                    profiles = profiles.value,
                    rpcClient = viewModel.rpcClient,
                    hasFileBrowserOnActive = uiState.value.hasFileBrowser,
                    onActivateProfile = ActivateRpcProfileRef(viewModel),
                    onSaveProfile = SaveRpcProfileRef(viewModel),
                    onDeleteProfile = DeleteRpcProfileRef(viewModel),
                    onUpdateEngineLimits = UpdateActiveProfileEngineOptionsRef(viewModel),
                    onCopiedMessage = ShowMessageRef(viewModel),
                    // Leaves room for the log console below.
                    modifier = Modifier.padding(bottom = 200.dp)
                )
            }
            // The RPC log console sits under the settings it belongs to.
            if (selectedTab.intValue == 3) {
                // Aligned to the bottom of the content box, this 200dp strip overlays the settings
                // screen's 200dp bottom padding. Both heights must change together, or the console
                // will cover settings or leave a gap. The test tag lets UI tests find the console.
                Box(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(200.dp)
                        .padding(8.dp).testTag("rpc_log_console")
                ) {
                    // The console is given the whole view model, not a narrower set of callbacks.
                    GlassLogConsole(viewModel)
                }
            }
        }
    }
}

// The rail's first items, icon and label only; NavRailItems (badges, test tags) is the one shown.
@Composable
private fun ColumnScope.plainRailItems(
    destinations: List<NavDestination>,
    selectedTab: MutableIntState
) {
    // Each item's index is the tab number it writes on click. For example, the third destination
    // sets selectedTab to 2, which the when block in mainContent maps to BrowserScreen.
    destinations.forEachIndexed { index, destination ->
        val selected = selectedTab.intValue == index
        // selectedIcon is used whether or not the item is selected, and alwaysShowLabel keeps the
        // label visible on unselected items too. The label doubles as the icon's content
        // description.
        NavigationRailItem(
            selected = selected,
            onClick = { selectedTab.intValue = index },
            icon = { Icon(destination.selectedIcon, contentDescription = destination.label) },
            label = { Text(destination.label) },
            alwaysShowLabel = true
        )
    }
}
