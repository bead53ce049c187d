/*
 * Handles the first navigation of a temporary popup WebView: a direct binary download is recorded
 * as an intercepted download when auto-interception is on, otherwise the URL is loaded in the
 * parent WebView. Either way the temporary WebView is destroyed and the navigation is consumed.
 */
package com.example.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class PopupWebViewClient(
    private val parentWebView: WebView,
    private val tempWebView: WebView,
    private val autoInterceptDownloads: MutableState<Boolean>,
    private val interceptedDownload: MutableState<InterceptedBrowserDownload?>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: android.webkit.WebResourceRequest?): Boolean {
        val popupUrl = request?.url?.toString() ?: ""
        if (popupUrl.isNotBlank()) {
            if (autoInterceptDownloads.value && isDirectBinaryDownloadUrl(popupUrl)) {
                val cookies = runCatching { android.webkit.CookieManager.getInstance().getCookie(popupUrl) ?: "" }.getOrDefault("")
                // The popup has no page of its own, so the referer and user agent come from the
                // parent WebView.
                val referer = parentWebView.url ?: ""
                interceptedDownload.value = InterceptedBrowserDownload(
                    url = popupUrl,
                    userAgent = parentWebView.settings.userAgentString ?: "Mozilla/5.0 (Linux; Android 13; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
                    contentDisposition = "",
                    mimeType = "application/octet-stream",
                    contentLength = 0,
                    cookies = cookies,
                    referer = referer,
                    suggestedFileName = guessCleanFileName(popupUrl, "", "")
                )
            } else {
                parentWebView.loadUrl(popupUrl)
            }
        }
        // Destruction happens even for a blank URL, and returning true keeps the popup from
        // loading anything itself.
        tempWebView.destroy()
        return true
    }
}
