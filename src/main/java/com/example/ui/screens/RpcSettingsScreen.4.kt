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
private fun addRpcProfileDialogLambda62(nameDelegate: MutableState<String>): String {
    // Reading value during composition subscribes the caller, so it recomposes when the paired
    // setter writes. The other getters below work the same way.
    return nameDelegate.value
}

private fun addRpcProfileDialogLambda63(nameDelegate: MutableState<String>, s: String) {
    // Writing value notifies every reader of this state. Each setter below does the same for its
    // own field.
    nameDelegate.value = s
}

private fun addRpcProfileDialogLambda66(protocolDelegate: MutableState<String>): String {
    return protocolDelegate.value
}

private fun addRpcProfileDialogLambda67(protocolDelegate: MutableState<String>, s: String) {
    protocolDelegate.value = s
}

private fun addRpcProfileDialogLambda69(hostDelegate: MutableState<String>): String {
    return hostDelegate.value
}

private fun addRpcProfileDialogLambda70(hostDelegate: MutableState<String>, s: String) {
    hostDelegate.value = s
}

private fun addRpcProfileDialogLambda72(portDelegate: MutableState<String>): String {
    return portDelegate.value
}

private fun addRpcProfileDialogLambda73(portDelegate: MutableState<String>, s: String) {
    portDelegate.value = s
}

private fun addRpcProfileDialogLambda75(pathDelegate: MutableState<String>): String {
    return pathDelegate.value
}

private fun addRpcProfileDialogLambda76(pathDelegate: MutableState<String>, s: String) {
    pathDelegate.value = s
}

private fun addRpcProfileDialogLambda78(secretDelegate: MutableState<String>): String {
    return secretDelegate.value
}

private fun addRpcProfileDialogLambda79(secretDelegate: MutableState<String>, s: String) {
    secretDelegate.value = s
}

private fun addRpcProfileDialogLambda81(fileBrowserUserDelegate: MutableState<String>): String {
    return fileBrowserUserDelegate.value
}

private fun addRpcProfileDialogLambda82(fileBrowserUserDelegate: MutableState<String>, s: String) {
    fileBrowserUserDelegate.value = s
}

private fun addRpcProfileDialogLambda84(fileBrowserPassDelegate: MutableState<String>): String {
    return fileBrowserPassDelegate.value
}

private fun addRpcProfileDialogLambda85(fileBrowserPassDelegate: MutableState<String>, s: String) {
    fileBrowserPassDelegate.value = s
}

/**
 * The Boolean flag follows the same read/write pairing as the string fields.
 */
private fun addRpcProfileDialogLambda87(detectedHasFileBrowserDelegate: MutableState<Boolean>): Boolean {
    return detectedHasFileBrowserDelegate.value
}

private fun addRpcProfileDialogLambda88(detectedHasFileBrowserDelegate: MutableState<Boolean>, z: Boolean) {
    detectedHasFileBrowserDelegate.value = z
}

// Card with a gradient border that hosts the add-profile dialog's content.
@Composable
fun addRpcProfileDialogLambda130(
    onDismiss: () -> Unit,
    initialProfile: RpcProfileEntity?,
    nameDelegate: MutableState<String>,
    pathDelegate: MutableState<String>,
    secretDelegate: MutableState<String>,
    previewHost: String,
    previewPort: String,
    previewPath: String,
    protocolDelegate: MutableState<String>,
    protocols: List<String>,
    hostDelegate: MutableState<String>,
    portDelegate: MutableState<String>,
    fileBrowserUserDelegate: MutableState<String>,
    fileBrowserPassDelegate: MutableState<String>,
    detectedHasFileBrowserDelegate: MutableState<Boolean>,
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
        addRpcProfileDialogLambda130Lambda129(onDismiss, initialProfile, nameDelegate, pathDelegate, secretDelegate, previewHost, previewPort, previewPath, protocolDelegate, protocols, hostDelegate, portDelegate, fileBrowserUserDelegate, fileBrowserPassDelegate, detectedHasFileBrowserDelegate, onSave, this)
    }
}
