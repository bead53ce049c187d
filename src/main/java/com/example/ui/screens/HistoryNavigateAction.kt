/*
 * Wraps a tap on a history entry as a no-argument function object: it hides the history dialog,
 * then passes the captured tab, focus, search, address and WebView state to navigateToUrl with the
 * entry's URL.
 */
package com.example.ui.screens

import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager

internal class HistoryNavigateAction(
    private val item: BrowserHistoryItem,
    private val showHistoryDialog: MutableState<Boolean>,
    private val tabs: SnapshotStateList<BrowserTabItem>,
    private val focusManager: FocusManager,
    private val searchEngineUrl: MutableState<String>,
    private val addressInput: MutableState<String>,
    private val activeTabIndex: MutableIntState,
    private val webViewRef: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared before navigating, so it is already false even if
        // navigateToUrl throws.
        showHistoryDialog.value = false; navigateToUrl(tabs, focusManager, searchEngineUrl, addressInput, activeTabIndex, webViewRef, item.url)
    }
}
