/*
 * Builds the app's top-level screen around a Material 3 Scaffold. Small remember helpers create
 * state holders that survive recomposition, and scaffoldContent takes these shared holders and
 * hands them to the top bar, bottom navigation bar, snackbar host, floating action button and main
 * content. selectedTab is passed to the top bar, the navigation bar, the FAB and the main content,
 * so a tab change made by any of them is seen by all. The snackbar host picks its colours and icon
 * by checking whether each message contains a fixed substring.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import com.example.data.ScheduleRuleEntity
import com.example.ui.viewmodel.AriaStudioUiState
import com.example.ui.viewmodel.AriaStudioViewModel

// --- Screen State ---
@Composable
private fun rememberSelectedTab(): MutableIntState = remember { mutableIntStateOf(0) }

/**
 * Starts false, so the new-task dialog stays hidden until a caller sets it. remember keeps the
 * value across recompositions but not across a configuration change, since it is not
 * rememberSaveable.
 */
@Composable
private fun rememberShowNewTaskDialog(): MutableState<Boolean> = remember { mutableStateOf(false) }

/**
 * Flag for the developer credit dialog; scaffoldContent passes it to topBarContent, which hands it
 * to topBarTitle.
 */
@Composable
private fun rememberShowDeveloperCreditDialog(): MutableState<Boolean> = remember { mutableStateOf(false) }

/**
 * One holder for a URI string that scaffoldContent gives to both fabContent and mainContent, so
 * both read and write the same value.
 */
@Composable
private fun rememberPrefilledClipboardUri(): MutableState<String> = remember { mutableStateOf("") }

// Boolean result callback that takes no action
@Composable
private fun rememberIgnoredResult(): (Boolean) -> Unit = remember { { _: Boolean -> } }

// Callback that returns to the first tab
@Composable
private fun rememberResetToFirstTab(selectedTab: MutableIntState): () -> Unit =
    remember { { selectedTab.intValue = 0 } }

// --- Scaffold ---
@Composable
internal fun BoxWithConstraintsScope.scaffoldContent(
    showDeveloperCreditDialog: MutableState<Boolean>,
    viewModel: AriaStudioViewModel,
    uiState: State<AriaStudioUiState>,
    showTopOverflowMenu: MutableState<Boolean>,
    context: Context,
    selectedTab: MutableIntState,
    destinations: List<NavDestination>,
    snackbarHostState: SnackbarHostState,
    prefilledClipboardUri: MutableState<String>,
    showNewTaskDialog: MutableState<Boolean>,
    activeProfile: RpcProfileEntity?,
    tasks: State<List<DownloadTaskEntity>>,
    rules: State<List<ScheduleRuleEntity>>,
    profiles: State<List<RpcProfileEntity>>
) {
    // Widths of 600dp and more use the expanded layout
    val isExpandedScreen = maxWidth >= 600.dp
    // isExpandedScreen is computed once from maxWidth and passed to both navigationBarContent and
    // mainContent, so the two always agree on the layout. For example, 599dp gives false and 600dp
    // gives true. The padding the Scaffold hands to the content lambda is forwarded to mainContent
    // so the content stays clear of the bars and the safeDrawing insets.
    Scaffold(
        topBar = {
            topBarContent(showDeveloperCreditDialog, viewModel, uiState, showTopOverflowMenu, context, selectedTab)
        },
        bottomBar = { navigationBarContent(isExpandedScreen, destinations, selectedTab) },
        snackbarHost = { snackbarHostContent(snackbarHostState) },
        floatingActionButton = { fabContent(prefilledClipboardUri, showNewTaskDialog, selectedTab) },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        mainContent(
            isExpandedScreen,
            destinations,
            selectedTab,
            activeProfile,
            viewModel,
            prefilledClipboardUri,
            showNewTaskDialog,
            tasks,
            uiState,
            rules,
            profiles,
            padding
        )
    }
}

// --- Top Bar ---
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun topBarContent(
    showDeveloperCreditDialog: MutableState<Boolean>,
    viewModel: AriaStudioViewModel,
    uiState: State<AriaStudioUiState>,
    showTopOverflowMenu: MutableState<Boolean>,
    context: android.content.Context,
    selectedTab: MutableIntState
) {
    // The container colour is taken from the theme background. The actions lambda passes its own
    // receiver (this) so topBarActionsContent can place items inside the bar's action row.
    TopAppBar(
        title = { topBarTitle(showDeveloperCreditDialog) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background
        ),
        actions = { topBarActionsContent(viewModel, uiState, showTopOverflowMenu, context, selectedTab, this) }
    )
}

/**
 * Renders every snackbar from snackbarHostState with one of two colour and icon schemes, chosen
 * per message.
 */
@Composable
private fun snackbarHostContent(snackbarHostState: SnackbarHostState) {
    // isWarning is true when the message text contains the fixed substring anywhere in it. Such
    // messages get the warning container, content and icon colours; all others get the default
    // set.
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { data ->
            val isWarning = data.visuals.message.contains("重复", ignoreCase = true)
            val backgroundColor = if (isWarning) Color(0xFF451A1A) else Color(0xFF1E293B)
            val contentColor = if (isWarning) Color(0xFFFCA5A5) else Color(0xFFF8FAFC)
            val iconColor = if (isWarning) Color(0xFFE63946) else Color(0xFF10B981)

            Snackbar(
                modifier = Modifier.testTag("snackbar_status"),
                containerColor = backgroundColor,
                contentColor = contentColor,
                shape = RoundedCornerShape(14.dp)
            ) {
                // Centres the icon vertically against the message text, which may be taller than
                // the 18dp icon.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    // The warning case shows the Warning icon. Every other message shows the Error
                    // icon, tinted with the non-warning iconColor.
                    if (isWarning) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "提示",
                            tint = iconColor,
                            modifier = Modifier.size(18.dp)
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = "错误",
                            tint = iconColor,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    // Puts a fixed 10dp gap between the icon and the message text.
                    Spacer(modifier = Modifier.width(10.dp))
                    // Shows the message as given, in labelLarge bold, while the colour comes from
                    // the Snackbar's contentColor.
                    Text(
                        text = data.visuals.message,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    )
}
