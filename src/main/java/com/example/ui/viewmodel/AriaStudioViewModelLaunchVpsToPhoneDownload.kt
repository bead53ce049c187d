package com.example.ui.viewmodel

import com.example.data.RpcProfileEntity
import java.net.URLEncoder

/**
 * Obtains a login JWT for the VPS File Browser and builds a raw download URL for
 * a VPS-side file. Returns null when no FileBrowser user is set or login yields no token.
 */
internal suspend fun AriaStudioViewModel.vpsToPhoneDownloadUrl(
    targetServer: RpcProfileEntity,
    rawFileName: String
): String? {
    if (targetServer.fileBrowserUser.isBlank()) return null
    // A non-blank URL in the UI state takes precedence over the profile's URL.
    val fbUrl = _uiState.value.fileBrowserUrl.ifBlank { targetServer.fileBrowserUrl }
    val token = rpcClient.loginFileBrowserOnVps(targetServer, fbUrl).getOrNull()
    if (token.isNullOrBlank()) return null
    // URLEncoder turns spaces into "+", which is wrong in a path, so "my file.mp4" becomes
    // "my%20file.mp4".
    val encoded = URLEncoder.encode(rawFileName, "UTF-8").replace("+", "%20")
    return "${fbUrl.trimEnd('/')}/api/raw/$encoded?auth=$token"
}
