package com.example.testing

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView

/** The WebView the started MainActivity shows (the browser tab's, or the file-browser overlay's). */
fun AppLauncher.webView(): WebView {
    lateinit var web: WebView
    app.onActivity { web = it.window.decorView.findWebView()!! }
    return web
}

private fun View.findWebView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

/** A tapped link to [url], as the WebView hands it to its client's shouldOverrideUrlLoading. */
fun linkRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
