package com.example.ui.viewmodel

import com.example.engine.HttpProbeResult
import com.example.engine.SmartNetworkConnector

internal suspend fun probeBrowserDownload(rawUrl: String, userAgent: String, cookies: String, model: AriaStudioViewModel, referer: String): HttpProbeResult {
    val cleanUrl = SmartNetworkConnector.normalizeUrl(rawUrl)
    val effectiveUa = SmartNetworkConnector.resolveEffectiveUserAgent(userAgent)
    // A blank cookie string sends an empty header value, never a bare "Cookie: " line with nothing
    // after it.
    val cookieHeader = if (cookies.isNotBlank()) "Cookie: $cookies" else ""
    return model.downloadEngine.probeUrl(cleanUrl, effectiveUa, referer, cookieHeader)
}
