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
private fun AddRpcProfileDialog(
    rpcClient: Aria2RpcClient,
    initialProfile: RpcProfileEntity? = null,
    defaultHasFileBrowser: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (RpcProfileEntity) -> Unit
) {
    // Keying on initialProfile resets every field when a different profile is passed in,
    // discarding unsaved edits.
    var name by remember(initialProfile) { mutableStateOf<String>(initialProfile?.name ?: "") }
    // The built-in engine profile is edited as a plain HTTP endpoint
    var protocol by remember(initialProfile) {
        mutableStateOf<String>(initialProfile?.protocol?.takeIf { it != "local_engine" } ?: "http")
    }
    var host by remember(initialProfile) { mutableStateOf<String>(initialProfile?.host ?: "") }
    var port by remember(initialProfile) { mutableStateOf<String>(initialProfile?.port?.toString() ?: "6800") }
    var path by remember(initialProfile) { mutableStateOf<String>(initialProfile?.jsonRpcPath ?: "/jsonrpc") }
    var secret by remember(initialProfile) { mutableStateOf<String>(initialProfile?.secretToken ?: "") }
    var fileBrowserUser by remember(initialProfile) { mutableStateOf<String>(initialProfile?.fileBrowserUser ?: "") }
    var fileBrowserPass by remember(initialProfile) { mutableStateOf<String>(initialProfile?.fileBrowserPass ?: "") }
    var detectedHasFileBrowser by remember(initialProfile) {
        // Existing credentials show the file-browser fields before any probe runs.
        mutableStateOf<Boolean>(
            defaultHasFileBrowser || !initialProfile?.fileBrowserUser.isNullOrBlank() || !initialProfile?.fileBrowserPass.isNullOrBlank()
        )
    }

    val protocols = listOf("http", "https", "ws", "wss")

    val effectiveHost = host.ifBlank { "127.0.0.1" }
    val effectivePort = port.ifBlank { "6800" }
    // "jsonrpc" becomes "/jsonrpc"; an empty path becomes "/".
    val effectivePath = if (path.startsWith("/")) path else "/" + path

    // Dynamic Smart file-browser auto-detector
    LaunchedEffect(protocol, host, port, path) {
        val cleanHost = host.trim()
        if (cleanHost.isBlank() || cleanHost == "127.0.0.1" || cleanHost.equals("localhost", ignoreCase = true)) {
            detectedHasFileBrowser = false
            return@LaunchedEffect
        }

        // Debounce edits before probing the host
        delay(450)

        // Reached only after protocol, host, port and path stay unchanged for 450 ms; any edit to
        // them restarts the effect and cancels the pending delay. Edits to name or secret do not
        // trigger a new probe.
        val tempProfile = RpcProfileEntity(
            name = name.ifBlank { "Probe" },
            protocol = protocol,
            host = cleanHost,
            port = port.toIntOrNull() ?: 80,
            jsonRpcPath = effectivePath,
            secretToken = secret,
            isActive = false,
            maxConcurrentDownloads = 5,
            split = 16,
            maxConnectionPerServer = 16,
            maxOverallDownloadLimit = 0,
            userAgent = "AriaNg-Studio/2.4"
        )

        val (hasFb, _) = rpcClient.detectFileBrowserOnVps(tempProfile)
        // Saved or typed credentials keep the file-browser fields shown even when the probe finds
        // nothing.
        detectedHasFileBrowser = hasFb || fileBrowserUser.isNotBlank() || fileBrowserPass.isNotBlank()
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
