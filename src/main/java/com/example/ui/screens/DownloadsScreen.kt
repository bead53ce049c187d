/*
 * Renders the downloads tab as one lazy list: a controls header, then a card for each task that
 * passes the current search, filters and sort. visibleTasks builds the shown list from the raw
 * tasks and the UI state on every recomposition. DownloadsScreen passes that list to the cards and
 * builds its chip rows from the same state. Nothing is kept here between calls: every user action
 * leaves through a callback, and the screen changes only when new tasks or a new state come back
 * in. TaskCard picks its note and buttons from the task's status and protocol strings, and the
 * small actions go through CompactButton for shared padding and test tags.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.DownloadTaskEntity
import com.example.data.FormatUtils
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import com.example.ui.theme.AppIcons
import com.example.ui.theme.amberPulse
import com.example.ui.theme.coralError
import com.example.ui.theme.electricCyan
import com.example.ui.theme.emeraldNeon
import com.example.ui.viewmodel.AriaStudioUiState
import com.example.ui.viewmodel.TaskQueuePositionComparator

// Sort keys stored by the view model's setSortBy, with their labels; QUEUE_ORDER is the default.
private val sortOptions = listOf(
    "QUEUE_ORDER" to "Urutan Antrean",
    "NAME" to "Nama",
    "SIZE" to "Ukuran",
    "NEWEST" to "Terbaru"
)

/**
 * The tasks the list shows: the search query (name or GID), the status and queue filters ("ALL"
 * passes every task), in the order sortBy sets.
 */
fun visibleTasks(tasks: List<DownloadTaskEntity>, uiState: AriaStudioUiState): List<DownloadTaskEntity> {
    // Trimming means a query of only spaces filters nothing, while the text field and its clear
    // button still see the untrimmed value; for example "  abc " matches a title "MyABC.iso"
    // because only "abc" is compared.
    val query = uiState.searchQuery.trim()
    // All three tests must pass for a task to stay. Title and GID are both matched as
    // case-insensitive substrings, so "7f" keeps any task whose GID contains "7F". Status and
    // queue are compared as exact strings, so the filter keys must be spelled the same as the
    // stored values.
    val shown = tasks.filter { task ->
        (query.isEmpty() || task.title.contains(query, ignoreCase = true) || task.gid.contains(query, ignoreCase = true)) &&
            (uiState.selectedStatusFilter == "ALL" || task.status == uiState.selectedStatusFilter) &&
            (uiState.selectedQueueFilter == "ALL" || task.queueName == uiState.selectedQueueFilter)
    }
    // Filtering runs first, so only the kept tasks are sorted, and every branch returns a new list
    // without touching tasks. The sorts are stable, so ties such as two equal totalBytes keep
    // their input order. Any sortBy other than the three listed, including "QUEUE_ORDER" or an
    // unknown string, falls to TaskQueuePositionComparator. NAME lowercases titles, so "beta"
    // sorts after "Alpha".
    return when (uiState.sortBy) {
        "NAME" -> shown.sortedBy { it.title.lowercase() }
        "SIZE" -> shown.sortedByDescending { it.totalBytes }
        "NEWEST" -> shown.sortedByDescending { it.createdAt }
        else -> shown.sortedWith(TaskQueuePositionComparator())
    }
}

/**
 * The downloads tab: search, filters and sort over the task list, each task with the buttons its
 * status allows. The callbacks are the view model's (the *Ref classes).
 */
