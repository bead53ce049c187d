/*
 * Wraps AriaDao for download tasks, schedule rules and RPC profiles. It exposes the dao's Flows,
 * one-shot reads and writes that pass straight through, and a seeding routine. ensureSeeded runs
 * in a fixed order: it removes legacy demo profiles and a demo task, then either creates an
 * embedded local profile or makes sure one profile is active and migrates old settings, and
 * finally seeds default schedules only into an empty table. Per-thread chunk data lives as JSON in
 * each task row's chunksJson, so chunk calls read the task, rewrite that JSON and update the whole
 * row. The companion builds new task entities with chunk slices derived from overall progress.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class AriaRepository(private val dao: AriaDao) {
    /**
     * These Flows are obtained once at construction and deliver whatever the dao emits to every
     * collector.
     */
    val allTasks: Flow<List<DownloadTaskEntity>> = dao.observeAllTasks()
    val scheduleRules: Flow<List<ScheduleRuleEntity>> = dao.observeScheduleRules()
    val rpcProfiles: Flow<List<RpcProfileEntity>> = dao.observeRpcProfiles()

    /**
     * On a repeat run, the profiles and schedules this method already wrote no longer match its
     * conditions, so it leaves them alone.
     */
    suspend fun ensureSeeded() {
        val existingServers = dao.getRpcProfilesOnce()

        // 1. Membersihkan konfigurasi demo/spam yang tersisa di database lama:
        val legacyDemoHost = listOf("203", "0", "113", "7").joinToString(".")
        val legacyDemoGid = listOf("06", "27", "33", "9a", "8b", "4c", "1e", "2f").joinToString("")
        
        // && binds tighter than ||, so a row matches in two ways: the first host with a name
        // containing that text, or the assembled host with a name of exactly vps.
        val hasDemoServers = existingServers.any { 
            it.host == "192.168.1.100" &&
            it.name.contains("Remote Aria2 Server") ||
            (it.host == legacyDemoHost && it.name == "vps")
        }
        
        // The loop repeats the same predicate and deletes each matching profile by its id.
        if (hasDemoServers) {
            existingServers.forEach { server ->
                if (server.host == "192.168.1.100" &&
                    server.name.contains("Remote Aria2 Server") ||
                    (server.host == legacyDemoHost && server.name == "vps")) {
                    dao.deleteRpcProfile(server.id)
                }
            }
        }
        
        // Hapus juga task demo fiktif jika ada
        dao.deleteTaskByGid(legacyDemoGid)

        // 2. Inisialisasi / Transformasi Server Lokal & VPS
        val updatedServers = dao.getRpcProfilesOnce()
        // Profiles are read again after the deletions, so a database that held only demo profiles
        // takes this branch and gets the embedded engine.
        if (updatedServers.isEmpty()) {
            // Belum sama sekali ada server → buat engine lokal bawaan
            val id = dao.upsertRpcProfile(
                RpcProfileEntity(
                    0,
                    "Aria2c Embedded Engine",
                    "local_engine",
                    "127.0.0.1",
                    6800,
                    "/jsonrpc",
                    "secret",
                    true,
                    5,
                    32,
                    32,
                    0,
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                )
            ).toInt()
            // The Long id returned by the upsert is converted to Int to mark the new profile
            // active.
            dao.setActiveRpcProfile(id)
        } else {
            // Pastikan selalu ada minimal satu profil aktif.
            val refreshed = dao.getRpcProfilesOnce()
            val activeExists = refreshed.any { it.isActive }
            if (!activeExists && refreshed.isNotEmpty()) {
                // The first profile that is not a remote VPS is preferred. If every profile is
                // remote, the first one in list order is activated.
                val embedded = refreshed.find { !it.isRemoteVps } ?: refreshed.first()
                dao.setActiveRpcProfile(embedded.id)
            }

            // Migrasi token auth lama (ariang-local-secret → "secret") dan 16 segmen ke 32 segmen
            val profilesAfterSetActive = dao.getRpcProfilesOnce()
            // Profiles are re-read so that each copy written below starts from the row as it
            // stands after activation.
            profilesAfterSetActive.forEach { server ->
                val legacySegments = server.maxConnectionsPerServer == 16 &&
                        server.splitCount == 16
                // Token migration applies only to non-remote profiles. A remote profile keeps its
                // token even when it matches the old value.
                val legacyToken = !server.isRemoteVps && server.secretToken == "ariang-local-secret"

                // A local profile with 16/16 and the old token becomes 32/32 with "secret". A
                // remote profile with 16/16 only gets 32/32. A profile with just one of the two
                // counts at 16 is left unchanged.
                if (legacySegments || legacyToken) {
                    val maxConn = if (legacySegments) 32 else server.maxConnectionsPerServer
                    val split = if (legacySegments) 32 else server.splitCount
                    val token = if (legacyToken) {
                        "secret"
                    } else {
                        server.secretToken
                    }
                    dao.upsertRpcProfile(
                        server.copy(
                            secretToken = token,
                            maxConnectionsPerServer = maxConn,
                            splitCount = split
                        )
                    )
                }
            }
        }

        // 3. Inisialisasi Jadwal Sistem Bawaan
        val existingSchedules = dao.getScheduleRulesOnce()
        // A non-empty table ends the method. If a user deletes every rule, the next call
        // re-creates both defaults.
        if (existingSchedules.isNotEmpty()) return

        dao.upsertScheduleRule(
            ScheduleRuleEntity(
                0,
                "Antrean Malam (00:00 – 06:00)",
                false,
                0,
                0,
                6,
                0,
                "1,2,3,4,5,6,7", // Setiap hari
                "START_QUEUE",
                "Malam Tanpa Batas",
                0,
                true,
                false,
                25
            )
        )
        dao.upsertScheduleRule(
            ScheduleRuleEntity(
                0,
                "Hemat Bandwidth Jam Kerja",
                false,
                9,
                0,
                17,
                0,
                "1,2,3,4,5", // Senin - Jumat
                "THROTTLE_SPEED",
                "Semua Antrean",
                4096,
                true,
                false,
                20
            )
        )
    }


    /**
     * These one-shot reads and writes delegate directly to the dao with no extra logic.
     */
    suspend fun getAllTasksOnce(): List<DownloadTaskEntity> = dao.getAllTasksOnce()
    suspend fun getTaskByGid(gid: String): DownloadTaskEntity? = dao.getTaskByGid(gid)
    suspend fun upsertTask(task: DownloadTaskEntity) { dao.upsertTask(task) }
    suspend fun upsertTasks(tasks: List<DownloadTaskEntity>) { dao.upsertTasks(tasks) }
    suspend fun deleteTask(gid: String) { dao.deleteTaskByGid(gid) }
    suspend fun deleteCompletedTasks() { dao.deleteCompletedTasks() }

    // Chunks live in the task's chunksJson; a gid with no row reads as no chunks and writes nothing.
    fun getChunksForTask(gid: String): Flow<List<ChunkThreadEntry>> = flow { emit(dao.getTaskByGid(gid)?.parsedChunks().orEmpty()) }
    /**
     * The whole task row is rewritten with chunksJson cleared.
     */
    suspend fun clearChunksForTask(gid: String) { dao.getTaskByGid(gid)?.let { dao.updateTask(it.copy(chunksJson = "")) } }
    suspend fun upsertChunk(gid: String, chunk: ChunkThreadEntry) {
        val task = dao.getTaskByGid(gid) ?: return
        // An entry with the same id is replaced; otherwise the chunk is appended. With stored ids
        // 1 and 3, adding chunk 2 yields 1, 2, 3 after the sort.
        val chunks = task.parsedChunks().filter { it.id != chunk.id } + chunk
        dao.updateTask(task.copy(chunksJson = JsonCodec.encodeChunks(chunks.sortedBy { it.id })))
    }
    suspend fun updateTaskProgress(gid: String, completedBytes: Long, downloadSpeed: Long) {
        // Only progress and speed change; every other field comes from the stored row.
        dao.getTaskByGid(gid)?.let { dao.updateTask(it.copy(completedBytes = completedBytes, downloadSpeed = downloadSpeed)) }
    }
    suspend fun updateTaskStatus(gid: String, status: String, savePath: String? = null, errorMessage: String? = null) {
        // A null savePath keeps the stored path, but errorMessage is always overwritten, so
        // passing null clears any existing error.
        dao.getTaskByGid(gid)?.let { dao.updateTask(it.copy(status = status, savePath = savePath ?: it.savePath, errorMessage = errorMessage)) }
    }
    suspend fun deleteAllTasks() { dao.deleteAllTasks() }

    suspend fun upsertScheduleRule(rule: ScheduleRuleEntity) { dao.upsertScheduleRule(rule) }
    suspend fun deleteScheduleRule(id: Int) { dao.deleteScheduleRule(id) }

    suspend fun getActiveServer(): RpcProfileEntity? {
        // When no profile is marked active, this falls back to the first profile the dao returns,
        // without changing which profile is active.
        return dao.getActiveServer() ?: dao.getRpcProfilesOnce().firstOrNull()
    }
    suspend fun upsertRpcProfile(profile: RpcProfileEntity): Long = dao.upsertRpcProfile(profile)
    suspend fun setActiveRpcProfile(id: Int) { dao.setActiveRpcProfile(id) }
    suspend fun deleteRpcProfile(id: Int) { dao.deleteRpcProfile(id) }

    companion object {
        fun buildChunksForTask(
            totalBytes: Long,
            completedBytes: Long,
            splitCount: Int,
            totalSpeed: Long
        ): List<ChunkThreadEntry> {
            // The split count is clamped to 1..32 and then capped by totalBytes clamped to 1..32.
            // A 10-byte file gets at most 10 slices, and a zero or negative size gets one.
            val safeThreads = splitCount.coerceIn(1, 32)
                .coerceAtMost(totalBytes.coerceIn(1L, 32L).toInt())
            // For 100 bytes and 8 threads the slice size is 12, so slices start at 0, 12, …, 84.
            // The last slice runs to 100 and absorbs the 4-byte remainder.
            val sliceSize = (totalBytes / safeThreads).coerceAtLeast(1L)
            // When the size is unknown the ratio is 0, so every slice reports no progress.
            val progressRatio = if (totalBytes > 0) completedBytes.toFloat() / totalBytes else 0f
            return (0 until safeThreads).map { i ->
                val start = i * sliceSize
                val end = if (i == safeThreads - 1) totalBytes else ((i + 1) * sliceSize)
                val chunkSize = (end - start).coerceAtLeast(1L)
                // Every slice gets the same fraction of its own size. At 50% of 100 bytes, the
                // 12-byte slices show 6 bytes and the last 16-byte slice shows 8.
                val chunkDownloaded = (chunkSize * progressRatio).toLong().coerceIn(0L, chunkSize)
                val current = start + chunkDownloaded
                // Speed is divided by the total thread count and given only to unfinished slices.
                // With 800 B/s and 8 threads, each unfinished slice shows 100 and finished ones
                // show 0.
                val chunkSpeed = if (current < end && totalSpeed > 0) (totalSpeed / safeThreads) else 0L
                val status = when {
                    // A slice counts as finished only when the size is known. Otherwise any
                    // positive speed marks it active, and it is marked paused when there is none.
                    totalBytes > 0L && current >= end -> "Selesai"
                    totalSpeed > 0L -> "Aktif"
                    else -> "Dijeda"
                }
                // Chunk ids are 1-based, which matches the id ordering upsertChunk sorts by.
                ChunkThreadEntry(
                    id = i + 1,
                    startByte = start,
                    endByte = end,
                    currentByte = current,
                    speedBytes = chunkSpeed,
                    status = status
                )
            }
        }

        fun createDownloadTask(
            gid: String,
            title: String,
            uri: String,
            status: TaskStatus,
            queueName: String,
            queuePosition: Int,
            totalBytes: Long,
            completedBytes: Long,
            downSpeed: Long,
            connections: Int,
            maxSpeedKb: Int,
            saveDir: String,
            explicitProtocol: TaskProtocol? = null,
            cookies: String = "",
            referer: String = "",
            customUserAgent: String = ""
        ): DownloadTaskEntity {
            val prog = if (totalBytes > 0) completedBytes.toFloat() / totalBytes else 0f
            
            val inferredProtocol = explicitProtocol ?: when {
                uri.startsWith("ftp://", ignoreCase = true) ||
                uri.startsWith("sftp://", ignoreCase = true) -> TaskProtocol.FTP_SFTP
                else -> TaskProtocol.HTTP_MULTI
            }

            val pieceCount = 256
            // The piece count is fixed at 256, and the length is a 256th of the size with a floor
            // of 65,536. A 1 MB file therefore gets 65,536, while a 64 MB file gets 262,144.
            val pieceLength = (totalBytes / 256L).toInt().coerceAtLeast(65_536)
            // Trailing slashes are trimmed from saveDir, so "/dl/" plus "a.zip" becomes
            // "/dl/a.zip". Chunks receive the raw connections value, which buildChunksForTask
            // clamps again.
            return DownloadTaskEntity(
                gid = gid,
                title = title,
                uri = uri,
                protocol = inferredProtocol.name,
                status = status.name,
                queueName = queueName,
                queuePosition = queuePosition,
                totalBytes = totalBytes,
                completedBytes = completedBytes,
                downloadSpeed = downSpeed,
                connections = connections.coerceIn(1, 32),
                pieceCount = pieceCount,
                pieceLength = pieceLength,
                bitfieldHex = FormatUtils.buildBitfieldHex(prog),
                savePath = "${saveDir.trimEnd('/')}/$title",
                checksumType = if (inferredProtocol == TaskProtocol.ARIA2_RPC) "VPS Aria2 RPC" else "SHA-256",
                checksumValue = "",
                maxDownloadLimitKb = maxSpeedKb,
                chunksJson = JsonCodec.encodeChunks(buildChunksForTask(totalBytes, completedBytes, connections, downSpeed)),
                cookies = cookies,
                referer = referer,
                customUserAgent = customUserAgent
            )
        }
    }
}
