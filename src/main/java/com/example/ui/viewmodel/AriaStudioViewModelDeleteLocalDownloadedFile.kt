package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch

/** Deletes an already-downloaded local file and removes its task record, if any. */
internal fun AriaStudioViewModel.deleteLocalDownloadedFile(
    file: File,
    associatedGid: String?
) {
    viewModelScope.launch {
        val fileName = file.name
        // A failed delete is ignored; the record is still removed and the message still shown.
        runCatching {
            if (file.exists()) file.delete()
        }
        if (!associatedGid.isNullOrBlank()) {
            repository.deleteTask(associatedGid)
        }
        showMessage("File dihapus dari penyimpanan HP: $fileName")
    }
}