@Composable
fun DownloadsScreen(
    tasks: List<DownloadTaskEntity>,
    uiState: AriaStudioUiState,
    activeProfileName: String,
    activeSplitCount: Int,
    onSearchQueryChange: (String) -> Unit,
    onStatusFilterChange: (String) -> Unit,
    onQueueFilterChange: (String) -> Unit,
    onSortByChange: (String) -> Unit,
    onTogglePauseResume: (DownloadTaskEntity) -> Unit,
    onCancelTask: (DownloadTaskEntity) -> Unit,
    onRetryTask: (DownloadTaskEntity) -> Unit,
    onRemoveTask: (DownloadTaskEntity) -> Unit,
    onTransferToPhone: (DownloadTaskEntity) -> Unit,
    onOpenFileBrowser: (DownloadTaskEntity?) -> Unit,
    onPauseAll: () -> Unit,
    onResumeAll: () -> Unit,
    onClearAll: () -> Unit,
    onPurgeCompleted: () -> Unit,
    onSelectTask: (DownloadTaskEntity) -> Unit,
    onAddTask: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Computed on every run of this composable and not remembered, so a change to tasks or to any
    // uiState field read by visibleTasks shows up in the next recomposition.
    val shownTasks = visibleTasks(tasks, uiState)
    // The header, the task cards and the bottom spacer are all items of this one lazy list, so the
    // header scrolls away with the tasks instead of staying pinned.
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
        modifier = modifier.fillMaxSize().testTag("task_list")
    ) {
        // Keys share one space with the task GIDs used below, so a task whose gid is exactly
        // "controls" would clash with this header item.
        item(key = "controls") {
            Column {
                Text(
                    text = activeProfileName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 8.dp)
                )
                // The speed comes from uiState.totalDownloadSpeed, not from the filtered tasks, so
                // it does not change when filters hide tasks; with a split count of 16 the line
                // starts "16x Split · ".
                Text(
                    text = "${activeSplitCount}x Split · ${FormatUtils.formatSpeed(uiState.totalDownloadSpeed)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The field is fully controlled: it shows uiState.searchQuery and each keystroke
                // goes to onSearchQueryChange, so typed text appears only after the new query is
                // written back into uiState.
                OutlinedTextField(
                    value = uiState.searchQuery,
                    onValueChange = onSearchQueryChange,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("input_search_tasks"),
                    placeholder = { Text(
                        text = "Cari nama file atau GID…"
                    ) },
                    /*
                     * With a null content description, screen readers skip this icon.
                     */
                    leadingIcon = { Icon(
                        imageVector = AppIcons.search,
                        contentDescription = null
                    ) },
                    /*
                     * Unlike the search icon, this one is announced to screen readers as "Bersihkan".
                     */
                    trailingIcon = if (uiState.searchQuery.isEmpty()) null else {
                        {
                            // Clearing sends an empty string through the same callback as typing,
                            // which also removes this button because the trailing icon is null for
                            // an empty query.
                            IconButton(onClick = { onSearchQueryChange("") }, modifier = Modifier.testTag("btn_clear_search")) { Icon(
                                imageVector = AppIcons.clear,
                                contentDescription = "Bersihkan"
                            ) }
                        }
                    }
                )
                // The bulk actions scroll sideways instead of wrapping; this row and each ChipRow
                // remember their own scroll state.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp)
                ) {
                    // Unlike the CompactButton actions beside it, this is a filled Button and
                    // keeps its default padding.
                    Button(onClick = onAddTask, modifier = Modifier.testTag("btn_add_task")) {
                        /*
                         * The icon has no description because the label beside it already names the action.
                         * Content width is 18dp icon + 8dp gap + label width.
                         */
                        Icon(
                            imageVector = AppIcons.add,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(
                            modifier = Modifier.width(8.dp)
                        )
                        // maxLines = 1 keeps the label from wrapping inside the row.
                        Text(
                            text = "Tambah Tugas",
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                    // These bulk callbacks take no arguments, so the filtered view is not handed
                    // to them; what they act on is decided outside this screen.
                    CompactButton("btn_pause_all", onPauseAll) { Text("Jeda Semua", maxLines = 1) }
                    CompactButton("btn_resume_all", onResumeAll) { Text("Lanjutkan Semua", maxLines = 1) }
                    CompactButton("btn_purge_completed", onPurgeCompleted) { Text("Bersihkan Selesai", maxLines = 1) }
                    // Only this bulk action has its label coloured coralError, which sets it apart
                    // from the other three.
                    CompactButton("btn_clear_all", onClearAll) { Text("Hapus Semua", color = coralError, maxLines = 1) }
                }
                // Status chip keys are the TaskStatus names, the same strings visibleTasks
                // compares with task.status; the chips follow the enum's declaration order after
                // "Semua".
                ChipRow(
                    options = listOf("ALL" to "Semua") + TaskStatus.entries.map { it.name to it.label },
                    selected = uiState.selectedStatusFilter,
                    tagPrefix = "filter_status_",
                    onSelect = onStatusFilterChange
                )
                // Queue chips come from every task, not only the filtered ones, and distinct keeps
                // first-seen order: queues "main", "bulk", "main" give the chips Semua Antrean,
                // main, bulk. If the selected queue no longer appears in tasks, no chip is on and
                // the list stays filtered to that queue until another chip is picked.
                ChipRow(
                    options = listOf("ALL" to "Semua Antrean") + tasks.map { it.queueName }.distinct().map { it to it },
                    selected = uiState.selectedQueueFilter,
                    tagPrefix = "filter_queue_",
                    onSelect = onQueueFilterChange
                )
                // Sort chips use the fixed sortOptions keys; an unknown sortBy value lights no
                // chip but still sorts by queue position in visibleTasks.
                ChipRow(options = sortOptions, selected = uiState.sortBy, tagPrefix = "sort_", onSelect = onSortByChange)
            }
        }
        // Keyed by gid so each card keeps its identity when sorting or filtering moves it.
        // LazyColumn requires unique keys, so two tasks with the same gid in shownTasks would
        // throw during layout.
        items(shownTasks, key = { it.gid }) { task ->
            TaskCard(
                task = task,
                hasFileBrowser = uiState.hasFileBrowser,
                onTogglePauseResume = onTogglePauseResume,
                onCancelTask = onCancelTask,
                onRetryTask = onRetryTask,
                onRemoveTask = onRemoveTask,
                onTransferToPhone = onTransferToPhone,
                onOpenFileBrowser = onOpenFileBrowser,
                onSelectTask = onSelectTask
            )
        }
        /*
         * This item has no content, only 80dp of empty height, so it adds that much space to the list
         * wherever it is placed.
         */
        item {
            Spacer(
                modifier = Modifier.height(80.dp)
            )
        }
    }
}

/** One row of filter chips; the chip whose key equals [selected] is on. */
@Composable
private fun ChipRow(
    options: List<Pair<String, String>>,
    selected: String,
    tagPrefix: String,
    onSelect: (String) -> Unit
) {
    // options order is the display order; an empty list leaves an empty, full-width row.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
    ) {
        // Each chip reports its key, not its label, and its tag is tagPrefix plus key, so "sort_"
        // and "NAME" give "sort_NAME". If no key equals selected, no chip is on, and repeated keys
        // would light several chips.
        options.forEach { (key, label) ->
            FilterChip(
                selected = key == selected,
                onClick = { onSelect(key) },
                label = { Text(label, maxLines = 1) },
                modifier = Modifier.testTag(tagPrefix + key)
            )
        }
    }
}

