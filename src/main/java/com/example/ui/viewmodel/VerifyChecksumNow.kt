package com.example.ui.viewmodel

import com.example.data.DownloadTaskEntity

suspend fun AriaStudioViewModel.verifyChecksumNow(task: DownloadTaskEntity) {
    // ARIA2_RPC tasks are never hashed here; the message names savePath instead.
    if (task.protocol == "ARIA2_RPC") {
        showMessage("File berada di VPS (${task.savePath}). Gunakan 'Pindah ke HP' untuk verifikasi lokal.")
        return
    }
    val computed = downloadEngine.verifyTaskChecksum(task)
    // A blank result leaves the stored checksum and status untouched.
    if (computed.isBlank()) {
        showMessage("File belum tersedia di disk untuk dihitung SHA-256")
        return
    }
    repository.upsertTask(
        task.copy(
            checksum = computed,
            verificationStatus = "SHA-256 (Terverifikasi)",
        ),
    )
    // Shows only the first 16 characters.
    showMessage("SHA-256 Terverifikasi: ${computed.take(16)}…")
}
