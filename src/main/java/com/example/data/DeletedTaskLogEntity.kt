package com.example.data

/**
 * One row per task that the offline worker takes off the active list (finished or handed on to
 * another gid), keyed by the gid the list showed. completed_at is in epoch seconds.
 */
data class DeletedTaskLogEntity(
    val gid: String,
    val file_name: String,
    val status: String,
    val completed_at: Long
)
