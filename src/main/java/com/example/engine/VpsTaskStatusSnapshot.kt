/*
 * Holds one task's reported status as fixed values: sizes, speed, connections, file location and
 * error details.
 */
package com.example.engine

/**
 * Being a data class, it gets value equality, hashCode, toString and copy over all twelve fields.
 */
data class VpsTaskStatusSnapshot(
    val gid: String,
    val rawStatus: String,
    val totalLength: Long,
    val completedLength: Long,
    val downloadSpeed: Long,
    val connections: Int,
    val bitfield: String,
    val dir: String,
    val filePath: String,
    val fileName: String,
    val errorCode: String,
    val errorMessage: String
)
