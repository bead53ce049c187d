package com.example.data

/**
 * Entitas task download.
 */
data class DownloadTaskEntity(
    val gid: String,                      // 16-karakter hex ala aria2
    val title: String,
    val uri: String,                      // URL sumber
    val protocol: String,
    val status: String,
    val queueName: String,
    val queuePosition: Int,              // urutan dalam queue
    val totalBytes: Long,
    val completedBytes: Long,
    val downloadSpeed: Long,             // byte/detik real-time
    val connections: Int,                 // jumlah koneksi paralel ke peer/server
    val pieceCount: Int,
    val pieceLength: Int,                 // ukuran 1 piece dalam byte
    val bitfieldHex: String,             // peta piece aria2: hex 64-char = 256 bit
    val savePath: String,
    val checksumType: String,
    val checksumValue: String,
    val maxDownloadLimitKb: Int,
    val chunksJson: String,              // serialized List<ChunkThreadEntry>
    val errorMessage: String? = null,
    val cookies: String = "",
    val referer: String = "",
    val customUserAgent: String = "",
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Clamped so completedBytes above totalBytes reads as 1; a zero or negative total gives 0
     * rather than dividing by it.
     */
    val progress: Float get() = if (totalBytes > 0) (completedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
    /**
     * Returns -1 when speed is zero or nothing remains, which formatEta shows as a dash.
     * Truncating division: 10,000,000 bytes left at 3,000,000 B/s gives 3.
     */
    val etaSeconds: Long get() { val remaining = (totalBytes - completedBytes).coerceAtLeast(0); return if (downloadSpeed > 0 && remaining > 0) remaining / downloadSpeed else -1L }
    fun parsedChunks(): List<ChunkThreadEntry> = JsonCodec.decodeChunks(chunksJson)
}
