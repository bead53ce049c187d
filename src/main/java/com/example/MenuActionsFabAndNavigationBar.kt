/*
 * Holds the click handlers and Compose slot content for the main screen's top overflow menu,
 * floating action button and bottom navigation bar. They share a `MutableIntState` tab index:
 * navigation items write their list index into it, the settings handler sets it to 3, and the
 * button appears only while it is 0. Both menu handlers first close the overflow menu by clearing
 * `showTopOverflowMenu`. On expanded screens the navigation bar emits nothing.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.example.ui.theme.ElectricCyan
import com.example.ui.viewmodel.AriaStudioViewModel

// Asks the system to exempt the app from battery optimizations; reports when it already is.
internal fun ColumnScope.onBatteryModeClick(
    showTopOverflowMenu: MutableState<Boolean>,
    context: Context,
    viewModel: AriaStudioViewModel
) {
    // The menu is closed before the guarded block, so it closes even when the request below fails.
    showTopOverflowMenu.value = false
    // Any exception, such as no activity able to handle the intent, is caught and dropped, so the
    // user then sees neither the settings dialog nor a message.
    runCatching {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Below API 23 (M), or when the power service is unavailable, this is false and the else
        // branch reports the mode as already active; `isIgnoringBatteryOptimizations` only exists
        // from M onward.
        val shouldRequestExemption = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            powerManager != null &&
            !powerManager.isIgnoringBatteryOptimizations(context.packageName)

        if (shouldRequestExemption) {
            // The `package:` URI names this app, so the system request targets it rather than
            // listing all apps.
            context.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}")
                )
            )
        } else {
            viewModel.showMessage("Mode Background Tanpa Batas sudah aktif")
        }
    }
}

/**
 * Closes the overflow menu and switches the selected tab to the settings destination.
 */
internal fun onSettingsMenuClick(
    showTopOverflowMenu: MutableState<Boolean>,
    selectedTab: MutableIntState
) {
    showTopOverflowMenu.value = false
    // Tab values are list indices of destinations, so 3 must stay the position of the settings
    // destination.
    selectedTab.intValue = 3
}

@Composable
internal fun fabContent(
    prefilledClipboardUri: MutableState<String>,
    showNewTaskDialog: MutableState<Boolean>,
    selectedTab: MutableIntState
) {
    // The button exists only on tab 0; on every other tab this slot stays empty.
    if (selectedTab.intValue == 0) {
        // The click clears any prefilled clipboard URI before opening the dialog, so a new task
        // started here begins with an empty link.
        ExtendedFloatingActionButton(
            onClick = {
                prefilledClipboardUri.value = ""
                showNewTaskDialog.value = true
            },
            containerColor = ElectricCyan,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            icon = { Icon(Icons.Default.Add, contentDescription = "Unduh Baru") },
            text = { Text("Unduh Baru", fontWeight = FontWeight.Bold) },
            modifier = Modifier.testTag("fab_new_download")
        )
    }
}

@Composable
internal fun navigationBarContent(
    isExpandedScreen: Boolean,
    destinations: List<NavDestination>,
    selectedTab: MutableIntState
) {
    // On expanded screens the bar is omitted entirely and the tab index is left unchanged.
    if (!isExpandedScreen) {
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // Each item's position in `destinations` is its tab value, so reordering the list
            // changes which tab each index (0 for the button, 3 for settings) selects.
            destinations.forEachIndexed { index, destination ->
                val selected = selectedTab.intValue == index
                // Labels show even on unselected items and stay on one unwrapped line; with
                // visible overflow, a long label draws past the item's bounds instead of being cut
                // off.
                NavigationBarItem(
                    selected = selected,
                    onClick = { selectedTab.intValue = index },
                    icon = {
                        BadgedBox(
                            badge = {
                                if (destination.badgeCount > 0) {
                                    // The badge only renders for a positive count; a count of 0 or
                                    // less shows no badge.
                                    Badge(containerColor = ElectricCyan) {
                                        Text(destination.badgeCount.toString(), maxLines = 1)
                                    }
                                }
                            }
                        ) {
                            // The icon swaps to the selected variant when the stored index equals
                            // this item's index.
                            Icon(
                                if (selected) destination.selectedIcon else destination.unselectedIcon,
                                contentDescription = destination.label
                            )
                        }
                    },
                    label = {
                        Text(
                            text = destination.label,
                            overflow = TextOverflow.Visible,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    },
                    alwaysShowLabel = true,
                    modifier = Modifier.testTag("nav_tab_${destination.route}")
                )
            }
        }
    }
}
