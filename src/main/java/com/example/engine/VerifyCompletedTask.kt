package com.example.engine

import com.example.data.DownloadTaskEntity
import java.io.File

/**
 * Post-complete verification: computes the SHA-256 checksum of the finished
 * file and, if the stored task is still complete, records the checksum and a
 * "verified" label on it. Any failure is silently ignored.
 */
internal suspend fun verifyCompletedTask(
    engine: MultiSegmentDownloadEngine,
    finalPublicPath: String?,
    task: DownloadTaskEntity
) {
    // Any failure is swallowed, including a null finalPublicPath, which makes File throw.
    runCatching {
        val f = File(finalPublicPath)
        val sha256 = engine.computeFileSha256(f)
        // The task is re-read after hashing, and the label is written only if it is still
        // COMPLETE.
        val refreshedTask = engine.repository.getTaskByGid(task.gid)
        if (refreshedTask != null && refreshedTask.status == "COMPLETE") {
            engine.repository.upsertTask(
                refreshedTask.copy(
                    checksumType = "SHA-256 (Terverifikasi)",
                    checksumValue = sha256
                )
            )
        }
    }
}
