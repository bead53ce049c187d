/*
 * Hashes a task's downloaded file via computeFileSha256, checking the save path first and then a
 * same-named file in the fallback staging directory; an empty string means neither holds any
 * bytes.
 */
package com.example.engine

import com.example.data.DownloadTaskEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MultiSegmentDownloadEngine.hashTaskFileOnDisk(task: DownloadTaskEntity): String =
    withContext(Dispatchers.IO) {
        val saveFileObj = File(task.savePath)
        val potentialStaging = File(getFallbackStagingDir(), saveFileObj.name)

        val resolvedFile = when {
            saveFileObj.exists() && saveFileObj.length() > 0 -> saveFileObj
            potentialStaging.exists() && potentialStaging.length() > 0 -> potentialStaging
            else -> null
        } ?: return@withContext ""

        computeFileSha256(resolvedFile)
    }
