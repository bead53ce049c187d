/*
 * When invoked, removes whatever bookmark sits at the captured index of the shared list at that
 * moment.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveBookmarkAction(
    private val bookmarks: SnapshotStateList<BrowserBookmarkItem>,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() {
        bookmarks.removeAt(idx)
    }
}
