/*
 * Renders one browser history entry as a vertical stack of three text lines: the page title, the
 * URL in the accent colour, and the visit time formatted by the supplied date formatter. The data
 * class only holds the entry and the formatter, and invoking the instance inside a composition
 * emits the column.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.theme.ElectricCyan

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Content of a single history entry: title, URL and formatted visit time.
 */
internal data class BrowserHistoryItemContent(
    val item: BrowserHistoryItem,
    val dateFormat: java.text.SimpleDateFormat
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title and URL are each clipped to one line with an ellipsis, so long values cannot
            // make the row taller; the time line has no such limit.
            Text(
                text = item.title,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = item.url,
                style = MaterialTheme.typography.bodySmall,
                color = ElectricCyan,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = dateFormat.format(Date(item.timestamp)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
