/*
 * Holds the parts of the RPC profile edit dialog: a one-line endpoint preview, protocol filter
 * chips, parsing of typed or pasted endpoint text, per-field change handlers and the save step.
 * Every function works on MutableState<String> holders passed in by the caller, through read and
 * write helpers, so the dialog and these functions share one set of field values. onSaveProfile
 * ends the flow: it reads each state, fills defaults for blank fields and carries the engine
 * tuning values over from initialProfile.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.RpcProfileEntity
import com.example.ui.theme.electricCyan

import java.net.URI
import java.util.Locale

@Composable
internal fun EndpointPreviewText(
    previewHost: String,
    previewPort: String,
    previewPath: String,
    protocolState: MutableState<String>
) {
    Text(
        text = "Endpoint: ${readProtocol(protocolState)}://${previewHost}:${previewPort}${previewPath}",
        style = MaterialTheme.typography.labelSmall,
        color = electricCyan,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

private fun onNameChange(nameState: MutableState<String>, newValue: String) {
    writeName(nameState, newValue)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ProtocolChips(
    protocols: List<String>,
    protocolState: MutableState<String>
) {
    // A chip shows as selected only when the state string equals its protocol exactly. remember,
    // keyed on the state and the protocol, keeps each chip's click lambda stable across
    // recompositions.
    protocols.forEach { protocol ->
        FilterChip(
            selected = readProtocol(protocolState) == protocol,
            onClick = remember(protocolState, protocol) { { selectProtocol(protocol, protocolState) } },
            label = { ProtocolChipLabel(protocol) }
        )
    }
}

private fun selectProtocol(protocol: String, protocolState: MutableState<String>) {
    writeProtocol(protocolState, protocol)
}

@Composable
private fun ProtocolChipLabel(protocol: String) {
    // Locale.ROOT keeps the label independent of the device locale, so "http" shows as "HTTP"
    // under Turkish rules too.
    Text(text = protocol.uppercase(Locale.ROOT), style = MaterialTheme.typography.labelSmall)
}

// A pasted URL fills protocol, host, port and path; any other input is taken as the host.
private fun RowScope.parseEndpointInput(
    protocols: List<String>,
    protocolState: MutableState<String>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    pathState: MutableState<String>,
    raw: String
) {
    val trimmed = raw.trim()
    if (trimmed.contains("://")) {
        try {
            // The URI constructor throws on malformed text. The catch below handles that case.
            val uri = URI(trimmed)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            // Schemes outside the chip list leave the protocol as it was.
            if (scheme != null && protocols.contains(scheme)) {
                writeProtocol(protocolState, scheme)
            }
            val newHost = uri.host
            writeHost(
                hostState,
                if (newHost.isNullOrBlank()) trimmed.substringAfter("://").substringBefore("/").substringBefore(":") else newHost
            )
            // URI reports -1 when no port is given, so the current port is kept.
            if (uri.port > 0) writePort(portState, uri.port.toString())
            val newPath = uri.path
            // A bare "/" or empty path leaves the current path in place.
            if (!newPath.isNullOrBlank() && newPath != "/") writePath(pathState, newPath)
        } catch (_: Throwable) {
            // Any failure while parsing stores the whole trimmed text as the host.
            writeHost(hostState, trimmed)
        }
    } else {
        writeHost(hostState, trimmed)
    }
}

private fun onPortChange(portState: MutableState<String>, newValue: String) {
    // Strips everything but digits, so pasting "6800/" keeps "6800".
    writePort(portState, newValue.filter { it.isDigit() })
}

private fun onPathChange(pathState: MutableState<String>, newValue: String) {
    writePath(pathState, newValue)
}

private fun onSecretChange(secretState: MutableState<String>, newValue: String) {
    writeSecret(secretState, newValue)
}

private fun onFileBrowserUserChange(userState: MutableState<String>, newValue: String) {
    writeFileBrowserUser(userState, newValue)
}

private fun onFileBrowserPassChange(passState: MutableState<String>, newValue: String) {
    writeFileBrowserPass(passState, newValue)
}

internal fun onSaveProfile(
    initialProfile: RpcProfileEntity?,
    onSave: (RpcProfileEntity) -> Unit,
    hostState: MutableState<String>,
    protocolState: MutableState<String>,
    nameState: MutableState<String>,
    portState: MutableState<String>,
    pathState: MutableState<String>,
    secretState: MutableState<String>,
    fileBrowserUserState: MutableState<String>,
    fileBrowserPassState: MutableState<String>
) {
    // A new profile has no initialProfile, so it gets id 0. Blank name, host and path fall back to
    // their defaults. The port falls back to 6800 when the field is empty or too large for Int.
    // The tuning fields and the user agent are not edited here; they are copied from
    // initialProfile, or default to 5, 32, 32 and 0 for a new profile. The file browser user is
    // trimmed. The secret and the password are stored as typed.
    onSave(
        RpcProfileEntity(
            id = initialProfile?.id ?: 0,
            name = readName(nameState).let { n ->
                if (n.isBlank()) "VPS Saya" else n
            },
            host = readHost(hostState).let { h ->
                if (h.isBlank()) "127.0.0.1" else h
            },
            // A local engine profile stays local while its host is unset or loopback.
            protocol = if (initialProfile?.protocol == "local_engine" && (readHost(hostState).isBlank() || readHost(hostState) == "127.0.0.1")) {
                "local_engine"
            } else {
                readProtocol(protocolState)
            },
            port = readPort(portState).toIntOrNull() ?: 6800,
            jsonRpcPath = readPath(pathState).let { p ->
                if (p.isBlank()) "/jsonrpc" else p
            },
            secretToken = readSecret(secretState),
            isActive = initialProfile?.isActive ?: false,
            maxConcurrentDownloads = initialProfile?.maxConcurrentDownloads ?: 5,
            maxConnectionsPerServer = initialProfile?.maxConnectionsPerServer ?: 32,
            splitCount = initialProfile?.splitCount ?: 32,
            globalDownloadLimitKb = initialProfile?.globalDownloadLimitKb ?: 0,
            userAgent = initialProfile?.userAgent ?: "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
            fileBrowserUser = readFileBrowserUser(fileBrowserUserState).trim(),
            fileBrowserPass = readFileBrowserPass(fileBrowserPassState)
        )
    )
}
