/*
 * Builds Compose controls for a pending-session screen and its log view. Two buttons forward
 * clicks straight to the view model's resume and delete operations for pending session tasks. The
 * console subscribes to the view model's logs, so each update recomposes it, and draws every line
 * in a lazy list inside GlassCard.
 */
package com.example

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ElectricCyan
import com.example.ui.viewmodel.AriaStudioViewModel

@Composable
fun ResumePendingButton(viewModel: AriaStudioViewModel) {
    // The click only calls resumePendingSessionTasks; any result appears through view-model state,
    // not through this button.
    Button(
        onClick = { viewModel.resumePendingSessionTasks() },
        colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan, contentColor = MaterialTheme.colorScheme.onPrimary)
    ) {
        Text("▶️ 恢复所有待启动任务", fontWeight = FontWeight.Bold)
    }
}

@Composable
fun DeletePendingButton(viewModel: AriaStudioViewModel) {
    // The test tag lets UI tests find this button; it is the only tagged control in this file.
    TextButton(
        modifier = Modifier.testTag("btn_session_delete"),
        onClick = { viewModel.deletePendingSessionTasks() }
    ) {
        Text("🗑️ 废弃并清空本次待恢复快照", fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GlassLogConsole(viewModel: AriaStudioViewModel) {
    // collectAsState with no initial value only exists for StateFlow, so logs is a StateFlow, and
    // every new list it emits recomposes this console.
    val logs by viewModel.logs.collectAsState()
    
    GlassCard(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            Text(
                text = "> 实时系统流水终端",
                style = MaterialTheme.typography.labelSmall,
                color = ElectricCyan,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            
            // With reverseLayout false the first log entry sits at the top, and no scroll state is
            // held here.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                reverseLayout = false,
                contentPadding = PaddingValues(bottom = 4.dp)
            ) {
                // Items are keyed only by position; an empty list leaves just the header showing.
                items(logs) { logLine ->
                    Text(
                        text = "› $logLine",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.LightGray,
                        modifier = Modifier.padding(vertical = 2.dp),
                        lineHeight = 16.sp
                    )
                }
            }
        }
    }
}

// Translucent rounded card with a faint border, the frame of the log console.
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The border and the Surface share the same 16dp rounded shape, so the outline follows the
    // clipped corners.
    Surface(
        modifier = modifier.border(1.dp, ElectricCyan.copy(alpha = 0.25f), RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        content = content
    )
}
