package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.Modifier
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import com.example.ui.navigation.NavDestination
import com.example.ui.screens.BrowserScreen
import com.example.ui.screens.DownloadsScreen
import com.example.ui.screens.RpcSettingsScreen
import com.example.ui.screens.SchedulerScreen
import com.example.ui.viewmodel.AriaStudioUiState
import com.example.ui.viewmodel.AriaStudioViewModel

/**
 * Shared state is passed in as State holders and read with .value during composition, so changes
 * to tasks, rules, profiles or uiState recompose this content.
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
    tasks: State<List<DownloadTaskEntity>>,
    uiState: State<AriaStudioUiState>,
    rules: State<List<ScheduleRuleEntity>>,
    profiles: State<List<RpcProfileEntity>>,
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
                destinations.forEachIndexed { index, destination ->
                    val selected = selectedTab.intValue == index
                    NavigationRailItem(
                        selected = selected,
                        onClick = { selectedTab.intValue = index },
                        icon = { Icon(destination.icon, contentDescription = destination.label) },
                        label = { Text(destination.label) },
                        alwaysShowLabel = true
                    )
                }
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
                    tasks = tasks.value,
                    uiState = uiState.value,
                    activeProfileName = activeProfile?.name ?: "Aria2c Embedded Engine",
                    activeSplitCount = activeProfile?.splitCount ?: 32,
                    onNewTaskLink = viewModel::addTaskLink,
                    onNewTaskTorrent = viewModel::addTaskTorrent,
                    onAddTaskMetalink = viewModel::addTaskMetalink,
                    onPauseTask = viewModel::pauseTask,
                    onResumeTask = viewModel::resumeTask,
                    onRemoveTask = viewModel::removeTask,
                    onSetUseHardware = viewModel::setUseHardware,
                    onSetNetworkLimit = viewModel::setNetworkLimit,
                    onSetManageSource = viewModel::setManageSource,
                    onSetToggleModeId = viewModel::setToggleModeId,
                    onSelectTask = { task -> viewModel.setActiveTaskInfoId(task.id) },
                    onPauseAll = viewModel::pauseAll,
                    onResumeAll = viewModel::resumeAll,
                    onSetSpeedGraphVisible = viewModel::setSpeedGraphVisible,
                    onSetExecuteHooks = viewModel::setExecuteHooks,
                    onPrefillClipboard = {
                        prefilledClipboardUri.value = null
                        showNewTaskDialog.value = true
                    }
                )

                1 -> SchedulerScreen(
                    rules = rules.value,
                    deviceWifiConnected = uiState.value.deviceWifiConnected,
                    deviceCharging = uiState.value.deviceCharging,
                    deviceBatteryPercent = uiState.value.deviceBatteryPercent,
                    onAddRule = viewModel::addRule,
                    onToggleRule = viewModel::toggleRule,
                    onRemoveRule = viewModel::removeRule,
                    onTriggerManualSync = viewModel::triggerManualSync
                )

                // Navigation callbacks use raw tab numbers: 0 is downloads and 3 is RPC settings.
                // These need updating if destinations are reordered.
                2 -> BrowserScreen(
                    defaultDownloadPath = uiState.value.defaultDownloadPath,
                    fileBrowserUrl = uiState.value.fileBrowserUrl,
                    hasFileBrowser = uiState.value.hasFileBrowser,
                    profiles = profiles.value,
                    onNavigateToFiles = { selectedTab.intValue = 0 },
                    onNavigateToSettings = { selectedTab.intValue = 3 },
                    onAddBrowserFile = viewModel::triggerDownloadFile,
                    onTaskAdded = { fileName, dir, index, uri, referer, cookie, size, profile ->
                        viewModel.addBrowserTask(fileName, dir, index, uri, referer, cookie, size, profile)
                        selectedTab.intValue = 0
                    }
                )

                3 -> RpcSettingsScreen(
                    profiles = profiles.value,
                    rpcClient = viewModel.rpcClient,
                    hasFileBrowser = uiState.value.hasFileBrowser,
                    onSaveProfile = viewModel::saveProfile,
                    onDuplicateProfile = viewModel::duplicateProfile,
                    onSetActive = viewModel::setActiveProfile,
                    onDeleteProfile = viewModel::deleteProfile,
                    onClearAllData = viewModel::clearAllData
                )
            }
        }
    }
}
