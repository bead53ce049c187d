/*
 * Renders the body of one profile card: a header row with the name and endpoint, an edit button,
 * an active badge and a delete button that only shows in some cases, then a one-line summary of
 * token and download settings. Editing writes the profile into the caller's editingProfile state
 * and sets showAddProfileDialog, so the caller's dialog reads both values. Deleting only hands the
 * profile id to onDeleteProfile. Click handlers come from small factory functions and are
 * remembered per profile, so recomposition reuses them.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.RpcProfileEntity
import com.example.ui.theme.electricCyan
import com.example.ui.theme.emeraldNeon
import com.example.ui.theme.errorRed

/**
 * The profiles list is read only for its size, which decides whether deletion is offered.
 */
@Composable
fun ColumnScope.RpcProfileCardContent(
    profile: RpcProfileEntity,
    profiles: List<RpcProfileEntity>,
    onDeleteProfile: (Int) -> Unit,
    editingProfile: androidx.compose.runtime.MutableState<RpcProfileEntity?>,
    showAddProfileDialog: androidx.compose.runtime.MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column whatever width the buttons leave, so a long name or
            // URL is cut with an ellipsis instead of pushing the buttons out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = profile.name,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = profile.endpointUrl,
                    style = MaterialTheme.typography.labelSmall,
                    color = electricCyan,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only profile is a remember key, so the remembered lambda keeps writing to the
                // state holders it captured when it was built for this profile.
                val onEdit = remember(profile) { editProfileClick(profile, editingProfile, showAddProfileDialog) }
                // The test tag includes the profile id, so each card's button can be found on its
                // own in a list.
                TextButton(onClick = onEdit, modifier = Modifier.testTag("btn_edit_profile_${profile.id}")) {
                    EditProfileLabel()
                }

                // Only the active profile gets the pill-shaped badge, drawn on a faint tint of its
                // text colour.
                if (profile.isActive) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = emeraldNeon.copy(alpha = 0.16f),
                    ) {
                        ActiveStatusContent()
                    }
                }

                // Deletion is offered for remote profiles or when more than one profile exists
                if (profile.isRemoteVps || profiles.size > 1) {
                    // For example, a single local profile (isRemoteVps false, profiles.size 1)
                    // gets no delete button. The lambda is rebuilt when either the callback or the
                    // profile changes.
                    val onDelete = remember(onDeleteProfile, profile) { deleteProfileClick(onDeleteProfile, profile) }
                    IconButton(onClick = onDelete, modifier = Modifier.testTag("btn_delete_profile_${profile.id}")) {
                        DeleteProfileIcon()
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(6.dp))

        // A blank or whitespace-only user name adds nothing, so the summary ends after the split
        // count.
        val userInfo = if (profile.fileBrowserUser.isNotBlank()) " · File Browser User: ${profile.fileBrowserUser}" else ""
        // A blank token shows a fixed placeholder. Otherwise only the last four characters appear,
        // so "abcdef123456" becomes "token:••••3456".
        Text(
            text = "Token: " +
                (if (profile.secretToken.isBlank()) "(Tanpa Token)" else "token:••••${profile.secretToken.takeLast(4)}") +
                " · Max ${profile.maxConcurrentDownloads} Tugas · ${profile.splitCount}x Split" + userInfo,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Label inside the edit TextButton, drawn in the theme's primary colour.
 */
@Composable
private fun EditProfileLabel() {
    Text(
        text = stringResource(R.string.local_edit),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Badge text, padded so the rounded Surface behind it forms a pill.
 */
@Composable
private fun ActiveStatusContent() {
    Text(
        text = stringResource(R.string.local_active),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = emeraldNeon,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Delete icon tinted errorRed. Its content description gives the icon-only button an accessible
 * label.
 */
@Composable
private fun DeleteProfileIcon() {
    Icon(
        Icons.Default.Delete,
        contentDescription = stringResource(R.string.local_delete),
        tint = errorRed
    )
}

/**
 * Both state writes happen in one click, so the next recomposition sees the chosen profile and the
 * open flag together.
 */
private fun editProfileClick(
    profile: RpcProfileEntity,
    editingProfile: androidx.compose.runtime.MutableState<RpcProfileEntity?>,
    showAddProfileDialog: androidx.compose.runtime.MutableState<Boolean>
): () -> Unit {
    return {
        editingProfile.value = profile
        showAddProfileDialog.value = true
    }
}

/**
 * Passes only profile.id, so the callback gets an Int and never the entity.
 */
private fun deleteProfileClick(
    onDeleteProfile: (Int) -> Unit,
    profile: RpcProfileEntity
): () -> Unit {
    return { onDeleteProfile(profile.id) }
}
