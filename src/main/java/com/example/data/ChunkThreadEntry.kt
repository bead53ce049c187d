/*
 * Holds one download chunk's byte range, current position and status.
 */
package com.example.data

data class ChunkThreadEntry(
    val id: Int,
    val startByte: Long,
    val endByte: Long,
    val currentByte: Long,
    val speedBytes: Long,
    val status: String
) {
    /**
     * Start 100, end 300 and current 150 give 0.25. An empty range divides by 1, and the result is
     * clamped to the range 0 to 1.
     */
    val progress: Float get() = ((currentByte - startByte).toFloat() / (endByte - startByte).coerceAtLeast(1L)).coerceIn(0f, 1f)
}
