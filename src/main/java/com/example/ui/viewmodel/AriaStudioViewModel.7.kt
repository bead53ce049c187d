package com.example.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.FormatUtils
import com.example.data.RpcProfileEntity
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AriaStudioViewModel(
    private val appContext: Context,
    private val repository: AriaRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AriaStudioUiState())

    // Clean raw filenames from VPS metadata: known file types reported with a trailing '.html'
    // get that last extension stripped
    private fun cleanVpsFileName(raw: String): String {
        // Keeps only the last path segment, so a full path and a bare name give the same result.
        var name = raw.substringAfterLast("/").trim()
        val lower = name.lowercase()
        if (lower.endsWith(".iso.html") ||
            lower.endsWith(".bin.html") ||
            lower.endsWith(".zip.html") ||
            lower.endsWith(".rar.html") ||
            lower.endsWith(".7z.html") ||
            lower.endsWith(".apk.html") ||
            lower.endsWith(".tar.gz.html") ||
            lower.endsWith(".img.html")
        ) {
            // Only the trailing ".html" is removed, and the original casing is kept because the
            // check runs on a lowercase copy. For example, "Disk.ISO.html" becomes "Disk.ISO" and
            // "a.tar.gz.html" becomes "a.tar.gz".
            name = name.substringBeforeLast(".")
        }
        return name
    }

    fun transferVpsFileToPhone(task: DownloadTaskEntity) {
        viewModelScope.launch {
            // Resolve target VPS Server profile
            val activeProfile = repository.getActiveServer()
            val targetVps = if (activeProfile != null && activeProfile.isRemoteVps()) {
                activeProfile
            } else {
                rpcProfiles.value.firstOrNull { it.isRemoteVps() }
            }

            if (targetVps == null) {
                showMessage("Tidak ada profil server VPS untuk mengambil file")
                return@launch
            }

            // Query VPS task status to resolve correct actual file path (e.g., /root/Downloads/file.iso)
            val vpsStatus = if (task.protocol == "ARIA2_RPC") {
                // Only ARIA2_RPC tasks are queried. A failed query becomes null, and the path and
                // size then fall back to the task's own values.
                rpcClient.tellStatusOnVps(targetVps, task.gid).getOrNull()
            } else null

            // Fallback order is the path reported by the VPS, then the task's savePath, then its
            // title.
            val nativePath = vpsStatus?.filePath?.takeIf { it.isNotBlank() }
                ?: task.savePath.takeIf { it.isNotBlank() }
                ?: task.title

            // Clean filename from any .html artifacts to ensure exact file download
            val rawFileName = nativePath.split("/").lastOrNull()?.takeIf { it.isNotBlank() } ?: task.title
            val exactFileName = cleanVpsFileName(rawFileName)

            // Build direct file download URL on the VPS
            val directDlUrl = targetVps.buildDirectDlUrl(exactFileName)
            val vpsDownloadTitle = "Pindah ke HP: $exactFileName"

            // Find existing task if any to prevent duplicates
            val existingTask = allTasks.value.find {
                // Duplicates are matched by file name alone, ignoring case. The new task's
                // savePath ends in exactFileName, so a repeated transfer of the same file finds it
                // here.
                it.protocol == "VPS_TO_PHONE" &&
                it.savePath.substringAfterLast("/").equals(exactFileName, ignoreCase = true)
            }

            // File size metadata fetched from VPS RPC
            val exactTotalBytes = vpsStatus?.totalLength?.takeIf { it > 0L } ?: task.totalBytes

            // A new task goes to the end of the queue at max position + 1, or 1 when there are no
            // tasks.
            val vpsDownloadTask = if (existingTask == null) {
                AriaRepository.createDownloadTask(
                    FormatUtils.generateAriaGid(),
                    vpsDownloadTitle,
                    directDlUrl,
                    TaskStatus.ACTIVE,
                    "Utama",
                    (allTasks.value.maxOfOrNull { it.queuePosition } ?: 0) + 1,
                    exactTotalBytes,
                    0L,
                    0L,
                    16,
                    0,
                    downloadEngine.publicDownloadDir.absolutePath,
                    TaskProtocol.VPS_TO_PHONE
                ).copy(savePath = "${downloadEngine.publicDownloadDir.absolutePath}/$exactFileName")
            } else {
                // Reusing the task keeps its gid and queue position. A size of zero or less keeps
                // the old total, and any previous error is cleared.
                existingTask.copy(
                    title = vpsDownloadTitle,
                    url = directDlUrl,
                    status = "ACTIVE",
                    totalBytes = if (exactTotalBytes > 0) exactTotalBytes else existingTask.totalBytes,
                    connections = 16,
                    errorMessage = null
                )
            }

            // The row is stored before the download starts, so the downloader works on a task that
            // already exists.
            repository.upsertTask(vpsDownloadTask)

            // Start the local background downloader
            launchVpsToPhoneDownload(vpsDownloadTask, targetVps, exactFileName)
            showMessage("Pindah ke HP (16x Split) dimulai di Dasbor: $exactFileName")
        }
    }

    // PREMIUM BROWSER & FILE BROWSER OPS
    // ──────────────────────────────────

    fun openVpsFileBrowser(task: DownloadTaskEntity? = null) {
        viewModelScope.launch {
            // Prefer the active remote VPS server profile, else the first remote VPS profile
            val activeProfile = repository.getActiveServer()
            val targetVps = if (activeProfile != null && activeProfile.isRemoteVps()) {
                activeProfile
            } else {
                rpcProfiles.value.firstOrNull { it.isRemoteVps() }
            }

            if (targetVps == null) {
                showMessage("Pilih atau tambahkan server VPS terlebih dahulu")
                return@launch
            }

            // Ensure File Browser is detected
            if (!_uiState.value.hasFileBrowser) {
                refreshActiveServerFileBrowser(targetVps)
            }
            // Checked again because the refresh above may have detected the File Browser.
            if (!_uiState.value.hasFileBrowser) {
                showMessage("File Browser (/files/) tidak terdeteksi di server ini. Gunakan FTP/SCP.")
                return@launch
            }

            // Generate default File Browser URL
            val protoLower = targetVps.protocol.trim().lowercase()
            // Only "https" and "wss" give https. Any other protocol falls back to plain http on
            // the bare host.
            val scheme = if (protoLower == "https" || protoLower == "wss") "https" else "http"
            val baseUrl = "$scheme://${targetVps.host.trim()}/files/"

            // Login automatically using stored credentials to bypass File Browser login screen
            val cookie = if (targetVps.fileBrowserUser.isNotBlank()) {
                // A failed login gives an empty cookie, and the overlay still opens at the login
                // screen.
                rpcClient.loginFileBrowserOnVps(targetVps, baseUrl).getOrNull() ?: ""
            } else ""

            // Set overlay parameters and open the file browser
            _uiState.update {
                it.copy(
                    hasFileBrowser = true,
                    overlayUrl = baseUrl,
                    fileBrowserUrl = baseUrl,
                    fileBrowserCookie = cookie,
                    isFileBrowserOpen = true
                )
            }
        }
    }

    fun closeVpsFileBrowser() {
        _uiState.update { it.copy(isFileBrowserOpen = false) }
    }

    fun openExternalBrowserUrl(url: String) {
        if (url.isBlank()) return
        // Also catches the case where no app can handle the URL.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Needed because appContext is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
        }.onFailure {
            showMessage("Tidak dapat membuka browser eksternal untuk $url")
        }
    }

}
