package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.example.data.RpcProfileEntity
import com.example.ui.theme.electricCyan
import com.example.ui.theme.emeraldNeon

// Accessors for the add-profile dialog's delegated state.
internal fun readName(nameDelegate: MutableState<String>): String {
    // Reading value during composition subscribes the caller, so it recomposes when the paired
    // setter writes. The other getters below work the same way.
    return nameDelegate.value
}

internal fun writeName(nameDelegate: MutableState<String>, s: String) {
    // Writing value notifies every reader of this state. Each setter below does the same for its
    // own field.
    nameDelegate.value = s
}

internal fun readProtocol(protocolDelegate: MutableState<String>): String {
    return protocolDelegate.value
}

internal fun writeProtocol(protocolDelegate: MutableState<String>, s: String) {
    protocolDelegate.value = s
}

internal fun readHost(hostDelegate: MutableState<String>): String {
    return hostDelegate.value
}

internal fun writeHost(hostDelegate: MutableState<String>, s: String) {
    hostDelegate.value = s
}

internal fun readPort(portDelegate: MutableState<String>): String {
    return portDelegate.value
}

internal fun writePort(portDelegate: MutableState<String>, s: String) {
    portDelegate.value = s
}

internal fun readPath(pathDelegate: MutableState<String>): String {
    return pathDelegate.value
}

internal fun writePath(pathDelegate: MutableState<String>, s: String) {
    pathDelegate.value = s
}

internal fun readSecret(secretDelegate: MutableState<String>): String {
    return secretDelegate.value
}

internal fun writeSecret(secretDelegate: MutableState<String>, s: String) {
    secretDelegate.value = s
}

internal fun readFileBrowserUser(fileBrowserUserDelegate: MutableState<String>): String {
    return fileBrowserUserDelegate.value
}

internal fun writeFileBrowserUser(fileBrowserUserDelegate: MutableState<String>, s: String) {
    fileBrowserUserDelegate.value = s
}

internal fun readFileBrowserPass(fileBrowserPassDelegate: MutableState<String>): String {
    return fileBrowserPassDelegate.value
}

internal fun writeFileBrowserPass(fileBrowserPassDelegate: MutableState<String>, s: String) {
    fileBrowserPassDelegate.value = s
}

/**
 * The Boolean flag follows the same read/write pairing as the string fields.
 */
internal fun readDetectedHasFileBrowser(detectedHasFileBrowserDelegate: MutableState<Boolean>): Boolean {
    return detectedHasFileBrowserDelegate.value
}

internal fun writeDetectedHasFileBrowser(detectedHasFileBrowserDelegate: MutableState<Boolean>, z: Boolean) {
    detectedHasFileBrowserDelegate.value = z
}

// Card with a gradient border that hosts the add-profile dialog's content.
@Composable
internal fun AddRpcProfileDialogContent(
    onDismiss: () -> Unit,
    initialProfile: RpcProfileEntity?,
    name: MutableState<String>,
    path: MutableState<String>,
    secret: MutableState<String>,
    effectiveHost: String,
    effectivePort: String,
    effectivePath: String,
    protocol: MutableState<String>,
    protocols: List<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    fileBrowserUser: MutableState<String>,
    fileBrowserPass: MutableState<String>,
    detectedHasFileBrowser: MutableState<Boolean>,
    onSave: (RpcProfileEntity) -> Unit,
) {
    // The border and the card both use a 28.dp rounded shape; change one without the other and the
    // gradient stroke no longer follows the card's corners. The 0.94 width fraction leaves a small
    // margin on each side.
    Card(
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .border(
                width = 1.5.dp,
                brush = Brush.linearGradient(
                    listOf(
                        electricCyan.copy(alpha = 0.8f),
                        emeraldNeon.copy(alpha = 0.7f),
                    )
                ),
                shape = RoundedCornerShape(28.dp)
            ),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // `this` is the Card's ColumnScope, passed on so the content can use column-only
        // modifiers. The MutableState holders are passed rather than their values, so edits in the
        // content write back to the dialog's state and recompose every reader.
        RpcProfileDialogBody(onDismiss, initialProfile, name, path, secret, effectiveHost, effectivePort, effectivePath, protocol, protocols, host, port, fileBrowserUser, fileBrowserPass, detectedHasFileBrowser, onSave)
    }
}
