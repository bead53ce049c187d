/*
 * Draws one bookmark row with a star icon, the title above the URL, and a close button that
 * deletes the entry from the shared list by position. The row gets both its index and the whole
 * list so the button's action can change the list itself.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppIcons
import com.example.ui.theme.amberPulse
import com.example.ui.theme.electricCyan

@Composable
internal fun BookmarkRowContent(
    idx: Int,
    bookmark: BrowserBookmarkItem,
    bookmarks: SnapshotStateList<BrowserBookmarkItem>,
) {
    Row(
        modifier = Modifier.padding(14.dp, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AppIcons.Star, null, Modifier.size(18.dp), amberPulse)
        Spacer(Modifier.width(10.dp))
        // The weight gives the text column only the width left after the icon, spacer and button,
        // so a long title or URL is cut to one line with an ellipsis instead of pushing the button
        // off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(bookmark.title, style = MaterialTheme.typography.labelLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(bookmark.url, color = electricCyan, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // The remove action is remembered per row index.
        IconButton(remember(idx) { RemoveBookmarkAction(bookmarks, idx) }, Modifier.size(30.dp).testTag("btn_remove_bookmark_$idx")) {
            Icon(AppIcons.Close, null)
        }
    }
}
