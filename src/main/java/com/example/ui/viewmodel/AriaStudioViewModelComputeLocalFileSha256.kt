package com.example.ui.viewmodel

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AriaStudioViewModel.computeLocalFileSha256(file: File): String = withContext(Dispatchers.IO) {
    // A missing file, a directory, or any read failure all return "", so callers cannot tell them
    // apart.
    if (!file.exists() || !file.isFile) return@withContext ""
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered(64 * 1024).use { stream ->
            val buffer = ByteArray(64 * 1024)
            var read = stream.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = stream.read(buffer)
            }
        }
        val hashBytes = digest.digest()
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        hashBytes.joinToString("") { "%02x".format(it) }
    } catch (e: Throwable) {
        ""
    }
}
