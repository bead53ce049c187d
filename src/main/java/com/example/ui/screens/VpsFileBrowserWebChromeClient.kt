package com.example.ui.screens

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Chrome client of the VPS file browser overlay: drives the progress bar and the loading flag, and
 * hides the "being wound down" banner once a page has fully loaded.
 */
class VpsFileBrowserWebChromeClient(
    private val loadProgress: MutableFloatState,
    private val isLoading: MutableState<Boolean>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        loadProgress.floatValue = newProgress / 100f
        isLoading.value = newProgress < 100
        if (newProgress >= 100) view.evaluateJavascript(HIDE_WOUND_DOWN_BANNER_JS, null)
    }
}
