package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.coralError

/**
 * Dialog for a new download: URL (prefilled from [prefilledUri]), file name, folder, cookie, extra
 * headers ("Name: value", one a line) and connection count. A blank URL shows the message and adds
 * nothing; otherwise [onDownload] gets the values and the dialog asks to close.
 */
@Composable
fun NewDownloadDialog(
    defaultDownloadPath: String,
    prefilledUri: String?,
    onDismiss: () -> Unit,
    onDownload: (url: String, fileName: String, dirPath: String, cookieHeader: String, threads: Int, webHeaders: Map<String, String>) -> Unit
) {
    var url by remember { mutableStateOf(prefilledUri.orEmpty()) }
    var fileName by remember { mutableStateOf("") }
    var dirPath by remember { mutableStateOf(defaultDownloadPath) }
    var cookieHeader by remember { mutableStateOf("") }
    var headersText by remember { mutableStateOf("") }
    var threads by remember { mutableFloatStateOf(32f) }
    var showUrlError by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tambah Tugas", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = url,
                    onValueChange = {
                        url = it
                        showUrlError = false
                    },
                    label = { Text("URL (HTTP/HTTPS/FTP)") },
                    isError = showUrlError,
                    modifier = Modifier.fillMaxWidth().testTag("input_new_download_url")
                )
                if (showUrlError) {
                    Text(
                        text = "Masukkan URL HTTP/HTTPS/FTP terlebih dahulu",
                        color = coralError,
                        modifier = Modifier.testTag("text_new_download_error")
                    )
                }
                OutlinedTextField(
                    value = fileName,
                    onValueChange = { fileName = it },
                    singleLine = true,
                    label = { Text("Nama File (opsional)") },
                    modifier = Modifier.fillMaxWidth().testTag("input_new_download_file_name")
                )
                OutlinedTextField(
                    value = dirPath,
                    onValueChange = { dirPath = it },
                    singleLine = true,
                    label = { Text("Folder Simpan") },
                    modifier = Modifier.fillMaxWidth().testTag("input_new_download_dir")
                )
                OutlinedTextField(
                    value = cookieHeader,
                    onValueChange = { cookieHeader = it },
                    label = { Text("Cookie (opsional)") },
                    modifier = Modifier.fillMaxWidth().testTag("input_new_download_cookie")
                )
                OutlinedTextField(
                    value = headersText,
                    onValueChange = { headersText = it },
                    label = { Text("Header Tambahan (Nama: nilai, satu per baris)") },
                    modifier = Modifier.fillMaxWidth().testTag("input_new_download_headers")
                )
                Text("Koneksi: ${threads.toInt()}", modifier = Modifier.padding(top = 8.dp))
                Slider(
                    value = threads,
                    onValueChange = { threads = it },
                    valueRange = 1f..32f,
                    steps = 30,
                    modifier = Modifier.testTag("slider_new_download_threads")
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (url.isBlank()) {
                        showUrlError = true
                    } else {
                        val webHeaders = headersText.lines()
                            .mapNotNull { line -> line.split(":", limit = 2).takeIf { it.size == 2 && it[0].isNotBlank() } }
                            .associate { (name, value) -> name.trim() to value.trim() }
                        onDownload(url.trim(), fileName.trim(), dirPath.trim(), cookieHeader.trim(), threads.toInt(), webHeaders)
                        onDismiss()
                    }
                },
                modifier = Modifier.testTag("btn_confirm_new_download")
            ) { Text("Unduh", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("btn_cancel_new_download")) { Text("Batal") }
        }
    )
}
