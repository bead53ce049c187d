package com.example

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.ui.theme.AppIcons
import com.example.ui.viewmodel.AriaStudioUiState
import com.example.ui.viewmodel.AriaStudioViewModel

// Top app bar actions: theme toggle button plus the overflow menu.
// Its items land in the bar's actions row, the rowScope that topBarContent hands in.
@Composable
internal fun topBarActionsContent(
    viewModel: AriaStudioViewModel,
    uiState: State<AriaStudioUiState>,
    showTopOverflowMenu: MutableState<Boolean>,
    context: Context,
    selectedTab: MutableIntState,
    rowScope: RowScope,
) {
    // The toggle callback is cached and replaced only when a different viewModel instance
    // arrives. Keeping the same lambda instance lets IconButton see an unchanged onClick.
    val toggleTheme = remember(viewModel) { { viewModel.toggleDarkTheme() } }
    IconButton(
        toggleTheme,
        Modifier.testTag("btn_toggle_theme")
    ) {
        // The icon shows the mode a tap switches to: lightMode while the dark
        // theme is active, darkMode otherwise.
        Icon(
            if (uiState.value.isDarkTheme) AppIcons.lightMode else AppIcons.darkMode,
            "Ganti Tema Gelap/Terang",
        )
    }
    // Box holding the overflow button and its dropdown menu
    // The Box aligns its children at the top start and does not pass minimum constraints down
    // to them.
    Box {
        // This callback has no keys, so it is created on first composition and then reused for
        // good. It keeps the showTopOverflowMenu it first captured.
        val overflowOnClick = remember {
            // Tapping the overflow button only sets the menu flag to true. The DropdownMenu below
            // reacts to that flag.
            { showTopOverflowMenu.value = true }
        }
        IconButton(
            overflowOnClick,
            Modifier.testTag("btn_dashboard_overflow_menu")
        ) {
            Icon(AppIcons.moreVert, contentDescription = "Menu")
        }
        // The menu flag is read in this scope, so a change to it recomposes the Box and updates
        // DropdownMenu's expanded state.
        val menuExpanded = showTopOverflowMenu.value
        // Like the open callback, dismiss is created once with no keys and always sets the menu
        // flag to false.
        val dismissMenu = remember { { showTopOverflowMenu.value = false } }
        DropdownMenu(menuExpanded, dismissMenu) {
            val clearAllModifier = Modifier.testTag("menu_clear_all_tasks")
            val clearAllLabel = @Composable { Text("Hapus Semua Tugas") }
            val clearAllClick = remember(viewModel) {
                // The menu is closed before the tasks are cleared, so it is already
                // dismissed when clearAllTasks runs.
                {
                    showTopOverflowMenu.value = false
                    viewModel.clearAllTasks()
                }
            }
            DropdownMenuItem(
                clearAllLabel, clearAllClick, clearAllModifier,
                leadingIcon = { Icon(AppIcons.delete, contentDescription = null) }
            )
            val purgeModifier = Modifier.testTag("menu_purge_completed_tasks")
            val purgeLabel = @Composable { Text("Bersihkan Tugas Selesai") }
            val purgeClick = remember(viewModel) {
                // The menu closes first, then completed tasks are purged. The callback
                // is rebuilt only when the viewModel instance changes.
                {
                    showTopOverflowMenu.value = false
                    viewModel.purgeCompletedTasks()
                }
            }
            DropdownMenuItem(
                purgeLabel, purgeClick, purgeModifier,
                leadingIcon = { Icon(Icons.Default.DoneAll, contentDescription = null) }
            )
            val batteryModifier = Modifier.testTag("menu_battery_unrestricted")
            val batteryLabel = @Composable { Text("Mode Background Tanpa Batas") }
            // This click captures ColumnScope, context and viewModel, so it is rebuilt
            // when any of them changes.
            val batteryClick = remember(this, context, viewModel) {
                // Battery handling is delegated with the menu flag, context and
                // viewModel, so the work happens outside the composition body.
                { onBatteryModeClick(showTopOverflowMenu, context, viewModel) }
            }
            DropdownMenuItem(
                batteryLabel, batteryClick, batteryModifier,
                leadingIcon = { Icon(Icons.Default.BatteryChargingFull, contentDescription = null) }
            )
            val tabModifier = Modifier.testTag("menu_open_rpc_settings")
            val tabLabel = @Composable { Text("Pengaturan RPC") }
            // This callback captures only the menu flag and selectedTab. It is
            // rebuilt when selectedTab fails an equality check against the
            // value from the last composition.
            val tabClick = remember(selectedTab) {
                {
                    onSettingsMenuClick(
                        showTopOverflowMenu, selectedTab
                    )
                }
            }
            DropdownMenuItem(
                tabLabel, tabClick, tabModifier,
                leadingIcon = { Icon(AppIcons.dns, contentDescription = null) }
            )
        }
    }
}
