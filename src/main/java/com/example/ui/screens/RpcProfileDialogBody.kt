/*
 * Renders the scrolling form inside the add/edit dialog for an aria2 RPC server profile. Every
 * editable value lives in a MutableState owned by the caller, so this composable only reads and
 * writes those holders and keeps no state of its own beyond scroll position. The host field does
 * the most work: each edit is parsed, and any scheme, port or path typed or pasted into it is
 * moved into the protocol, port and path holders. The preview strings are computed by the caller,
 * while the protocol holder is passed through so the preview and chips share it with the host
 * parser. Saving hands all holders to onSaveProfile together with initialProfile and onSave.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.RpcProfileEntity
import com.example.ui.theme.AppIcons
import com.example.ui.theme.electricCyan
import com.example.ui.theme.emeraldNeon

// Body of the add/edit RPC profile dialog card: a header with the title and close button,
// then a scrolling form with the preview, protocol choice, host, port, path, secret,
// file browser fields and the action buttons.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.RpcProfileDialogBody(
    onDismiss: () -> Unit,
    initialProfile: RpcProfileEntity?,
    name: MutableState<String>,
    path: MutableState<String>,
    secret: MutableState<String>,
    previewHost: String,
    previewPort: String,
    previewPath: String,
    protocol: MutableState<String>,
    protocols: List<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    fileBrowserUser: MutableState<String>,
    fileBrowserPass: MutableState<String>,
    detectedHasFileBrowser: MutableState<Boolean>,
    onSave: (RpcProfileEntity) -> Unit,
) {
    // Only the form column below scrolls, so the gradient header with the close button stays fixed
    // at the top while the fields move.
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        // Card header with neon gradient
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            electricCyan.copy(alpha = 0.18f),
                            emeraldNeon.copy(alpha = 0.14f)
                        )
                    )
                )
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the icon and titles take all width the close button does not need,
            // which keeps the button pinned to the right edge even when the title is long.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = AppIcons.dns,
                    contentDescription = null,
                    tint = electricCyan,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = "KONEKSI NODE ARIA2C",
                        color = electricCyan,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // A null initialProfile selects the add title and any non-null profile selects
                    // the edit title; the same null check is passed on to onSaveProfile.
                    Text(
                        text = if (initialProfile == null) "Tambah Server Aria2 RPC" else "Edit Server Aria2 RPC",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }
            // Closing from the header calls the same onDismiss as the cancel button, so both exits
            // behave alike.
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = AppIcons.close,
                    contentDescription = "Tutup"
                )
            }
        }
        
        // Form Content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Preview RPC Edge Network Summary
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                // The preview receives the protocol holder itself rather than its value, while
                // host, port and path arrive as plain strings prepared by the caller.
                EndpointPreviewText(
                    previewHost = previewHost,
                    previewPort = previewPort,
                    previewPath = previewPath,
                    protocolState = protocol
                )
            }
            
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text("Profile Name / Alias") },
                placeholder = { Text("Misal: Android VPS Utama") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                singleLine = true
            )
            
            // Protocol selector chips
            Text(
                text = "Protokol Transport:",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
            // FlowRow wraps the chips onto further lines when the protocol list is wider than the
            // dialog.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The chips get the same protocol holder that the host parser below writes to, so
                // a scheme pasted into the host field shows up in the chips too.
                ProtocolChips(protocols, protocol)
            }
            
            // Host & Port Split Row
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Weights 2f and 1f give the host field two thirds of the row width left after the
                // 8 dp gap, and the port field the remaining third.
                OutlinedTextField(
                    value = host.value,
                    onValueChange = { input ->
                        var cleanInput = input.trim()
                        val detectedProtocolPrefix = protocols.find { cleanInput.lowercase().startsWith("$it://") }
                        if (detectedProtocolPrefix != null) {
                            protocol.value = detectedProtocolPrefix
                            cleanInput = cleanInput.substring(detectedProtocolPrefix.length + 3)
                        }
                        
                        if (cleanInput.contains(":") && cleanInput.count { it == ':' } == 1 && !cleanInput.contains("/")) {
                            val parts = cleanInput.split(":")
                            host.value = parts[0]
                            // Only digits are kept, so "6800abc" gives "6800". If nothing numeric
                            // remains, as with "host:x", the existing port is left unchanged
                            // instead of being cleared.
                            val potentialPort = parts[1].filter { it.isDigit() }
                            if (potentialPort.isNotEmpty()) {
                                port.value = potentialPort
                            }
                        } else {
                            // Reached when the text has no colon, has several colons, or contains
                            // a slash; only the slash case needs splitting.
                            if (cleanInput.contains("/")) {
                                val firstSplit = cleanInput.split("/", limit = 2)
                                val domainPart = firstSplit[0]
                                // This is reached with a path, or when the whole input had no colon or
                                // several colons. A single colon before the first slash is still
                                // treated as host:port.
                                if (domainPart.contains(":") && domainPart.count { it == ':' } == 1) {
                                    val parts = domainPart.split(":")
                                    host.value = parts[0]
                                    val potentialPort = parts[1].filter { it.isDigit() }
                                    if (potentialPort.isNotEmpty()) {
                                        port.value = potentialPort
                                    }
                                } else {
                                    // With no colon or several colons before the slash, the whole
                                    // segment becomes the host, for example "[::1]" from
                                    // "[::1]/jsonrpc".
                                    host.value = domainPart
                                }
                                
                                // Because domainPart is the leading segment, everything after it
                                // is the path including its leading slash: "/jsonrpc" in the
                                // traced example. If the input starts with "/", domainPart is
                                // empty, the host is set to an empty string and the whole input is
                                // taken as the path.
                                val extractedPathPart = cleanInput.substringAfter(domainPart)
                                if (extractedPathPart.isNotBlank() && extractedPathPart != "/") {
                                    path.value = extractedPathPart
                                }
                            } else {
                                host.value = cleanInput
                            }
                        }
                    },
                    label = { Text("Alamat IP / Host") },
                    placeholder = { Text("misal: 192.168.1.10") },
                    modifier = Modifier.weight(2f),
                    shape = RoundedCornerShape(16.dp),
                    singleLine = true
                )
                
                // The port field stores the typed text as is; the digit filtering above applies
                // only to ports pulled out of the host field.
                OutlinedTextField(
                    value = port.value,
                    onValueChange = { port.value = it },
                    label = { Text("Port") },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    singleLine = true
                )
            }
            
            // Path & Token entries
            OutlinedTextField(
                value = path.value,
                onValueChange = { path.value = it },
                label = { Text("Path Endpoint") },
                placeholder = { Text("misal: /jsonrpc") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                singleLine = true
            )
            // The secret is shown as typed; only the file browser password further down is masked.
            OutlinedTextField(
                value = secret.value,
                onValueChange = { secret.value = it },
                label = { Text("Secret Token (rpc-secret)") },
                placeholder = { Text("Opsional jika tanpa proteksi") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                singleLine = true
            )
            
            // Optional File Browser credentials
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(emeraldNeon.copy(alpha = 0.08f))
                    .border(1.dp, emeraldNeon.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = AppIcons.folder,
                        contentDescription = null,
                        tint = emeraldNeon,
                        modifier = Modifier.size(16.dp)
                    )
                    // The label switches on detectedHasFileBrowser, which this composable only
                    // reads and never sets.
                    Text(
                        text = if (detectedHasFileBrowser.value) "File Browser Terdeteksi (/files/) - Opsional" else "User File Browser (/files/) - Opsional",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = emeraldNeon
                    )
                }
                
                // The test tags here and on the password field let UI tests find these two inputs
                // directly.
                OutlinedTextField(
                    value = fileBrowserUser.value,
                    onValueChange = { fileBrowserUser.value = it },
                    label = { Text("Username File Browser (opsional)") },
                    placeholder = { Text("Isi jika web browser config meminta login") },
                    modifier = Modifier.fillMaxWidth().testTag("input_file_browser_user"),
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true
                )
                
                // PasswordVisualTransformation only changes how the text is drawn; fileBrowserPass
                // still holds the plain text that is passed on when saving.
                OutlinedTextField(
                    value = fileBrowserPass.value,
                    onValueChange = { fileBrowserPass.value = it },
                    label = { Text("Password File Browser (opsional)") },
                    placeholder = { Text("Kosongkan jika browser berada di jaringan internal") },
                    modifier = Modifier.fillMaxWidth().testTag("input_file_browser_pass"),
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
            }
            
            // Operations row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weights 1f and 1.6f split the width left after the 10 dp gap, so cancel gets
                // 1/2.6, about 38 percent, and save about 62 percent.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Batal", fontWeight = FontWeight.Bold)
                }
                
                // Every field goes to onSaveProfile as its state holder. No check or trimming
                // happens in this composable.
                Button(
                    onClick = {
                        onSaveProfile(
                            initialProfile,
                            onSave,
                            host,
                            protocol,
                            name,
                            port,
                            path,
                            secret,
                            fileBrowserUser,
                            fileBrowserPass
                        )
                    },
                    modifier = Modifier.weight(1.6f),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text(
                        text = "Simpan Server Aria2",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