/**
 * Draws one task: title, status line, progress, an optional error and note, then a row of actions
 * chosen by the status string. A click anywhere on the card and a click on the detail icon both
 * call onSelectTask, while the action buttons call their own callbacks with this task.
 * hasFileBrowser chooses between the server note and the File Browser button for finished
 * ARIA2_RPC tasks.
 */
@Composable
private fun TaskCard(
    task: DownloadTaskEntity,
    hasFileBrowser: Boolean,
    onTogglePauseResume: (DownloadTaskEntity) -> Unit,
    onCancelTask: (DownloadTaskEntity) -> Unit,
    onRetryTask: (DownloadTaskEntity) -> Unit,
    onRemoveTask: (DownloadTaskEntity) -> Unit,
    onTransferToPhone: (DownloadTaskEntity) -> Unit,
    onOpenFileBrowser: (DownloadTaskEntity?) -> Unit,
    onSelectTask: (DownloadTaskEntity) -> Unit
) {
    // A status string with no matching TaskStatus name is shown as the raw string instead of being
    // hidden.
    val statusLabel = TaskStatus.entries.firstOrNull { it.name == task.status }?.label ?: task.status
    // Same fallback for the protocol: the enum's badge when the name matches, the stored protocol
    // string otherwise.
    val protocolBadge = TaskProtocol.entries.firstOrNull { it.name == task.protocol }?.badge ?: task.protocol
    val noteShape = RoundedCornerShape(8.dp)
    // The whole card is clickable and tagged with the gid; the buttons inside it consume their own
    // clicks, so pressing one does not also select the task.
    Card(onClick = { onSelectTask(task) }, modifier = Modifier.fillMaxWidth().testTag("task_item_${task.gid}")) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column all the width left after the detail icon button, so
                // a long title ellipsizes instead of pushing the icon off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(task.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // queuePosition is printed as stored after "#"; queue "main" and position 3
                    // read "main #3".
                    Text(
                        text = "$statusLabel · $protocolBadge · ${task.queueName} #${task.queuePosition}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("task_status_${task.gid}")
                    )
                }
                IconButton(onClick = { onSelectTask(task) }, modifier = Modifier.testTag("btn_task_detail_${task.gid}")) { Icon(
                    imageVector = AppIcons.moreVert,
                    contentDescription = "Detail Tugas",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                ) }
            }
            // The indicator reads task.progress through the lambda and treats it as a fraction
            // from 0 to 1. ERROR is the only status that turns the bar coralError; every other
            // status uses electricCyan.
            LinearProgressIndicator(
                progress = { task.progress },
                color = if (task.status == "ERROR") coralError else electricCyan,
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
            )
            // Every number goes through FormatUtils, so units and the text for an unknown or zero
            // ETA are decided there, not in this card.
            Text(
                text = "${FormatUtils.formatBytes(task.completedBytes)} / ${FormatUtils.formatBytes(task.totalBytes)} · " +
                    "${FormatUtils.formatSpeed(task.downloadSpeed)} · ETA ${FormatUtils.formatEta(task.etaSeconds)}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("task_progress_${task.gid}")
            )
            // A non-null errorMessage adds a line for any status, not only ERROR; an empty string
            // would still add an empty line.
            task.errorMessage?.let { Text(it, color = coralError, style = MaterialTheme.typography.bodySmall) }
            // complete gates both notes below; any other status, or a COMPLETE task with another
            // protocol, draws no note.
            val complete = task.status == "COMPLETE"
            // The two branches need different protocols, so at most one note shows.
            if (complete && task.protocol == "VPS_TO_PHONE") {
                Surface(color = emeraldNeon.copy(alpha = 0.12f), shape = noteShape, modifier = Modifier.padding(top = 6.dp)) {
                    /*
                     * The text is fixed, so the path it shows is part of the string and not read from storage.
                     * Padding adds 20dp to the width and 16dp to the height around the text.
                     */
                    Text(
                        text = "✓ Pindah ke HP Selesai · Tersimpan di /sdcard/Download",
                        color = emeraldNeon,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(
                            horizontal = 10.dp,
                            vertical = 8.dp
                        )
                    )
                }
            } else if (complete && task.protocol == "ARIA2_RPC" && !hasFileBrowser) {
                // This note appears when no File Browser is available, the same case in which the
                // action row below shows only a transfer button and the delete icon.
                Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = noteShape, modifier = Modifier.padding(top = 6.dp)) {
                    Text(
                        text = "File tersimpan di server sesuai dir aria2.conf (ambil via FTP/SCP)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(
                            horizontal = 10.dp,
                            vertical = 8.dp
                        )
                    )
                }
            }
            // The action row scrolls sideways so the buttons never wrap, and each card keeps its
            // own scroll state.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Status is matched as a plain string, so this when has no exhaustiveness check:
                // any status other than ACTIVE, WAITING, PAUSED, COMPLETE and ERROR leaves the row
                // empty.
                when (task.status) {
                    "ACTIVE", "WAITING" -> {
                        // ACTIVE and WAITING both show Jeda through the toggle callback; the card
                        // passes only the task, so what the toggle does is left to the callback.
                        CompactButton("btn_task_toggle_${task.gid}", { onTogglePauseResume(task) }) {
                            /*
                             * The icon tint and label color use one theme color so the pair reads as a single control;
                             * change both together. Content width is 15dp icon + 5dp gap + label width.
                             */
                            Icon(
                                imageVector = AppIcons.pause,
                                contentDescription = "Jeda",
                                modifier = Modifier.size(15.dp),
                                tint = amberPulse
                            )
                            Spacer(
                                modifier = Modifier.width(5.dp)
                            )
                            Text(
                                text = "Jeda",
                                color = amberPulse,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                        // Cancel is offered while a task is ACTIVE, WAITING or PAUSED, never once
                        // it is COMPLETE or ERROR.
                        CompactButton("btn_task_cancel_${task.gid}", { onCancelTask(task) }) {
                            Icon(
                                imageVector = AppIcons.close,
                                contentDescription = "Batal",
                                modifier = Modifier.size(15.dp),
                                tint = coralError
                            )
                            Spacer(
                                modifier = Modifier.width(5.dp)
                            )
                            Text(
                                text = "Batal",
                                color = coralError,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                    "PAUSED" -> {
                        // Reuses the btn_task_toggle tag of the Jeda button, so tests find the
                        // toggle by one tag in either state; only the icon, label and colour
                        // change.
                        CompactButton("btn_task_toggle_${task.gid}", { onTogglePauseResume(task) }) {
                            Icon(
                                imageVector = AppIcons.playArrow,
                                contentDescription = "Lanjutkan",
                                modifier = Modifier.size(15.dp),
                                tint = emeraldNeon
                            )
                            Spacer(
                                modifier = Modifier.width(5.dp)
                            )
                            Text(
                                text = "Lanjutkan",
                                color = emeraldNeon,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                        // Same tag, icon, colour and callback as the Batal button in the ACTIVE
                        // and WAITING branch.
                        CompactButton("btn_task_cancel_${task.gid}", { onCancelTask(task) }) {
                            Icon(
                                imageVector = AppIcons.close,
                                contentDescription = "Batal",
                                modifier = Modifier.size(15.dp),
                                tint = coralError
                            )
                            Spacer(
                                modifier = Modifier.width(5.dp)
                            )
                            Text(
                                text = "Batal",
                                color = coralError,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                    "COMPLETE" -> if (task.protocol == "ARIA2_RPC") {
                        // The file is on the VPS: take it to the phone, or open the server's File Browser.
                        if (hasFileBrowser) {
                            /*
                             * This is the small variant, with a 14dp icon, 4dp gap and labelSmall, versus 15dp, 5dp and
                             * labelMedium in the Jeda, Batal and Lanjutkan buttons.
                             */
                            CompactButton("btn_task_transfer_${task.gid}", { onTransferToPhone(task) }) {
                                Icon(
                                    imageVector = AppIcons.cloudDownload,
                                    contentDescription = "Pindah ke HP",
                                    modifier = Modifier.size(14.dp),
                                    tint = electricCyan
                                )
                                Spacer(
                                    modifier = Modifier.width(4.dp)
                                )
                                Text(
                                    text = "Pindah ke HP",
                                    color = electricCyan,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // Passes the task itself, although onOpenFileBrowser also accepts
                            // null.
                            CompactButton("btn_task_file_browser_${task.gid}", { onOpenFileBrowser(task) }) {
                                Icon(
                                    imageVector = AppIcons.folder,
                                    contentDescription = "File Browser",
                                    modifier = Modifier.size(14.dp),
                                    tint = emeraldNeon
                                )
                                Spacer(
                                    modifier = Modifier.width(4.dp)
                                )
                                Text(
                                    text = "File Browser",
                                    color = emeraldNeon,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        } else {
                            /*
                             * This uses the same icon and label as the button beside the File Browser, but is tinted
                             * emeraldNeon instead of electricCyan.
                             */
                            CompactButton("btn_task_transfer_${task.gid}", { onTransferToPhone(task) }) {
                                Icon(
                                    imageVector = AppIcons.cloudDownload,
                                    contentDescription = "Pindah ke HP",
                                    modifier = Modifier.size(14.dp),
                                    tint = emeraldNeon
                                )
                                Spacer(
                                    modifier = Modifier.width(4.dp)
                                )
                                Text(
                                    text = "Pindah ke HP",
                                    color = emeraldNeon,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        /*
                         * This content is an icon alone, so "Hapus" is the only label screen readers get. Dropping the
                         * description would leave the control unnamed.
                         */
                        IconButton(onClick = { onRemoveTask(task) }, modifier = Modifier.testTag("btn_task_remove_${task.gid}")) {
                            // Shares the btn_task_remove tag with RemoveFromListButton; only one
                            // of them is built per card, so the tag stays unique for each gid.
                            Icon(
                                imageVector = AppIcons.delete,
                                contentDescription = "Hapus",
                                modifier = Modifier.size(16.dp),
                                tint = coralError
                            )
                        }
                    } else {
                        // COMPLETE tasks of any protocol other than ARIA2_RPC, VPS_TO_PHONE
                        // included, get only this text remove button.
                        RemoveFromListButton(task, onRemoveTask)
                    }
                    "ERROR" -> {
                        // Retry uses the same play icon as Lanjutkan, but in the small variant and
                        // with the onRetryTask callback.
                        CompactButton("btn_task_retry_${task.gid}", { onRetryTask(task) }) {
                            Icon(
                                imageVector = AppIcons.playArrow,
                                contentDescription = "Ulangi",
                                modifier = Modifier.size(14.dp),
                                tint = electricCyan
                            )
                            Spacer(
                                modifier = Modifier.width(4.dp)
                            )
                            Text(
                                text = "Ulangi",
                                color = electricCyan,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        // ERROR tasks and non-ARIA2_RPC COMPLETE tasks share this remove button.
                        RemoveFromListButton(task, onRemoveTask)
                    }
                }
            }
        }
    }
}

/** A compact text button with a test tag. */
@Composable
private fun CompactButton(tag: String, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Replaces TextButton's default content padding with 8dp horizontally and 4dp vertically so
    // several actions fit in one row.
    val padding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    // content runs in the button's RowScope, so icon, spacer and text sit side by side; the tag
    // goes on the button, which makes the whole button the test target.
    TextButton(onClick = onClick, contentPadding = padding, modifier = Modifier.testTag(tag), content = content)
}

/**
 * The 16dp icon and 6dp gap sit between the small and medium variants.
 */
@Composable
private fun RemoveFromListButton(task: DownloadTaskEntity, onRemoveTask: (DownloadTaskEntity) -> Unit) {
    // Used for ERROR tasks and COMPLETE tasks whose protocol is not ARIA2_RPC; onRemoveTask
    // receives the task itself.
    CompactButton("btn_task_remove_${task.gid}", { onRemoveTask(task) }) {
        Icon(
            imageVector = AppIcons.delete,
            contentDescription = "Hapus Riwayat",
            modifier = Modifier.size(16.dp),
            tint = coralError
        )
        Spacer(
            modifier = Modifier.width(6.dp)
        )
        // The icon's description "Hapus Riwayat" and this visible label are different texts, so
        // screen readers get both wordings for one button.
        Text(
            text = "Hapus dari Daftar",
            color = coralError,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
