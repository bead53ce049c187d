package com.example

import android.content.Context
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.material3.IconButtonKt
import androidx.compose.material3.IconKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import com.example.ui.theme.AppIcons
import com.example.ui.viewmodel.AriaStudioUiState
import com.example.ui.viewmodel.AriaStudioViewModel

/**
 * Setting the developer credit dialog flag to true opens that dialog on the next recomposition.
 */
internal fun `AriaNgStudioApp$lambda$123$lambda$62$lambda$42$lambda$41$lambda$37$lambda$36`(showDeveloperCreditDialogDelegate: MutableState<Boolean>) {
    `AriaNgStudioApp$lambda$15`(showDeveloperCreditDialogDelegate, true)
}

// Top app bar actions: theme toggle button plus the overflow menu.
internal fun `AriaNgStudioApp$lambda$123$lambda$62$lambda$61`(
    viewModel: AriaStudioViewModel,
    uiStateDelegate: State<AriaStudioUiState>,
    showTopOverflowMenuDelegate: MutableState<Boolean>,
    context: Context,
    selectedTabDelegate: MutableIntState,
    rowScope: RowScope,
    composer: Composer,
    changed: Int
) {
    ComposerKt.sourceInformation(
        composer,
        "C370@16760L31,372@16895L284,369@16710L469,378@17204L4381:MainActivity.kt#to5c3"
    )
    // Skipping is allowed only when the change flags report no new inputs and the composer is in
    // skipping mode. Otherwise the whole bar body recomposes.
    if ((changed and 0x11) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1739093130, changed, -1,
                "com.example.AriaNgStudioApp.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:369)"
            )
        }
        ComposerKt.sourceInformationMarkerStart(composer, -526217323, "CC(remember):MainActivity.kt#9igjgp")
        // The toggle callback is cached and replaced only when a different viewModel instance
        // arrives. Keeping the same lambda instance lets IconButton see an unchanged onClick.
        val viewModelChanged = composer.changedInstance(viewModel)
        val toggleTheme: () -> Unit
        val savedToggle = composer.rememberedValue()
        if (!viewModelChanged && savedToggle != Composer.Empty) {
            toggleTheme = savedToggle as () -> Unit
        } else {
            toggleTheme = { viewModel.toggleDarkTheme() }
            composer.updateRememberedValue(toggleTheme)
        }
        ComposerKt.sourceInformationMarkerEnd(composer)
        IconButtonKt.IconButton(
            toggleTheme,
            TestTagKt.testTag(Modifier, "btn_toggle_theme"),
            false, null, null,
            ComposableLambdaKt.rememberComposableLambda(
                704245139, true,
                { innerComposer: Composer, innerChanged: Int ->
                    ComposerKt.sourceInformation(innerComposer, "C373@16925L228:MainActivity.kt#to5c3")
                    // The icon content skips when its change bits equal 2 and the composer is
                    // skipping. It still recomposes when uiStateDelegate reports a new dark-theme
                    // value.
                    if ((innerChanged and 3) == 2 && innerComposer.skipping) {
                        innerComposer.skipToGroupEnd()
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(
                                704245139, innerChanged, -1,
                                "com.example.AriaNgStudioApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:373)"
                            )
                        }
                        // The icon shows the mode a tap switches to: lightMode while the dark
                        // theme is active, darkMode otherwise.
                        IconKt.Icon_ww6aTOc(
                            if (`AriaNgStudioApp$lambda$3`(uiStateDelegate).isDarkTheme) AppIcons.lightMode else AppIcons.darkMode,
                            "Ganti Tema Gelap/Terang",
                            null, 0L, innerComposer, 48, 12
                        )
                        // Every traceEventStart is paired with a traceEventEnd, and both sit under
                        // the same isTraceInProgress check.
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd()
                        }
                    }
                },
                composer, 54
            ),
            composer, 196656, 28
        )
        // Box holding the overflow button and its dropdown menu
        val groupFlags = 0
        ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
        val modifier = Modifier
        val topStart = Alignment.TopStart
        val propagateMinConstraints = false
        // The Box aligns its children at the top start and does not pass minimum constraints down
        // to them.
        val policy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, propagateMinConstraints)
        // groupFlags is 0, so every derived flag reduces to a constant: shiftedFlags is 0,
        // nodeFlags is (0 and 0x380) or 6 = 6, updateFlags is (6 shr 6) and 0xe = 0, and
        // contentFlags is 6.
        val shiftedFlags = groupFlags shl 3 and 0x70
        ComposerKt.sourceInformationMarkerStart(
            composer, -1323940314,
            "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh"
        )
        val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
        val modifier1 = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Constructor
        val nodeFlags = shiftedFlags shl 6 and 0x380 or 6
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // A new layout node is created only on first insertion. On later recompositions the
        // existing node in this slot is reused.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val nodeComposer = Updater.constructor_impl(composer)
        // The measure policy, composition locals and materialized modifier are pushed onto the
        // node on every pass; set_impl_2 applies a value only when it differs.
        Updater.set_impl_2(nodeComposer, policy, ComposeUiNode.SetMeasurePolicy)
        Updater.set_impl_2(nodeComposer, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The composite key hash is written to the node only for a new node or when it differs
        // from the remembered one, which avoids redundant node updates.
        if (nodeComposer.inserting || nodeComposer.rememberedValue() != currentCompositeKeyHash) {
            nodeComposer.updateRememberedValue(currentCompositeKeyHash)
            nodeComposer.apply(currentCompositeKeyHash, setCompositeKeyHash)
        }
        Updater.set_impl_2(nodeComposer, modifier1, ComposeUiNode.SetModifier)
        val updateFlags = nodeFlags shr 6 and 0xe
        ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
        val scope: BoxScope = BoxScopeInstance
        val contentFlags = groupFlags shr 6 and 0x70 or 6
        ComposerKt.sourceInformationMarkerStart(
            composer, -1202297082,
            "C380@17292L30,379@17238L455,390@17851L31,391@17913L3646,388@17722L3837:MainActivity.kt#to5c3"
        )
        ComposerKt.sourceInformationMarkerStart(composer, 2039423642, "CC(remember):MainActivity.kt#9igjgp")
        // This callback has no keys, so it is created on first composition and then reused for
        // good. It keeps the showTopOverflowMenuDelegate it first captured.
        var openOverflowSaved = composer.rememberedValue()
        if (openOverflowSaved == Composer.Empty) {
            // Tapping the overflow button only sets the menu flag to true. The DropdownMenu below
            // reacts to that flag.
            openOverflowSaved = { `AriaNgStudioApp$lambda$18`(showTopOverflowMenuDelegate, true) }
            composer.updateRememberedValue(openOverflowSaved)
        }
        val overflowOnClick = openOverflowSaved as () -> Unit
        ComposerKt.sourceInformationMarkerEnd(composer)
        IconButtonKt.IconButton(
            overflowOnClick,
            TestTagKt.testTag(Modifier, "btn_dashboard_overflow_menu"), false, null,
            null, `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$684334681$app`(), composer, 196662, 28
        )
        // The menu flag is read in this scope, so a change to it recomposes the Box and updates
        // DropdownMenu's expanded state.
        val menuExpanded = `AriaNgStudioApp$lambda$17`(showTopOverflowMenuDelegate)
        ComposerKt.sourceInformationMarkerStart(composer, 2039441531, "CC(remember):MainActivity.kt#9igjgp")
        // Like the open callback, dismiss is created once with no keys and always sets the menu
        // flag to false.
        var dismissSaved = composer.rememberedValue()
        if (dismissSaved == Composer.Empty) {
            dismissSaved = { `AriaNgStudioApp$lambda$18`(showTopOverflowMenuDelegate, false) }
            composer.updateRememberedValue(dismissSaved)
        }
        val dismissMenu = dismissSaved as () -> Unit
        ComposerKt.sourceInformationMarkerEnd(composer)
        AndroidMenu_androidKt.DropdownMenu_IlH_yew(
            menuExpanded, dismissMenu, null, 0L, null, null, null, 0L, 0.0F, 0.0F, null,
            ComposableLambdaKt.rememberComposableLambda(
                -1039346655, true,
                { columnScope: ColumnScope, innerComposer: Composer, innerChanged: Int ->
                    ComposerKt.sourceInformation(
                        innerComposer,
                        "C397@18263L173,392@17947L612,408@18911L179,403@18592L627,419@19581L1191,414@19252L1648,443@21241L163,438@20933L596:MainActivity.kt#to5c3"
                    )
                    var dirty = innerChanged
                    // When the caller gives no change information for columnScope, it is compared
                    // here. The result is recorded as 4 if it changed and 2 if it is the same.
                    if ((innerChanged and 6) == 0) {
                        dirty = dirty or (if (innerComposer.changed(columnScope)) 4 else 2)
                    }
                    // The menu body is skipped only when columnScope is reported unchanged (bits
                    // 0x13 equal to 18) and the composer allows skipping.
                    if ((dirty and 0x13) == 18 && innerComposer.skipping) {
                        innerComposer.skipToGroupEnd()
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(
                                -1039346655, dirty, -1,
                                "com.example.AriaNgStudioApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:392)"
                            )
                        }
                        val clearAllModifier = TestTagKt.testTag(Modifier, "menu_clear_all_tasks")
                        val clearAllLabel = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$1672909393$app`()
                        ComposerKt.sourceInformationMarkerStart(innerComposer, 1915255886, "CC(remember):MainActivity.kt#9igjgp")
                        val clearAllChanged = innerComposer.changedInstance(viewModel)
                        val clearAllClick: () -> Unit
                        val clearAllSaved = innerComposer.rememberedValue()
                        if (!clearAllChanged && clearAllSaved != Composer.Empty) {
                            clearAllClick = clearAllSaved as () -> Unit
                        } else {
                            // The menu is closed before the tasks are cleared, so it is already
                            // dismissed when clearAllTasks runs.
                            clearAllClick = {
                                `AriaNgStudioApp$lambda$18`(showTopOverflowMenuDelegate, false)
                                viewModel.clearAllTasks()
                            }
                            innerComposer.updateRememberedValue(clearAllClick)
                        }
                        ComposerKt.sourceInformationMarkerEnd(innerComposer)
                        AndroidMenu_androidKt.DropdownMenuItem(
                            clearAllLabel, clearAllClick, clearAllModifier,
                            `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$_1687884690$app`(), null, false, null, null,
                            null, innerComposer, 3462, 496
                        )
                        val purgeModifier = TestTagKt.testTag(Modifier, "menu_purge_completed_tasks")
                        val purgeLabel = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$_1299231430$app`()
                        ComposerKt.sourceInformationMarkerStart(innerComposer, 1915276628, "CC(remember):MainActivity.kt#9igjgp")
                        val purgeChanged = innerComposer.changedInstance(viewModel)
                        val purgeClick: () -> Unit
                        val purgeSaved = innerComposer.rememberedValue()
                        if (!purgeChanged && purgeSaved != Composer.Empty) {
                            purgeClick = purgeSaved as () -> Unit
                        } else {
                            // The menu closes first, then completed tasks are purged. The callback
                            // is rebuilt only when the viewModel instance changes.
                            purgeClick = {
                                `AriaNgStudioApp$lambda$18`(showTopOverflowMenuDelegate, false)
                                viewModel.purgeCompletedTasks()
                            }
                            innerComposer.updateRememberedValue(purgeClick)
                        }
                        ComposerKt.sourceInformationMarkerEnd(innerComposer)
                        AndroidMenu_androidKt.DropdownMenuItem(
                            purgeLabel, purgeClick, purgeModifier,
                            `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$_1206938601$app`(), null, false, null, null,
                            null, innerComposer, 3462, 496
                        )
                        val batteryModifier = TestTagKt.testTag(Modifier, "menu_battery_unrestricted")
                        val batteryLabel = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$_728002087$app`()
                        ComposerKt.sourceInformationMarkerStart(innerComposer, 1915299080, "CC(remember):MainActivity.kt#9igjgp")
                        // This click captures columnScope, context and viewModel, so it is rebuilt
                        // when any of them changes. Bits 0xe equal to 4 mean columnScope was
                        // reported as changed.
                        val batteryChanged = ((dirty and 0xe) == 4) or
                                innerComposer.changedInstance(context) or
                                innerComposer.changedInstance(viewModel)
                        val batteryClick: () -> Unit
                        val batterySaved = innerComposer.rememberedValue()
                        if (!batteryChanged && batterySaved != Composer.Empty) {
                            batteryClick = batterySaved as () -> Unit
                        } else {
                            // Battery handling is delegated with the menu flag, context and
                            // viewModel, so the work happens outside the composition body.
                            batteryClick = {
                                `AriaNgStudioApp$lambda$123$lambda$62$lambda$61$lambda$60$lambda$59$lambda$56$lambda$55`(
                                    columnScope, showTopOverflowMenuDelegate, context, viewModel
                                )
                            }
                            innerComposer.updateRememberedValue(batteryClick)
                        }
                        ComposerKt.sourceInformationMarkerEnd(innerComposer)
                        AndroidMenu_androidKt.DropdownMenuItem(
                            batteryLabel, batteryClick, batteryModifier,
                            `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$_635709258$app`(), null, false, null, null,
                            null, innerComposer, 3462, 496
                        )
                        val tabModifier = TestTagKt.testTag(Modifier, "menu_open_rpc_settings")
                        val tabLabel = `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$_156772744$app`()
                        ComposerKt.sourceInformationMarkerStart(innerComposer, 1915351172, "CC(remember):MainActivity.kt#9igjgp")
                        // This callback captures only the menu flag and selectedTabDelegate. It is
                        // rebuilt when selectedTabDelegate fails an equality check against the
                        // value from the last composition.
                        val tabChanged = innerComposer.changed(selectedTabDelegate)
                        val tabClick: () -> Unit
                        val tabSaved = innerComposer.rememberedValue()
                        if (!tabChanged && tabSaved != Composer.Empty) {
                            tabClick = tabSaved as () -> Unit
                        } else {
                            tabClick = {
                                `AriaNgStudioApp$lambda$123$lambda$62$lambda$61$lambda$60$lambda$59$lambda$58$lambda$57`(
                                    showTopOverflowMenuDelegate, selectedTabDelegate
                                )
                            }
                            innerComposer.updateRememberedValue(tabClick)
                        }
                        ComposerKt.sourceInformationMarkerEnd(innerComposer)
                        AndroidMenu_androidKt.DropdownMenuItem(
                            tabLabel, tabClick, tabModifier,
                            `ComposableSingletons$MainActivityKt`.INSTANCE.`getLambda$_64479915$app`(), null, false, null, null,
                            null, innerComposer, 3462, 496
                        )
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd()
                        }
                    }
                },
                composer, 54
            ),
            composer, 48, 48, 2044
        )
        // The marker ends must mirror the starts in reverse order. This one closes the
        // MainActivity content group, the next closes the Box content, endNode closes the layout
        // node, and the last three close the ReusableComposeNode, Layout and Box groups.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
