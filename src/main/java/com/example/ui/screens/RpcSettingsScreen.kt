/*
 * Builds the settings screen for aria2 RPC endpoint profiles as a scrolling list with one card per
 * profile. Each card's radio button reports activation upward, and only the card whose profile is
 * flagged active gets the engine-limit panel and the link-copy buttons. The profile list is never
 * changed here: every activation, save, delete and limit change leaves through a callback, and the
 * updated list comes back in as the profiles parameter. Tuning values live in state remembered at
 * screen level and keyed by the active profile's id. Two state holders drive a single add/edit
 * dialog drawn after the list, where a null editing profile stands for a new entry.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.RpcProfileEntity
import com.example.engine.Aria2RpcClient

/**
 * hasFileBrowserOnActive both gates the fetch-link buttons on the active card and seeds the
 * dialog's file browser default. onUpdateEngineLimits receives concurrent downloads, connections
 * per server, split count and the download limit in KB, in that order.
 */
@Composable
fun RpcSettingsScreen(
    profiles: List<RpcProfileEntity>,
    rpcClient: Aria2RpcClient,
    hasFileBrowserOnActive: Boolean = false,
    onActivateProfile: (Int) -> Unit,
    onSaveProfile: (RpcProfileEntity) -> Unit,
    onDeleteProfile: (Int) -> Unit,
    onUpdateEngineLimits: (Int, Int, Int, Int) -> Unit,
    onCopiedMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once per composition and shared by the tuning panel and every copy button below, so all
    // copies go through the same clipboard.
    val clipboardManager = LocalClipboardManager.current
    // Falls back to the first profile when none is flagged active, and is null only for an empty
    // list. With three profiles and none active, the limit states are seeded from the first one,
    // but no card shows the tuning panel, because cards test profile.isActive directly.
    val activeProfile = profiles.find { it.isActive } ?: profiles.firstOrNull()

    // Modals State
    val showAddProfileDialog = remember { mutableStateOf(false) }
    // Null while adding. The add button clears it so a profile left over from an earlier edit is
    // not shown as the dialog's starting values.
    val editingProfile = remember { mutableStateOf<RpcProfileEntity?>(null) }

    // Engine limits editing state
    val maxConcurrentDownloads = remember(activeProfile?.id) { mutableFloatStateOf((activeProfile?.maxConcurrentDownloads ?: 5).toFloat()) }
    // Like its neighbours, this is keyed on the active id, so moving activation from id 1 to id 2
    // discards unsaved slider edits and reseeds them from profile 2. With no profiles at all, the
    // seeds fall back to 5, 32, 32 and 0.
    val maxConnPerServer = remember(activeProfile?.id) { mutableFloatStateOf((activeProfile?.maxConnectionsPerServer ?: 32).toFloat()) }
    val splitCount = remember(activeProfile?.id) { mutableFloatStateOf((activeProfile?.splitCount ?: 32).toFloat()) }
    // Kept as raw text while typing and parsed only on save (RpcSettingsCardContent). Empty or
    // non-numeric input is sent as 0, which means unlimited.
    val globalDownLimit = remember(activeProfile?.id) { mutableStateOf((activeProfile?.globalDownloadLimitKb ?: 0).toString()) }

    // The tuning state is held above this lazy list rather than inside its items. Items that
    // scroll out of view leave composition and would lose anything remembered inside them, which
    // would reset the sliders.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("rpc_settings_list"),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // A static hint banner with no click handler; it only points the user to the swipe
        // gesture.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.3f),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondaryContainer)
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.secondary)
                    Text(
                        "Tip: Swipe right from anywhere to go back",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary
                    )
                }
            }
        }
        // RPC Servers / Endpoints list
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "aria2 RPC Endpoints",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Sets both dialog holders in one click. They are read on the next composition, so
                // the dialog always opens empty from here, whatever was edited before.
                FilledIconButton(
                    onClick = {
                        showAddProfileDialog.value = true
                        editingProfile.value = null // null means a new profile
                    },
                    modifier = Modifier
                        .size(32.dp)
                        .testTag("add_rpc_profile_btn"),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Icon(Icons.Filled.Add, contentDescription = "Add Profile", modifier = Modifier.size(16.dp))
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Items are not given keys, so they are tracked by position. Each test tag embeds the
        // profile id, which keeps the tags distinct only while ids are distinct.
        items(profiles) { profile ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("rpc_card_${profile.id}"),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (profile.isActive) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                ),
                border = if (profile.isActive) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Selection reflects only the incoming isActive flag. Clicking a radio
                        // changes nothing locally and only calls onActivateProfile, even for the
                        // profile that is already active; the radio moves once the caller supplies
                        // an updated list.
                        RadioButton(
                            selected = profile.isActive,
                            onClick = { onActivateProfile(profile.id) },
                            modifier = Modifier.testTag("activate_radio_${profile.id}")
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // Receives the full list and the same two dialog state holders the add
                            // button writes, so a card can drive the shared dialog and make
                            // decisions that depend on the other profiles.
                            RpcProfileCardContent(profile, profiles, onDeleteProfile, editingProfile, showAddProfileDialog)
                        }
                    }

                    // If this is the Active/Connected profile, show special tuning panels
                    if (profile.isActive) {
                        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                        // Handed the screen-level states rather than copies, so slider moves
                        // survive recomposition of this card. The wrapper passes every value
                        // through toInt() before the callback. The CLI command is regenerated from
                        // rpcClient on each recomposition of the active card.
                        RpcSettingsCardContent(
                            maxConcurrent = maxConcurrentDownloads,
                            maxConnServer = maxConnPerServer,
                            splitCount = splitCount,
                            globalDownKb = globalDownLimit,
                            activeProfile = profile,
                            onUpdateEngineLimits = { concurrent, perServer, splits, limitKb -> onUpdateEngineLimits(concurrent.toInt(), perServer.toInt(), splits.toInt(), limitKb.toInt()) },
                            cliCommand = rpcClient.generateAria2CliCommand(profile),
                            clipboard = clipboardManager,
                            onCopiedMessage = onCopiedMessage
                        )

                        // Remote Server quick-links
                        if (profile.isRemoteVps) {
                            // Nested inside the active-only branch, so the remote trigger buttons
                            // appear on at most the active card, and only when that profile is
                            // marked as a remote VPS.
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = "Remote Triggers URIs:",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold
                            )
                            // The two buttons share the row equally through weight(1f), so long
                            // labels wrap instead of pushing the second button off-screen.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The copied URL is built by rpcClient from this active profile's
                                // server, so it follows whichever profile is active.
                                OutlinedButton(
                                    onClick = {
                                        clipboardManager.setText(AnnotatedString(rpcClient.getTrigRemoteUrl(profile)))
                                        onCopiedMessage("Trig Remote Trigger copied")
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("copy_trig_remote_btn"),
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(14.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Copy Trig Remote", style = MaterialTheme.typography.labelSmall)
                                }
                                // Same flow as the trigger button: build the URL from this profile
                                // at click time, place it on the clipboard, then report the
                                // message. Only the rpcClient method and the text differ.
                                OutlinedButton(
                                    onClick = {
                                        clipboardManager.setText(AnnotatedString(rpcClient.getWget1mRemoteUrl(profile)))
                                        onCopiedMessage("1m Remote Trigger copied")
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("copy_wget_remote_btn"),
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(14.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Copy 1m Remote", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }

                        // Local script fetch links
                        if (hasFileBrowserOnActive && profile.isRemoteVps) {
                            // The script fetch links go through the file browser, so they need a
                            // remote active profile and the file browser flag; either one alone
                            // hides them.
                            Spacer(modifier = Modifier.height(8.dp))
                            // The heading and buttons below only render when both conditions in
                            // the enclosing check hold, and that check sits inside the
                            // active-profile branch.
                            Text(
                                text = "Trig URIs download URIs:",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The URL is fetched from rpcClient on click, not at composition,
                                // so it reflects the profile as it stands when the button is
                                // pressed.
                                OutlinedButton(
                                    onClick = {
                                        clipboardManager.setText(AnnotatedString(rpcClient.getTrigScriptFetchUrl(profile)))
                                        onCopiedMessage("Trig Fetch Trigger script link copied to clipboard!")
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("copy_trig_fetch_btn"),
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(14.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Copy Trig Local Fetch", style = MaterialTheme.typography.labelSmall)
                                }
                                // Mirrors the previous fetch button with the 1m script URL and its
                                // own confirmation message.
                                OutlinedButton(
                                    onClick = {
                                        clipboardManager.setText(AnnotatedString(rpcClient.getWget1mScriptUrl(profile)))
                                        onCopiedMessage("1m Trigger script link copied to clipboard!")
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("copy_wget_fetch_btn"),
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(14.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Copy 1m Local Fetch", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
        }
        
        item {
            Spacer(modifier = Modifier.height(80.dp)) // clear bottom scroll
        }
    }

    // Modals
    if (showAddProfileDialog.value) {
        // Drawn outside the LazyColumn, so it does not scroll with the list and stays up whichever
        // card or button opened it. A null initialProfile means a new profile. Dismiss and save
        // hand both state holders to the helpers, and saving also passes the onSaveProfile
        // callback with the entity the dialog built.
        AddRpcProfileDialog(
            rpcClient = rpcClient,
            initialProfile = editingProfile.value,
            defaultHasFileBrowser = hasFileBrowserOnActive,
            onDismiss = { dismissProfileDialog(showAddProfileDialog, editingProfile) },
            onSave = { newProfile -> saveProfile(onSaveProfile, showAddProfileDialog, editingProfile, newProfile) }
        )
    }
}
