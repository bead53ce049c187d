/*
 * Shows a full-width dialog for creating or editing an aria2 RPC connection profile. Each form
 * field is Compose state seeded from the given profile and re-created when that profile changes.
 * Blank host, port and path fall back to defaults before they reach the content composable. While
 * the endpoint is edited, a debounced effect builds a throwaway profile and asks the RPC client
 * whether the remote host has a file browser, updating a flag the content reads.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.RpcProfileEntity
import com.example.engine.Aria2RpcClient
import kotlinx.coroutines.delay

@Composable
internal fun AddRpcProfileDialog(
    rpcClient: Aria2RpcClient,
    initialProfile: RpcProfileEntity? = null,
    defaultHasFileBrowser: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (RpcProfileEntity) -> Unit
) {
    val name = remember(initialProfile) { mutableStateOf<String>(initialProfile?.name ?: "") }
    // The built-in engine profile is edited as a plain HTTP endpoint
    val protocol = remember(initialProfile) {
        mutableStateOf<String>(initialProfile?.protocol?.takeIf { it != "local_engine" } ?: "http")
    }
    val host = remember(initialProfile) { mutableStateOf<String>(initialProfile?.host ?: "") }
    // A new profile starts at port 6800.
    val port = remember(initialProfile) { mutableStateOf<String>(initialProfile?.port?.toString() ?: "6800") }
    val path = remember(initialProfile) { mutableStateOf<String>(initialProfile?.jsonRpcPath ?: "/jsonrpc") }
    val secret = remember(initialProfile) { mutableStateOf<String>(initialProfile?.secretToken ?: "") }
    val fileBrowserUser = remember(initialProfile) { mutableStateOf<String>(initialProfile?.fileBrowserUser ?: "") }
    val fileBrowserPass = remember(initialProfile) { mutableStateOf<String>(initialProfile?.fileBrowserPass ?: "") }
    // Starts true when the caller asks for it or the profile already stores any file-browser
    // credential, so saved credentials stay visible before any probe runs.
    val detectedHasFileBrowser = remember(initialProfile) {
        mutableStateOf<Boolean>(
            defaultHasFileBrowser || !initialProfile?.fileBrowserUser.isNullOrBlank() || !initialProfile?.fileBrowserPass.isNullOrBlank()
        )
    }

    val protocols = listOf("http", "https", "ws", "wss")

    val effectiveHost = host.value.ifBlank { "127.0.0.1" }
    val effectivePort = port.value.ifBlank { "6800" }
    // Blank fields display defaults without changing the stored text; for example, a path of
    // "jsonrpc" becomes "/jsonrpc".
    val effectivePath = if (path.value.startsWith("/")) path.value else "/" + path.value

    // Dynamic Smart file-browser auto-detector
    LaunchedEffect(protocol.value, host.value, port.value, path.value) {
        val cleanHost = host.value.trim()
        // Loopback and blank hosts are never probed, and the flag is forced false even if it
        // started true.
        if (cleanHost.isBlank() || cleanHost == "127.0.0.1" || cleanHost.equals("localhost", ignoreCase = true)) {
            detectedHasFileBrowser.value = false
            return@LaunchedEffect
        }

        // Debounce edits before probing the host
        delay(450)

        // The effect restarts whenever a keyed field changes, which cancels the pending delay, so
        // only an endpoint left unchanged for 450 ms is probed. Name and secret are not keys, so
        // editing them alone does not re-probe. An unparsable port such as "abc" becomes 80 here,
        // not 6800.
        val tempProfile = RpcProfileEntity(
            name = name.value.ifBlank { "Probe" },
            protocol = protocol.value,
            host = cleanHost,
            port = port.value.toIntOrNull() ?: 80,
            jsonRpcPath = effectivePath,
            secretToken = secret.value,
            isActive = false,
            maxConcurrentDownloads = 5,
            splitCount = 16,
            maxConnectionsPerServer = 16,
            globalDownloadLimitKb = 0,
            userAgent = "AriaNg-Studio/2.4"
        )

        // Only the first element of the returned pair is used.
        val (hasFb, _) = rpcClient.detectFileBrowserOnVps(tempProfile)
        // Typed credentials keep the flag true even when the probe finds nothing.
        detectedHasFileBrowser.value = hasFb || fileBrowserUser.value.isNotBlank() || fileBrowserPass.value.isNotBlank()
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        AddRpcProfileDialogContent(
            onDismiss = onDismiss,
            initialProfile = initialProfile,
            name = name,
            path = path,
            secret = secret,
            effectiveHost = effectiveHost,
            effectivePort = effectivePort,
            effectivePath = effectivePath,
            protocol = protocol,
            protocols = protocols,
            host = host,
            port = port,
            fileBrowserUser = fileBrowserUser,
            fileBrowserPass = fileBrowserPass,
            detectedHasFileBrowser = detectedHasFileBrowser,
            onSave = onSave
        )
    }
}
