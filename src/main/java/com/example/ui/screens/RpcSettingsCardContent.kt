/*
 * Renders the body of a settings card whose three sliders and text field write straight into state
 * holders owned by the caller, so edits survive recomposition but reach the engine only when the
 * save button is pressed. That button reads all four holders at once and passes the three slider
 * floats plus a parsed download limit to onUpdateEngineLimits. The command text arrives ready-made
 * from the caller and is only shown and copied here, while the proxy snippet appears only when
 * activeProfile.isRemoteVps() returns true. Both copy buttons place text on the supplied
 * ClipboardManager and then hand a message string to onCopiedMessage.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.example.data.RpcProfileEntity
import com.example.ui.theme.AppIcons
import com.example.ui.theme.electricCyan
import com.example.ui.theme.emeraldNeon
import com.example.ui.theme.violetSwarm

// Card content with the global engine settings (parallel downloads, connections per server,
// split segments, global download limit), the aria2c command line and the optional Nginx
// snippet, ending with the save button.
@Composable
fun ColumnScope.RpcSettingsCardContent(
    maxConcurrent: MutableFloatState,
    maxConnServer: MutableFloatState,
    splitCount: MutableFloatState,
    globalDownKb: MutableState<String>,
    activeProfile: RpcProfileEntity,
    onUpdateEngineLimits: (Float, Float, Float, Float) -> Unit,
    cliCommand: String,
    clipboard: ClipboardManager,
    onCopiedMessage: (String) -> Unit
) {
    // The inner column adds 16dp padding and puts a uniform 10dp gap between every control,
    // including the conditional proxy box when it is shown.
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription marks the icon as decorative, because the title text
            // beside it already names the section.
            Icon(
                imageVector = AppIcons.tune,
                contentDescription = null,
                tint = electricCyan
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("Konfigurasi Mesin Global", style = MaterialTheme.typography.titleMedium)
        }

        // Parallel Downloads (-j)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Unduhan Paralel Maksimal (-j):", style = MaterialTheme.typography.bodySmall)
            // toInt truncates, but the slider below snaps to whole numbers, so the label always
            // shows the exact task count.
            Text("${maxConcurrent.value.toInt()} Tugas", color = electricCyan, style = MaterialTheme.typography.labelMedium)
        }
        // With 14 steps on 1..16 there are 14 interior stops plus both ends, which gives 16
        // positions, one per integer; if the range changes, steps must stay at (max - min) - 1 or
        // the value stops landing on whole numbers.
        Slider(
            value = maxConcurrent.value,
            onValueChange = { maxConcurrent.value = it },
            valueRange = 1f..16f,
            steps = 14,
            modifier = Modifier.testTag("max_concurrent_slider")
        )

        // Connections per server (-x)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Koneksi per Server (-x):", style = MaterialTheme.typography.bodySmall)
            // The same truncation applies here, and it is exact because the slider below snaps to
            // integers.
            Text("${maxConnServer.value.toInt()} Koneksi", color = electricCyan, style = MaterialTheme.typography.labelMedium)
        }
        // A range of 1..32 with 30 steps gives 32 positions, one for each integer connection
        // count.
        Slider(
            value = maxConnServer.value,
            onValueChange = { maxConnServer.value = it },
            valueRange = 1f..32f,
            steps = 30,
            modifier = Modifier.testTag("max_connections_slider")
        )

        // Split Segments (-s)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Split Segmen per File (-s):", style = MaterialTheme.typography.bodySmall)
            Text("${splitCount.value.toInt()} Segmen", color = emeraldNeon, style = MaterialTheme.typography.labelMedium)
        }
        // Like the -x slider, 30 steps over 1..32 keeps every position an integer, so the float
        // passed on save is already a whole number.
        Slider(
            value = splitCount.value,
            onValueChange = { splitCount.value = it },
            valueRange = 1f..32f,
            steps = 30,
            modifier = Modifier.testTag("split_count_slider")
        )

        // Global download limit
        OutlinedTextField(
            value = globalDownKb.value,
            onValueChange = { globalDownKb.value = it },
            label = { Text("Batas Unduh Global (ex: 1M, 500K, 0)") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("input_global_download_limit"),
            singleLine = true
        )

        // CLI command viewer
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the label to the left edge and the copy button to the right edge
            // of the box.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Perintah Daemon (aria2c CLI):", style = MaterialTheme.typography.labelSmall, color = violetSwarm)
                // The click lambda captures cliCommand from the current composition, so the
                // clipboard receives exactly the string the caller passed in, the same one shown
                // below.
                IconButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(cliCommand))
                        onCopiedMessage("Perintah aria2c berjaya disalin")
                    },
                    modifier = Modifier.size(28.dp)
                ) {
                    // The 14dp icon sits inside a 28dp touch target, and its contentDescription is
                    // the only accessible label the copy button has.
                    Icon(imageVector = AppIcons.content_copy, contentDescription = "Salin Command", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(14.dp))
                }
            }
            // The command is shown as plain wrapping text without scrolling, so a long command
            // grows the box vertically.
            Text(cliCommand, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }

        // Nginx VPS Proxy configuration viewer (Only available for Remote VPS mode)
        if (activeProfile.isRemoteVps()) {
            // ${'$'} emits a literal dollar sign, so $http_upgrade reaches the snippet as an Nginx
            // variable and not as a Kotlin template. Because the location lines start at column 0,
            // trimIndent removes nothing from the inner lines, which keep their 4-space indent,
            // and it drops only the leading and trailing blank lines.
            val nginxConfig = """
location /files/ {
    proxy_pass http://127.0.0.1:8080/files/;
    proxy_buffering off;
    proxy_http_version 1.1;
    proxy_set_header Upgrade ${'$'}http_upgrade;
    proxy_set_header Connection "upgrade";
    auth_basic off;
}
location /dl/ {
    alias /downloads/;
    limit_req off;
    limit_conn off;
    sendfile on;
    tcp_nopush on;
    aio threads;
    directio 512;
    output_buffers 2 1m;
    proxy_buffering off;
    add_header Accept-Ranges bytes;
    autoindex off;
}
""".trimIndent()
            // This box uses the same clip, background and padding as the command box, so the two
            // viewers look the same.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.background)
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Konfigurasi Nginx SC GTN (/files/ & /dl/):", style = MaterialTheme.typography.labelSmall, color = emeraldNeon)
                    // Copying uses the same nginxConfig value that is displayed below, so the
                    // copied text and the visible text cannot differ.
                    IconButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(nginxConfig))
                            onCopiedMessage("Konfigurasi Proxy Nginx berjaya disalin")
                        },
                        modifier = Modifier.size(28.dp)
                    ) {
                        Icon(imageVector = AppIcons.content_copy, contentDescription = "Salin Nginx", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(14.dp))
                    }
                }
                // The snippet is built inside the branch, so it is recreated on each recomposition
                // while the profile is a remote VPS, and it is absent otherwise.
                Text(nginxConfig, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }

        // Only uppercase "R", "M" and "K" are stripped, and "M" counts as 1024 KB: "500K" is sent
        // as 500f and "1M" as 1024f. Empty text, lowercase suffixes and anything else that fails
        // to parse are sent as 0f.
        Button(
            onClick = {
                onUpdateEngineLimits(
                    maxConcurrent.value,
                    maxConnServer.value,
                    splitCount.value,
                    (globalDownKb.value.replace("R", "").replace("M", "").replace("K", "").trim().toFloatOrNull() ?: 0f) *
                        (if (globalDownKb.value.contains("M")) 1024f else 1f)
                )
            },
            modifier = Modifier.fillMaxWidth().testTag("btn_save_engine_options")
        ) {
            // For example, "1.5M" has its M removed to give "1.5", which parses as 1.5 and is
            // multiplied by 1024 to give 1536f. The slider values are sent exactly as they are
            // held, with no rounding.
            Text("Terapkan Batasan Mesin Sekarang")
        }
    }
}
