/*
 * Keeps caller-owned Compose state in step with a WebView's navigation. Page start marks loading
 * and writes the address into the field and the active tab. Page finish clears loading, sets
 * progress to 100, refreshes the back and forward flags and the title, and records a history
 * entry. The active tab is always found by clamping activeTabIndex into tabs. Link clicks to
 * direct binary downloads can be turned into an InterceptedBrowserDownload for the caller instead
 * of being loaded.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class BrowserWebViewClient(
    private val tabs: androidx.compose.runtime.snapshots.SnapshotStateList<BrowserTabItem>,
    private val isPageLoading: MutableState<Boolean>,
    private val addressInput: MutableState<String>,
    private val canGoBack: MutableState<Boolean>,
    private val canGoForward: MutableState<Boolean>,
    private val activeTabIndex: MutableIntState,
    private val historyItems: androidx.compose.runtime.snapshots.SnapshotStateList<BrowserHistoryItem>,
    private val loadProgress: MutableIntState,
    private val currentPageTitle: MutableState<String>,
    private val autoInterceptDownloads: MutableState<Boolean>,
    private val interceptedDownload: MutableState<InterceptedBrowserDownload?>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isPageLoading.value = true
        // Blank and data: URLs are skipped, so inline content never overwrites the address bar or
        // the tab's URL.
        if (!url.isNullOrBlank() && !url.startsWith("data:")) {
            addressInput.value = if (isCleanGoogleHomeUrl(url)) "https://www.google.com" else url
            canGoBack.value = view?.canGoBack() == true
            canGoForward.value = view?.canGoForward() == true
            // Clamping keeps the index in range, so index 5 with 3 tabs gives 2; with no tabs the
            // range is 0..0 and the isNotEmpty check prevents any write.
            val idx = activeTabIndex.intValue.coerceIn(0, (tabs.size - 1).coerceAtLeast(0))
            if (tabs.isNotEmpty()) {
                tabs[idx] = tabs[idx].copy(url = addressInput.value)
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isPageLoading.value = false
        loadProgress.intValue = 100
        canGoBack.value = view?.canGoBack() == true
        canGoForward.value = view?.canGoForward() == true
        if (!url.isNullOrBlank() && !url.startsWith("data:")) {
            addressInput.value = if (isCleanGoogleHomeUrl(url)) "https://www.google.com" else url
            // A blank or missing page title falls back to the address, so the tab and the history
            // entry always get some label.
            val pageTitle = (view?.title?.takeIf { it.isNotBlank() } ?: addressInput.value)
            currentPageTitle.value = pageTitle
            val idx = activeTabIndex.intValue.coerceIn(0, (tabs.size - 1).coerceAtLeast(0))
            if (tabs.isNotEmpty()) {
                val oldTab = tabs[idx]
                tabs[idx] = oldTab.copy(
                    title = pageTitle,
                    url = addressInput.value
                )
                // oldTab is read before replacement so its incognito flag decides; incognito tabs
                // and the Google home page leave no history.
                if (!oldTab.isIncognito && !isCleanGoogleHomeUrl(url)) {
                    // Any earlier entry with the same URL, ignoring case, is removed before
                    // inserting at index 0, so history stays newest-first with one entry per URL.
                    historyItems.removeAll { it.url.equals(addressInput.value, ignoreCase = true) }
                    historyItems.add(
                        0,
                        BrowserHistoryItem(
                            title = pageTitle,
                            url = addressInput.value,
                            timestamp = System.currentTimeMillis()
                        )
                    )
                }
            }
        }
        // Flushing persists cookies after each load; any exception it throws is swallowed.
        runCatching {
            CookieManager.getInstance().flush()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: android.webkit.WebResourceRequest?): Boolean {
        val clickedUrl = request?.url?.toString() ?: ""
        // Returning false for a blank URL lets the WebView load it normally.
        if (clickedUrl.isBlank()) return false
        val isWeb = clickedUrl.startsWith("http://", true) ||
                clickedUrl.startsWith("https://", true) ||
                clickedUrl.startsWith("ftp://", true)
        // Schemes other than http, https and ftp are consumed by returning true, so the WebView
        // neither loads nor forwards them.
        if (!isWeb) {
            return true
        }

        // No response exists yet, so the content type is generic, the length is 0 and the file
        // name is guessed from the URL alone.
        if (autoInterceptDownloads.value && isDirectBinaryDownloadUrl(clickedUrl)) {
            val cookies = runCatching { android.webkit.CookieManager.getInstance().getCookie(clickedUrl) ?: "" }.getOrDefault("")
            val referer = view?.url ?: ""
            val cleanName = guessCleanFileName(clickedUrl, "", "")
            interceptedDownload.value = InterceptedBrowserDownload(
                url = clickedUrl,
                userAgent = view?.settings?.userAgentString ?: "Mozilla/5.0 (Linux; Android 13; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
                contentDisposition = "",
                mimeType = "application/octet-stream",
                contentLength = 0,
                cookies = cookies,
                referer = referer,
                suggestedFileName = cleanName
            )
            // Returning true stops the WebView from navigating, leaving the download to whoever
            // observes interceptedDownload.
            return true
        }
        return false
    }
}
