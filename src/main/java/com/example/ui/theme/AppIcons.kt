/*
 * Gives the screens one place to get Material filled icons under the names they use. Every member
 * is a getter that reads its icon from Icons.Filled on each access, either directly or through
 * another member, so the object holds no state of its own. Two pairs of members resolve to the
 * same icon: close and Close, and contentCopy and content_copy.
 */
package com.example.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons the screens use, under the names they use them by (two spellings point at one icon). */
object AppIcons {
    /**
     * Each member uses get() rather than an initializer, so nothing is read from Icons.Filled
     * until a screen asks for that icon.
     */
    val cloudDownload: ImageVector get() = Icons.Filled.CloudDownload
    val schedule: ImageVector get() = Icons.Filled.Schedule
    /**
     * The name differs from the icon: a request for globe returns Icons.Filled.Public.
     */
    val globe: ImageVector get() = Icons.Filled.Public
    val dns: ImageVector get() = Icons.Filled.Dns
    val checkCircle: ImageVector get() = Icons.Filled.CheckCircle
    val lightMode: ImageVector get() = Icons.Filled.LightMode
    val darkMode: ImageVector get() = Icons.Filled.DarkMode
    val close: ImageVector get() = Icons.Filled.Close
    /**
     * close and Close would both compile to a JVM getter named getClose and clash, so the JvmName
     * gives this one a distinct name and lets both be declared.
     */
    @get:JvmName("getCloseAlias") val Close: ImageVector get() = close
    /**
     * Upper-case like Close, but with no lower-case twin, so screens must use this spelling.
     */
    val Star: ImageVector get() = Icons.Filled.Star
    val verticalAlignTop: ImageVector get() = Icons.Filled.VerticalAlignTop
    val arrowUpward: ImageVector get() = Icons.Filled.ArrowUpward
    val arrowDownward: ImageVector get() = Icons.Filled.ArrowDownward
    val delete: ImageVector get() = Icons.Filled.Delete
    val search: ImageVector get() = Icons.Filled.Search
    val clear: ImageVector get() = Icons.Filled.Clear
    val add: ImageVector get() = Icons.Filled.Add
    val moreVert: ImageVector get() = Icons.Filled.MoreVert
    val pause: ImageVector get() = Icons.Filled.Pause
    val playArrow: ImageVector get() = Icons.Filled.PlayArrow
    val folder: ImageVector get() = Icons.Filled.Folder
    val tune: ImageVector get() = Icons.Filled.Tune
    val contentCopy: ImageVector get() = Icons.Filled.ContentCopy
    /**
     * Reads through contentCopy rather than Icons.Filled, so a change to contentCopy changes both
     * spellings.
     */
    val content_copy: ImageVector get() = contentCopy
    val save: ImageVector get() = Icons.Filled.Save
    val info: ImageVector get() = Icons.Filled.Info
    val refresh: ImageVector get() = Icons.Filled.Refresh
}
