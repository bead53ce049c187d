package com.example.ui.screens

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * Client of the VPS file browser overlay. It keeps the toolbar address and the loading flag in step
 * with the page, injects the stabilizer script into every finished page, and hands the file
 * browser's raw-file links ({fb}/api/raw/<name>) to onDownloadFromWebView instead of opening them,
 * with the JWT added as their auth parameter when they carry none.
 */
class VpsFileBrowserWebViewClient(
    private val onDownloadFromWebView: (String, String, String, String) -> Unit,
    private val jwtToken: String,
    private val isLoading: MutableState<Boolean>,
    private val currentUrl: MutableState<String>
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        if (!url.isNullOrBlank()) currentUrl.value = url
    }

    override fun onPageFinished(view: WebView, url: String?) {
        isLoading.value = false
        if (!url.isNullOrBlank()) currentUrl.value = url
        view.evaluateJavascript(FILE_BROWSER_STABILIZER_JS, null)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (!url.contains("/api/raw/")) return false
        val downloadUrl = if (jwtToken.isBlank() || request.url.getQueryParameter("auth") != null) {
            url
        } else {
            url + (if (request.url.query == null) "?" else "&") + "auth=" + jwtToken
        }
        // Same argument order as the download listener: url, user agent, content disposition, MIME type.
        onDownloadFromWebView(downloadUrl, view.settings.userAgentString.orEmpty(), "", "")
        return true
    }
}
