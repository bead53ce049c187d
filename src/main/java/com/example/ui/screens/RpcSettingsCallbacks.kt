/*
 * Top-level helpers that write into Compose state holders owned by the caller, so sliders and the
 * text field only keep values on screen. Nothing reaches the engine on each change:
 * applyEngineLimits later reads all four holders and passes them on as whole numbers. Both profile
 * helpers clear the same two dialog states.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.data.RpcProfileEntity

// Callbacks for the RPC settings screen: engine limit sliders, the global download limit
// field, clipboard copy actions, and profile dialog dismissal and saving.

fun maxConcurrentChanged(maxConcurrent: MutableFloatState, value: Float) {
    maxConcurrent.floatValue = value
}

fun maxConnServerChanged(maxConnServer: MutableFloatState, value: Float) {
    maxConnServer.floatValue = value
}

fun splitCountChanged(splitCount: MutableFloatState, value: Float) {
    splitCount.floatValue = value
}

fun globalDownKbChanged(globalDownKb: MutableState<String>, value: String) {
    // Keeps only digits, e.g. "12a5" becomes "125"; minus signs and decimal points are dropped
    // too.
    globalDownKb.value = value.filter { it.isDigit() }
}

fun copyCliCommand(
    clipboard: ClipboardManager,
    cliCommand: String,
    onCopiedMessage: (String) -> Unit
) {
    clipboard.setText(AnnotatedString(cliCommand))
    onCopiedMessage("Perintah CLI aria2c disalin")
}

fun copyNginxSnippet(
    clipboard: ClipboardManager,
    nginxSnippet: String,
    onCopiedMessage: (String) -> Unit
) {
    clipboard.setText(AnnotatedString(nginxSnippet))
    onCopiedMessage("Konfigurasi Nginx SC GTN disalin")
}

fun applyEngineLimits(
    onUpdateEngineLimits: (Int, Int, Int, Int) -> Unit,
    maxConcurrent: MutableFloatState,
    maxConnServer: MutableFloatState,
    splitCount: MutableFloatState,
    globalDownKb: MutableState<String>
) {
    // Slider floats are truncated toward zero, e.g. 4.7 becomes 4; an empty field, or a digit
    // string too long for Int, gives 0.
    onUpdateEngineLimits(
        maxConcurrent.floatValue.toInt(),
        maxConnServer.floatValue.toInt(),
        splitCount.floatValue.toInt(),
        globalDownKb.value.toIntOrNull() ?: 0
    )
}

fun dismissProfileDialog(
    showAddProfileDialog: MutableState<Boolean>,
    editingProfile: MutableState<RpcProfileEntity?>
) {
    showAddProfileDialog.value = false
    editingProfile.value = null
}

fun saveProfile(
    onSaveProfile: (RpcProfileEntity) -> Unit,
    showAddProfileDialog: MutableState<Boolean>,
    editingProfile: MutableState<RpcProfileEntity?>,
    newProfile: RpcProfileEntity
) {
    // Runs before the dialog state is cleared, so editingProfile still holds its value during this
    // callback.
    onSaveProfile(newProfile)
    showAddProfileDialog.value = false
    editingProfile.value = null
}
