package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.DownloadTaskEntity
import com.example.data.FormatUtils
import com.example.data.TaskStatus
import com.example.ui.theme.AppIcons
import com.example.ui.theme.coralError

/**
 * Inspector of one task: its figures, URL and file path (copy, share), queue moves ("TOP", "UP",
 * "DOWN"), the SHA-256 check, its options (connections and speed limit) and delete.
 * The task stores one connection count, which is also its split count: onApplyOptions gets it twice.
 */
@Composable
fun TaskDetailSheet(
    task: DownloadTaskEntity,
    onDismiss: () -> Unit,
    onApplyOptions: (connections: Int, speedLimitKb: Int, splits: Int) -> Unit,
    onCopyUrl: (String) -> Unit,
    onCopyFilePath: () -> Unit,
    onShareFilePath: () -> Unit,
    onShowMessage: (String) -> Unit,
    onMoveQueue: (String) -> Unit,
    onDelete: () -> Unit,
    onVerifyChecksum: () -> Unit
) {
    var speedText by remember(task.gid) { mutableStateOf(task.maxDownloadLimitKb.toString()) }
    var connections by remember(task.gid) { mutableFloatStateOf(task.connections.coerceIn(1, 32).toFloat()) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("task_detail_sheet")) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = task.title,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    /*
                     * This button shows only an icon, so its description string is the only label a screen reader
                     * gets.
                     */
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("btn_close_task_detail"))
                        { Icon(AppIcons.close, "Tutup Inspektor") }
                }
                LinearProgressIndicator(progress = { task.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
                DetailLine("Status", TaskStatus.entries.firstOrNull { it.name == task.status }?.label ?: task.status)
                DetailLine("Ukuran", "${FormatUtils.formatBytes(task.completedBytes)} / ${FormatUtils.formatBytes(task.totalBytes)}")
                DetailLine("Kecepatan", "${FormatUtils.formatSpeed(task.downloadSpeed)} · ETA ${FormatUtils.formatEta(task.etaSeconds)}")
                DetailLine("GID", task.gid)
                DetailLine("Antrean", "${task.queueName} #${task.queuePosition}")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) { DetailLine("URL", task.uri) }
                    IconButton(
                        onClick = {
                            onCopyUrl(task.uri)
                            onShowMessage("URL disalin ke papan klip")
                        },
                        modifier = Modifier.testTag("btn_copy_task_url")
                    ) { Icon(AppIcons.contentCopy, "Salin URL") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) { DetailLine("Lokasi", task.savePath) }
                    IconButton(
                        onClick = {
                            onCopyFilePath()
                            onShowMessage("Lokasi file disalin ke papan klip")
                        },
                        modifier = Modifier.testTag("btn_copy_task_path")
                    ) { Icon(AppIcons.contentCopy, "Salin Lokasi") }
                    TextButton(onClick = onShareFilePath, modifier = Modifier.testTag("btn_share_task_file")) { Text("Bagikan") }
                }
                DetailLine("SHA-256", task.checksumValue.ifBlank { "—" })

                /*
                 * The icon passes a null description because the Text beside it already names the action.
                 * softWrap off and maxLines 1 keep each label on one line.
                 */
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
                    OutlinedButton(onClick = { onMoveQueue("TOP") }, modifier = Modifier.testTag("btn_queue_top")) {
                        Icon(AppIcons.verticalAlignTop, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Atas", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                    OutlinedButton(onClick = { onMoveQueue("UP") }, modifier = Modifier.testTag("btn_queue_up")) {
                        Icon(AppIcons.arrowUpward, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Naik", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                    OutlinedButton(onClick = { onMoveQueue("DOWN") }, modifier = Modifier.testTag("btn_queue_down")) {
                        Icon(AppIcons.arrowDownward, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Turun", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                }
                /*
                 * This icon is 15.dp, one smaller than the 16.dp move icons.
                 */
                OutlinedButton(onClick = onVerifyChecksum, modifier = Modifier.padding(top = 6.dp).testTag("btn_verify_sha256")) {
                    Icon(AppIcons.checkCircle, null, Modifier.size(15.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Cek SHA-256", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }

                Text("Koneksi: ${connections.toInt()}", modifier = Modifier.padding(top = 12.dp))
                Slider(
                    value = connections,
                    onValueChange = { connections = it },
                    valueRange = 1f..32f,
                    steps = 30,
                    modifier = Modifier.testTag("slider_task_connections")
                )
                OutlinedTextField(
                    value = speedText,
                    onValueChange = { speedText = it },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    /*
                     * The label tells users that entering 0 means no limit, which is maximum speed.
                     */
                    label = {
                        Text("Batas Kecepatan Tugas (KB/s, 0 = Maksimal)")
                    },
                    modifier = Modifier.fillMaxWidth().testTag("input_task_speed_limit")
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 12.dp)) {
                    val speedLimitKb = speedText.trim().toIntOrNull() ?: 0
                    val connectionCount = connections.toInt()
                    Button(onClick = { onApplyOptions(connectionCount, speedLimitKb, connectionCount) }, modifier = Modifier.testTag("btn_save_task_options"))
                        { Text("Simpan Opsi", softWrap = false, maxLines = 1) }
                    /*
                     * This button uses an 18.dp icon and the default text style, larger than the labelSmall move
                     * buttons.
                     */
                    Button(
                        onClick = {
                            onDelete()
                            onDismiss()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = coralError),
                        modifier = Modifier.testTag("btn_delete_task")
                    ) {
                        Icon(AppIcons.delete, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Hapus", softWrap = false, maxLines = 1)
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Text(
        text = "$label: $value",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(vertical = 2.dp)
    )
}
