package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppIcons
import com.example.ui.theme.electricCyan
import com.example.ui.theme.emeraldNeon

/**
 * Every lambda here reads only constants and theme values, so each property is built once and the
 * same instance is shared by all callers.
 */
object `ComposableSingletons$VpsFileBrowserScreenKt` {
    /**
     * The RowScope receiver limits this to row-scoped slots; maxLines = 1 keeps the label to a
     * single line.
     */
    internal val `lambda$1151827286`: @Composable() (RowScope.() -> Unit) = @Composable { Text(text = "Segarkan",
        color = electricCyan,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 1) };

    /**
     * The contentDescription is the only text accessibility services get for this icon.
     */
    internal val `lambda$1225575339`: @Composable() (() -> Unit) = @Composable { Icon(imageVector = AppIcons.close, contentDescription = "Tutup File Browser",
        tint = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier) };

    internal val `lambda$1874074889`: @Composable() (() -> Unit) = @Composable { Text(text = "SC GTN",
        color = emeraldNeon,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) };

    internal val `lambda$793264660`: @Composable() (() -> Unit) = @Composable { Icon(imageVector = AppIcons.cloudDownload, contentDescription = "Buka di Browser Eksternal",
        tint = electricCyan,
        modifier = Modifier) };
}
