package com.example.data

import java.net.URLEncoder
import java.util.Locale

// Represents a saved JSON-RPC receiver profile
data class RpcProfileEntity(
    val id: Int = 0,
    val name: String,
    val protocol: String, // e.g. "local_engine", "http", "https", "wss"
    val host: String, // VPS IP or hostname
    val port: Int,
    val jsonRpcPath: String, // JSON-RPC path
    val secretToken: String, // secret key
    val isActive: Boolean, // active status
    val maxConcurrentDownloads: Int,
    val maxConnectionsPerServer: Int,
    val splitCount: Int,
    val globalDownloadLimitKb: Int,
    val userAgent: String,
    val fileBrowserUser: String = "",
    val fileBrowserPass: String = ""
) {
    // Determine if this profile represents an external VPS RPC instance
    val isRemoteVps: Boolean
        get() {
            val cleanHost = host.trim()
            return protocol != "local_engine" && cleanHost.isNotBlank() && cleanHost != "127.0.0.1" && !cleanHost.equals("localhost", ignoreCase = true)
        }

    // The call form much of the app uses; the same answer as the property.
    @JvmName("isRemoteVpsCall")
    fun isRemoteVps(): Boolean = isRemoteVps

    // Build the formatted connection URL for JSON-RPC requests
    val url: String
        get() {
            // Local profiles ignore host, port and path and always get the fixed local endpoint.
            if (!isRemoteVps) return "http://127.0.0.1:6800/jsonrpc"
            val cleanProtocol = when (protocol.trim().lowercase(Locale.US)) {
                "https", "wss" -> "https"
                else -> "http"
            }
            // A port of zero or below falls back to the scheme default, e.g. https with port 0
            // gives 443.
            val activePort = if (port > 0) port else if (cleanProtocol == "https") 443 else 80
            val path = if (jsonRpcPath.startsWith("/")) jsonRpcPath else "/$jsonRpcPath"
            return "$cleanProtocol://${host.trim()}:$activePort$path"
        }

    val vpsHttpBaseUrl: String
        get() {
            val cleanProtocol = when (protocol.trim().lowercase(Locale.US)) {
                "https", "wss" -> "https"
                else -> "http"
            }
            return "$cleanProtocol://${host.trim()}"
        }

    // Build the file browser hyperlink
    val fileBrowserUrl: String
        get() {
            if (!isRemoteVps) return ""
            return "${vpsHttpBaseUrl}/files/"
        }

    // Build the direct download hyperlink
    fun buildDirectDlUrl(rawFileName: String): String {
        val name = rawFileName.substringAfterLast("/").trim()
        // Only the trailing ".html" is dropped, so "disk.iso.html" becomes "disk.iso".
        val cleanName = if (name.endsWith(".iso.html", true) || name.endsWith(".bin.html", true) || name.endsWith(".zip.html", true)) {
            name.substringBeforeLast(".")
        } else name
        // URLEncoder does form encoding and turns spaces into "+", so they become "%20" for a
        // path, e.g. "a b.zip" gives "a%20b.zip".
        val encodedName = URLEncoder.encode(cleanName, "UTF-8").replace("+", "%20")
        val cleanProtocol = when (protocol.trim().lowercase(Locale.US)) {
            "https", "wss" -> "https"
            else -> "http"
        }
        return "$cleanProtocol://${host.trim()}/dl/$encodedName"
    }

    // Build the standard endpoint URL string for display and internal execution
    val endpointUrl: String
        get() = if (protocol == "local_engine") {
            "local://127.0.0.1:6800/jsonrpc"
        } else {
            // Unlike url, this keeps the raw protocol and port, with no scheme mapping or port
            // fallback.
            val path = if (jsonRpcPath.startsWith("/")) jsonRpcPath else "/$jsonRpcPath"
            "$protocol://${host.trim()}:$port$path"
        }

    // Shortcut to get the secret token
    val secret: String
        get() = secretToken
}
