/*
 * Holds paired read and write helpers that get or set the value of each MutableState behind the
 * add-profile dialog's fields, plus a composable that draws the dialog's outer card. The
 * composable passes the same state holders, unchanged, to RpcProfileDialogBody, along with the
 * effective host, port and path strings and the save and dismiss callbacks. The body and the
 * caller share these holders, so edits made in one are seen by the other.
 */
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
internal fun readName(nameState: MutableState<String>): String {
    // Reading value during composition registers the caller as a reader, so a later write
    // recomposes it.
    return nameState.value
}

internal fun writeName(nameState: MutableState<String>, value: String) {
    // Assigns the value as given, with no trimming or validation; an empty string is stored like
    // any other.
    nameState.value = value
}

internal fun readProtocol(protocolState: MutableState<String>): String {
    return protocolState.value
}

internal fun writeProtocol(protocolState: MutableState<String>, value: String) {
    protocolState.value = value
}

internal fun readHost(hostState: MutableState<String>): String {
    return hostState.value
}

internal fun writeHost(hostState: MutableState<String>, value: String) {
    hostState.value = value
}

/**
 * Port is kept as text, so this returns whatever was typed, which may be empty or not a number.
 */
internal fun readPort(portState: MutableState<String>): String {
    return portState.value
}

internal fun writePort(portState: MutableState<String>, value: String) {
    portState.value = value
}

internal fun readPath(pathState: MutableState<String>): String {
    return pathState.value
}

internal fun writePath(pathState: MutableState<String>, value: String) {
    pathState.value = value
}

internal fun readSecret(secretState: MutableState<String>): String {
    return secretState.value
}

internal fun writeSecret(secretState: MutableState<String>, value: String) {
    secretState.value = value
}

internal fun readFileBrowserUser(fileBrowserUserState: MutableState<String>): String {
    return fileBrowserUserState.value
}

internal fun writeFileBrowserUser(fileBrowserUserState: MutableState<String>, value: String) {
    fileBrowserUserState.value = value
}

internal fun readFileBrowserPass(fileBrowserPassState: MutableState<String>): String {
    return fileBrowserPassState.value
}

internal fun writeFileBrowserPass(fileBrowserPassState: MutableState<String>, value: String) {
    fileBrowserPassState.value = value
}

/**
 * Same read and write pattern as the text fields, but for a Boolean flag.
 */
internal fun readDetectedHasFileBrowser(detectedHasFileBrowserState: MutableState<Boolean>): Boolean {
    return detectedHasFileBrowserState.value
}

internal fun writeDetectedHasFileBrowser(detectedHasFileBrowserState: MutableState<Boolean>, value: Boolean) {
    detectedHasFileBrowserState.value = value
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
    // The card takes 94% of the available width, leaving a 3% margin on each side. The border and
    // the card use the same 28.dp corner radius so the gradient stroke follows the card's rounded
    // corners. The gradient runs from cyan at 0.8 alpha to emerald at 0.7 alpha.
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
        // Arguments are positional, so their order must match RpcProfileDialogBody's parameter
        // list. Many neighbouring parameters share the type MutableState<String>, so a swap would
        // still compile but bind the wrong fields.
        RpcProfileDialogBody(onDismiss, initialProfile, name, path, secret, effectiveHost, effectivePort, effectivePath, protocol, protocols, host, port, fileBrowserUser, fileBrowserPass, detectedHasFileBrowser, onSave)
    }
}
