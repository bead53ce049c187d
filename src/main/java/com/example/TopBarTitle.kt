/*
 * Draws the left side of the main screen header: a gradient icon badge next to a tappable column
 * that holds the title with its marker and a credit line. The only state is the
 * MutableState<Boolean> the caller passes in. A tap sets it to true and nothing here sets it back,
 * so its owner must show the credit dialog and reset it. The private composables below hold no
 * state and take their colors from the theme constants.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppIcons
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.EmeraldNeon
import com.example.ui.theme.VioletSwarm

// Developer credit area of the main screen header.
// It lays out the gradient badge, the app title and the credit line.
@Composable
internal fun topBarTitle(
    showDeveloperCreditDialog: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge sits outside the clickable column, so tapping the icon does not open the
        // credit dialog.
        DeveloperBadge()

        // Clip comes before clickable so the press ripple keeps the 8dp rounded corners. Padding
        // comes after clickable, so the 2dp sides count as part of the touch area. The test tag
        // lets UI tests find this tap target.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { showDeveloperCreditDialog.value = true }
                .padding(horizontal = 2.dp)
                .testTag("btn_developer_credit")
        ) {
            AriaNgTitleLockup()
            DeveloperCreditCaption()
        }
    }
}

/**
 * Small icon badge used by the main screen credit block.
 */
@Composable
private fun DeveloperBadge() {
    // Clipping before the background keeps the gradient inside the 11dp rounded square. At 0.22
    // alpha, both gradient colors stay faint behind the full-strength cyan icon.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        ElectricCyan.copy(alpha = 0.22f),
                        VioletSwarm.copy(alpha = 0.22f)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // A null content description marks the icon as decorative, so screen readers skip it.
        Icon(
            AppIcons.cloudDownload,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ElectricCyan
        )
    }
}

/**
 * Main title plus a small tinted marker used by the app header.
 */
@Composable
private fun AriaNgTitleLockup() {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With one line and an ellipsis, a narrow header cuts the title short instead of wrapping
        // it and pushing the marker down.
        Text(
            "AriaNg Studio",
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.width(6.dp))
        // The Surface gives the marker its rounded tinted background, and TitleMarkerLabel adds
        // its own inner padding.
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = EmeraldNeon.copy(alpha = 0.16f),
            content = { TitleMarkerLabel() }
        )
    }
}

// The small tinted marker beside the title, on the EmeraldNeon surface AriaNgTitleLockup gives it.
@Composable
private fun TitleMarkerLabel() {
    // This padding is inside the Surface, so the tint reaches 6dp past the text on each side and
    // 2dp above and below it.
    Text(
        "RPC",
        color = EmeraldNeon,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Developer credit line with a compact verified-style icon.
 */
@Composable
private fun DeveloperCreditCaption() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 12dp icon roughly matches the labelSmall text height, and spacedBy puts 4dp between
        // them.
        Icon(
            AppIcons.checkCircle,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = ElectricCyan
        )
        Text(
            "by Dev_sample",
            color = ElectricCyan,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
