package com.example.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.AppIcons
import com.example.ui.theme.ElectricCyan

/** The credit the header's title opens: the app's name and its developer; "Tutup" closes it. */
@Composable
fun DeveloperCreditDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_developer_credit"),
        icon = { Icon(AppIcons.checkCircle, contentDescription = null, tint = ElectricCyan) },
        title = { Text("AriaNg Studio", fontWeight = FontWeight.Bold) },
        text = { Text("Pengelola unduhan aria2 (JSON-RPC, mesin unduh di HP, browser file VPS). Dikembangkan oleh Dev_sample.") },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("btn_close_developer_credit")) { Text("Tutup") }
        }
    )
}
