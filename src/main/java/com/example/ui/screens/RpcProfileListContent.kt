/*
 * Builds the rows of a lazy list for managing aria2 RPC connection profiles: a header whose button
 * opens the add-profile dialog, one tappable card per profile, an engine tuning card shown only
 * while a profile is active, and a fixed connection guide. Every editable value lives in state
 * holders passed in by the caller; this code reads and writes them and reports actions through the
 * callback lambdas. The sliders and the text field write their state on every change, which
 * recomposes the labels and the CLI preview. The engine is told of new limits through
 * onUpdateEngineLimits only when a slider drag ends or the save icon is tapped. The preview
 * command comes from rpcClient, given a copy of the active profile that carries the unsaved
 * values.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.RpcProfileEntity
import com.example.engine.Aria2RpcClient
import com.example.ui.theme.AppIcons
import com.example.ui.theme.accentRedBorder
import com.example.ui.theme.dangerRed
import com.example.ui.theme.electricCyan
import com.example.ui.theme.onSurfaceVariantAlpha70
import com.example.ui.theme.vibrantGreen
import com.example.ui.theme.warningOrange

// List content of the RPC settings screen: header with the add-profile button,
// one card per profile, the engine tuning card for the active profile and the
// connection guide card.
fun LazyListScope.profileListContent(
    profiles: List<RpcProfileEntity>,
    activeProfile: RpcProfileEntity?,
    editingProfile: MutableState<RpcProfileEntity?>,
    showAddProfileDialog: MutableState<Boolean>,
    onActivateProfile: (RpcProfileEntity) -> Unit,
    onDeleteProfile: (RpcProfileEntity) -> Unit,
    maxConcurrent: MutableFloatState,
    maxConnServer: MutableFloatState,
    splitCount: MutableFloatState,
    globalDownKb: MutableState<String>,
    rpcClient: Aria2RpcClient,
    onUpdateEngineLimits: (Int, Int, Int, Int) -> Unit,
    clipboard: ClipboardManager,
    onCopiedMessage: (String) -> Unit
) {
    // Header row, always the first list item, even when the profile list is empty.
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight gives the title only the width left after the spacer and button, so on a
            // narrow screen the title is cut with an ellipsis instead of squeezing the button.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = AppIcons.dns,
                    contentDescription = null,
                    tint = electricCyan,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Server Aria2 RPC",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // Clears editingProfile before raising the dialog flag, so the dialog opens with no
            // profile selected even if an earlier edit left one in the shared state.
            FilledTonalButton(
                onClick = {
                    editingProfile.value = null
                    showAddProfileDialog.value = true
                },
                modifier = Modifier.testTag("btn_add_rpc_profile"),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Icon(AppIcons.add, null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "Tambah Profil",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    // Keys each row by profile id so Compose keeps per-row state with the right profile when
    // profiles are reordered or removed; Compose rejects duplicate keys, so ids must be unique
    // within the list.
    items(
        items = profiles,
        key = { it.id }
    ) { profile ->
        // Tapping the card activates its profile; edit and delete are the card content's buttons.
        Card(onClick = { onActivateProfile(profile) }) {
            // The delete lambda is bound to this row's profile, and the card content gets the same
            // editingProfile and showAddProfileDialog states that the header button writes, so
            // both paths drive one shared dialog.
            RpcProfileCardContent(profile, profiles, { onDeleteProfile(profile) }, editingProfile, showAddProfileDialog)
        }
    }

    // With no active profile the tuning card is not emitted at all, because the CLI preview is
    // built from that profile.
    if (activeProfile != null) {
        item {
            // Current engine limits; the CLI command is rebuilt whenever one of them changes
            val maxConcFloat = maxConcurrent.floatValue
            val maxConnSrvFloat = maxConnServer.floatValue
            val splitCountFloat = splitCount.floatValue
            val gDown = globalDownKb.value

            // Keyed on the profile and all four current values, so the command string is rebuilt
            // only when one of them changes and is reused on other recompositions.
            val cliCommand = remember(
                activeProfile,
                maxConcFloat,
                maxConnSrvFloat,
                splitCountFloat,
                gDown
            ) {
                // The field keeps only digits, so parsing fails only for an empty string or a
                // number too large for Int; both fall back to 0, which the field label calls
                // unlimited.
                val parsedGDownKb = gDown.toIntOrNull() ?: 0
                // copy leaves activeProfile untouched and overrides only the four limits with the
                // values on screen, so the preview shows what would be applied rather than what is
                // stored; the slider floats are truncated by toInt.
                rpcClient.generateAria2CliCommand(
                    activeProfile.copy(
                        maxConcurrentDownloads = maxConcFloat.toInt(),
                        maxConnectionsPerServer = maxConnSrvFloat.toInt(),
                        splitCount = splitCountFloat.toInt(),
                        globalDownloadLimitKb = parsedGDownKb
                    )
                )
            }

            // All controls in this card write into the caller's state holders, so their values
            // outlive this item scrolling off screen for as long as the caller keeps those
            // holders.
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = AppIcons.dns,
                            contentDescription = null,
                            tint = electricCyan,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Konfigurasi Mesin Unduhan (Engine Tuning)", style = MaterialTheme.typography.titleMedium)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Sesuaikan parameter dengan kecepatan modem lokal dan kapasitas proxy remote. Ketuk ikon Simpan atau keluar untuk menerapkan konfigurasi langsung ke mesin Aria2c.",
                        style = MaterialTheme.typography.bodySmall,
                        color = onSurfaceVariantAlpha70,
                        lineHeight = 16.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))

                    // Concurrent downloads slider (1-20)
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Maksimum Paralel Unduhan", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Text(
                            text = "${maxConcFloat.toInt()} Unduhan",
                            color = vibrantGreen,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // steps counts the stops between the two ends, so 18 steps over 1..20 gives 20
                    // positions one apart. While dragging, only the state changes;
                    // onValueChangeFinished then sends all four limits at once, reading the state
                    // holders rather than the local copies so it gets the value the drag ended on.
                    Slider(
                        value = maxConcFloat,
                        onValueChange = { maxConcurrent.floatValue = it },
                        valueRange = 1f..20f,
                        steps = 18,
                        onValueChangeFinished = {
                            onUpdateEngineLimits(
                                maxConcurrent.floatValue.toInt(),
                                maxConnServer.floatValue.toInt(),
                                splitCount.floatValue.toInt(),
                                globalDownKb.value.toIntOrNull() ?: 0
                            )
                        },
                        colors = androidx.compose.material3.SliderDefaults.colors(
                            thumbColor = vibrantGreen,
                            activeTrackColor = vibrantGreen
                        )
                    )

                // Concurrent connections cap slider (1-16)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Koneksi Per-Server Maks", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = "${maxConnSrvFloat.toInt()} Koneksi",
                        color = electricCyan,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Same pattern as the downloads slider: 14 steps over 1..16 give 16 positions one
                // apart, and only the end of a drag sends the full set of limits to
                // onUpdateEngineLimits.
                Slider(
                    value = maxConnSrvFloat,
                    onValueChange = { maxConnServer.floatValue = it },
                    valueRange = 1f..16f,
                    steps = 14,
                    onValueChangeFinished = {
                        onUpdateEngineLimits(
                            maxConcurrent.floatValue.toInt(),
                            maxConnServer.floatValue.toInt(),
                            splitCount.floatValue.toInt(),
                            globalDownKb.value.toIntOrNull() ?: 0
                        )
                    },
                    colors = androidx.compose.material3.SliderDefaults.colors(
                        thumbColor = electricCyan,
                        activeTrackColor = electricCyan
                    )
                )

                // Split file connections slider (1-16)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Split Koneksi (File Pecahan)", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = "${splitCountFloat.toInt()} Segmen",
                        color = warningOrange,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Uses the same 1..16 range with 16 positions; the label and CLI preview follow
                // the thumb live, and the engine gets the value only on release.
                Slider(
                    value = splitCountFloat,
                    onValueChange = { splitCount.floatValue = it },
                    valueRange = 1f..16f,
                    steps = 14,
                    onValueChangeFinished = {
                        onUpdateEngineLimits(
                            maxConcurrent.floatValue.toInt(),
                            maxConnServer.floatValue.toInt(),
                            splitCount.floatValue.toInt(),
                            globalDownKb.value.toIntOrNull() ?: 0
                        )
                    },
                    colors = androidx.compose.material3.SliderDefaults.colors(
                        thumbColor = warningOrange,
                        activeTrackColor = warningOrange
                    )
                )

                // Global Download Limit KB
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Batas Kecepatan Global (KB/s)", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // Shows the limit in KB/s plus a MB/s figure from dividing by 1024f: 2048
                    // shows as 2048 KB/s (≈ 2.0 MB/s), and 1500 shows the unrounded 1.4648438. The
                    // toInt calls run only after toIntOrNull has already succeeded, while empty
                    // input, zero, or a value beyond Int range shows the unlimited text.
                    Text(
                        text = if ((globalDownKb.value.toIntOrNull() ?: 0) > 0) {
                            "${globalDownKb.value.toInt()} KB/s (≈ ${globalDownKb.value.toInt() / 1024f} MB/s)"
                        } else {
                            "Tanpa Batasan"
                        },
                        color = dangerRed,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Each change drops non-digit characters, so a pasted "1,024" becomes "1024", and
                // a minus sign cannot be entered, so the parsed limit is never negative. Typing
                // alone does not reach the engine; the limit is sent only by the save icon or a
                // slider release, and both read this field.
                OutlinedTextField(
                    value = globalDownKb.value,
                    onValueChange = { 
                        globalDownKb.value = it.filter { char -> char.isDigit() }
                    },
                    label = { Text("Masukkan batas kecepatan dalam KB/s (0 = tak terbatas)") },
                    modifier = Modifier.fillMaxWidth().testTag("input_global_bandwidth_limit"),
                    shape = RoundedCornerShape(12.dp),
                    singleLine = true,
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                onUpdateEngineLimits(
                                    maxConcurrent.floatValue.toInt(),
                                    maxConnServer.floatValue.toInt(),
                                    splitCount.floatValue.toInt(),
                                    globalDownKb.value.toIntOrNull() ?: 0
                                )
                            }
                        ) {
                            // The save click sends the current slider positions together with the
                            // parsed field value, which is 0 when the field is empty.
                            Icon(AppIcons.save, contentDescription = "Simpan", tint = vibrantGreen)
                        }
                    }
                )

                Spacer(modifier = Modifier.height(14.dp))
                Text("Baris Perintah Terminal (Aria2c CLI Equivalent)", style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.height(4.dp))
                // This description is fixed text; only the command inside the terminal block below
                // follows the current values.
                Text(
                    text = "Berikut adalah opsi perintah terminal baris perintah OS yang identik dengan parameter peladen modul lokal Ethernet HT Idm saat ini. Ketuk ikon copy untuk menyalin ke Clipboard:",
                    style = MaterialTheme.typography.labelSmall,
                    color = onSurfaceVariantAlpha70,
                    lineHeight = 14.sp
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Styled Terminal Block
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // The "$ " prompt is for display only; the copy button puts cliCommand on
                        // the clipboard without it.
                        Text(
                            text = "$ $cliCommand",
                            color = electricCyan,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.5.sp,
                            lineHeight = 16.5.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline)
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Copies the command as remembered for the current values, then passes
                            // the fixed confirmation text to onCopiedMessage for the caller to
                            // show.
                            TextButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(cliCommand))
                                    onCopiedMessage("Perintah Terminal berhasil disalin!")
                                },
                                modifier = Modifier.testTag("btn_copy_aria2_cli_cmd")
                            ) {
                                Icon(AppIcons.contentCopy, null, modifier = Modifier.size(14.dp), tint = electricCyan)
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Salin Terminal", color = electricCyan, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                }
            }
        }
    }

    // Connection Setup hints card
    item {
        // The guide card is emitted whether or not any profile exists or is active, and all its
        // text is fixed.
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            ),
            shape = RoundedCornerShape(20.dp),
            border = BorderStroke(1.dp, accentRedBorder)
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = AppIcons.info,
                        contentDescription = "Info",
                        tint = electricCyan,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text("Panduan Koneksi RPC Cepat", style = androidx.compose.material3.MaterialTheme.typography.titleSmall, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface)
                }
                Spacer(modifier = Modifier.height(8.dp))
                
                Text("1. Koneksi Ke RPC Lokal (Na/Termux)", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                // Describes a local daemon setup with an empty secret; the quoted command is only
                // shown as text and is never run here. The test tag lets UI tests find this
                // paragraph.
                Text(
                    text = "Ketik 'aria2c --enable-rpc --rpc-listen-all=false --rpc-allow-origin-all' di Termux. Setel Host ke 127.0.0.1 dan Port ke 6800 (secret dikosongkan).",
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("text_local_rpc_guide")
                )
                Spacer(modifier = Modifier.height(10.dp))
                
                Text("2. Koneksi Ke Server NAS / Seedbox", style = androidx.compose.material3.MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(4.dp))
                // Guide for a remote server with a secret token; like the local guide it is fixed
                // text tagged for UI tests.
                Text(
                    text = "Setel Host ke alamat IP/Domain server (misal: 192.168.1.15) dan atur kata sandi RPC (Secret Token). Pastikan Port (biasanya 6800) terbuka dan trustedhosts diatur untuk mengizinkan akses.",
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("text_seedbox_rpc_guide")
                )
            }
        }
    }
}
