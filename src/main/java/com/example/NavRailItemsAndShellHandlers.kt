/*
 * Builds the navigation rail's items and holds the shell's event handlers, which either write the
 * shell's remembered state holders or pass a task's gid or fields on to AriaStudioViewModel. Each
 * rail item's list index is its tab value, so a click stores that index in selectedTab, the same
 * holder that the bottom bar and the workspace switch read. The handlers that add a task then move
 * to tab 0, and the settings helper uses tab 3, so these numbers depend on the order of
 * destinations. State writes go through the small setters at the end, which assign the holders
 * directly.
 */
package com.example

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.RpcProfileEntity
import com.example.ui.theme.electricCyan
import com.example.ui.viewmodel.AriaStudioViewModel

@Composable
internal fun ColumnScope.NavRailItems(
    destinations: List<NavDestination>,
    selectedTab: MutableIntState
) {
    // The 12dp spacer puts the first item below the rail's top edge, ahead of the items loop.
    Spacer(modifier = Modifier.height(12.dp))
    destinations.forEachIndexed { index, dest ->
        val isSelected = selectedTabValue(selectedTab) == index
        // The "rail_tab_" prefix differs from the bottom bar's "nav_tab_", so tests can tell the
        // rail's items from the bar's even when they share a route.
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
    setSelectedTab(selectedTab, index)
}

@Composable
private fun RailItemIcon(
    dest: NavDestination,
    isSelected: Boolean
) {
    // The badge slot stays empty unless badgeCount is above zero, so a count of 0 draws only the
    // icon and a count of 3 draws a cyan badge reading "3".
    BadgedBox(
        badge = {
            if (dest.badgeCount > 0) {
                Badge(containerColor = electricCyan) {
                    Text("${dest.badgeCount}", maxLines = 1)
                }
            }
        }
    ) {
        // The icon swaps between the two variants on isSelected, which is worked out per item from
        // selectedTab in NavRailItems.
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

/**
 * Only the gid goes to the view model; clearTaskDetail clears the same selection by passing null.
 */
internal fun onTaskSelected(viewModel: AriaStudioViewModel, task: com.example.data.DownloadTaskEntity) {
    viewModel.selectTaskForDetail(task.gid)
}

private fun onNewTaskClick(
    prefilledClipboardUri: MutableState<String>,
    showNewTaskDialog: MutableState<Boolean>
) {
    // The prefilled URI is cleared before the dialog opens, so a value left from an earlier
    // clipboard prefill is not shown.
    setPrefilledClipboardUri(prefilledClipboardUri, "")
    setShowNewTaskDialog(showNewTaskDialog, true)
}

internal fun onNewTaskSubmit(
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
    // A null targetServerProfile sets forceLocalEngine to true, and a non-null profile sets it to
    // false and is passed along. The queue is fixed to "Utama", maxSpeedKb is 0 and
    // startImmediately is true; the headers argument is sent on as cookies.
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
    setSelectedTab(selectedTab, 0)
}

private fun showTaskListTab(selectedTab: MutableIntState) {
    setSelectedTab(selectedTab, 0)
}

/**
 * Must name the same tab as onSettingsMenuClick, which also writes 3, and both break if the
 * settings destination moves.
 */
private fun showRpcSettingsTab(selectedTab: MutableIntState) {
    setSelectedTab(selectedTab, 3)
}

private fun dismissNewTaskDialog(showNewTaskDialog: MutableState<Boolean>) {
    setShowNewTaskDialog(showNewTaskDialog, false)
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
    // Parameters of addDownloadTask after startImmediately are not passed, so their defaults
    // apply; like onNewTaskSubmit, this then returns to the task list.
    setSelectedTab(selectedTab, 0)
}

private fun dismissDeveloperCredit(showDeveloperCreditDialog: MutableState<Boolean>) {
    setShowDeveloperCreditDialog(showDeveloperCreditDialog, false)
}

internal fun clearTaskDetail(viewModel: AriaStudioViewModel) {
    // Passing null clears the task shown in the detail view.
    viewModel.selectTaskForDetail(null)
}

internal fun onTaskConfigChanged(
    viewModel: AriaStudioViewModel,
    selectedTask: com.example.data.DownloadTaskEntity,
    speedKb: Int,
    queue: String,
    conns: Int
) {
    // Speed, queue and connection count go on in this positional order, keyed by the task's gid.
    viewModel.updateTaskConfiguration(selectedTask.gid, speedKb, queue, conns)
}

internal fun onMoveQueue(
    viewModel: AriaStudioViewModel,
    selectedTask: com.example.data.DownloadTaskEntity,
    dir: String
) {
    // dir is passed through as given, with no check here on its value.
    viewModel.moveTaskQueuePosition(selectedTask.gid, dir)
}

internal fun onDeleteTask(
    viewModel: AriaStudioViewModel,
    selectedTask: com.example.data.DownloadTaskEntity
) {
    viewModel.deleteTask(selectedTask.gid)
}

internal fun onVerifyChecksum(
    viewModel: AriaStudioViewModel,
    selectedTask: com.example.data.DownloadTaskEntity
) {
    // Unlike the other task handlers, this passes the whole entity and not only its gid.
    viewModel.verifyChecksumNow(selectedTask)
}

internal fun onDismissPending(viewModel: AriaStudioViewModel) {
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

// Reads and writes of the shell's state holders, in the form the handlers above use.
private fun selectedTabValue(selectedTab: MutableIntState): Int = selectedTab.intValue

/**
 * Writing a snapshot state holder makes every composable that read it during composition
 * recompose, which is how a tab change reaches the rail, the bottom bar and the workspace.
 */
private fun setSelectedTab(selectedTab: MutableIntState, index: Int) {
    selectedTab.intValue = index
}

private fun setPrefilledClipboardUri(prefilledClipboardUri: MutableState<String>, uri: String) {
    prefilledClipboardUri.value = uri
}

private fun setShowNewTaskDialog(showNewTaskDialog: MutableState<Boolean>, show: Boolean) {
    showNewTaskDialog.value = show
}

private fun setShowDeveloperCreditDialog(showDeveloperCreditDialog: MutableState<Boolean>, show: Boolean) {
    showDeveloperCreditDialog.value = show
}
