/*
 * Runs local HTTP downloads for stored tasks and records their state in the repository.
 * launchDownload starts one IO coroutine per task gid and keeps it in activeTaskJobs; the
 * coroutine marks the task ACTIVE and passes it to runDownloadJob. The one-stream path,
 * downloadSingleStream, writes into a preallocated file, saves progress about once a second, and
 * then publishes the file into the public Download folder. Segment downloads go through
 * downloadSingleSegmentWithRetry, where every attempt first takes a slot from a shared
 * AdaptiveAnti429Controller that lowers its connection limit after a 429. Helpers cover probing,
 * naming files, SHA-256 checks, starting queued tasks under a concurrency limit, and a 256-bit
 * progress bitfield.
 */
package com.example.engine

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.example.data.AriaRepository
import com.example.data.ChunkThreadEntry
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Local HTTP download engine: multi-segment range downloads with adaptive anti-429 retries,
 * local queue coordination (Max Concurrent Downloads), speed limits and progress notifications.
 */
class MultiSegmentDownloadEngine(
    private val appContext: Context,
    internal val repository: AriaRepository,
    internal val scope: CoroutineScope,
    internal val onDownloadFinishedEvent: ((String, String) -> Unit)? = null
) {

    /**
     * Every connection this class opens goes through this connector, which takes the method,
     * headers, optional Range value and timeouts for each call.
     */
    val networkConnector = SmartNetworkConnector(appContext)

    /**
     * Progress, completion and error notifications all go through this helper, keyed by the task
     * gid, so cancelTaskJob can clear the one a download posted.
     */
    val notificationHelper = AriaNotificationHelper(appContext)

    /** Public system Download directory; created if missing. */
    fun getPublicDownloadDir(): File {
        // Each call looks the folder up again, so a folder deleted while the app runs is created
        // again on the next call.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // A failed mkdirs is swallowed here. An unwritable folder only shows up later, when
        // resolveTargetFile cannot open a RandomAccessFile in it and switches to the staging
        // folder.
        if (!dir.exists()) runCatching { dir.mkdirs() }
        return dir
    }

    // The property form RunDownloadJob reads; the same folder as getPublicDownloadDir().
    @get:JvmName("publicDownloadDirFile")
    val publicDownloadDir: File get() = getPublicDownloadDir()

    /**
     * Fallback when [getPublicDownloadDir] is not writable via [RandomAccessFile]:
     * the app-specific Download folder.
     */
    internal fun getFallbackStagingDir(): File {
        // getExternalFilesDir returns null when shared storage is unavailable; the app's internal
        // files folder is then used. The result of mkdirs is not checked.
        return (appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(appContext.filesDir, Environment.DIRECTORY_DOWNLOADS))
            .also { if (!it.exists()) it.mkdirs() }
    }

    // Concurrent active download background coroutine registry
    internal val activeTaskJobs = ConcurrentHashMap<String, Job>()

    /**
     * A missing entry, or a job that has finished or been cancelled, both count as not running. So
     * a job that ended but whose entry is still in the map does not block a new launch.
     */
    fun isTaskRunning(gid: String): Boolean {
        return activeTaskJobs[gid]?.isActive == true
    }

    /**
     * The entry is removed before the job is cancelled. Cancellation is cooperative, so the old
     * coroutine can still run for a moment; its cleanup only removes the map entry if that entry
     * is still its own job.
     */
    fun cancelTaskJob(gid: String) {
        activeTaskJobs.remove(gid)?.cancel()
        notificationHelper.cancelProgressNotification(gid)
    }

    /** The probe the app uses: a one-byte Range request with retries (MultiSegmentDownloadEngineProbeUrl.kt). */
    suspend fun probeUrl(url: String, userAgent: String, referer: String, customHeader: String): HttpProbeResult =
        probeUrlByRangeRequest(url, userAgent, referer, customHeader)

    /**
     * Low-Level HTTP Probe that queries metadata of the download source:
     * - File Name (via Content-Disposition parsing)
     * - Total Size (via Content-Length)
     * - Range Support (via HTTP Accept-Ranges header)
     */
    suspend fun probeUrlWithHead(
        url: String,
        userAgent: String = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        referer: String = "",
        customHeader: String = ""
    ): HttpProbeResult = withContext(Dispatchers.IO) {
        // Kept outside the try so the outer finally can disconnect whatever was opened, even if
        // building the result throws.
        var connection: HttpURLConnection? = null
        try {
            val urlObj = URL(url)
            connection = networkConnector.openConnection(
                urlObj = urlObj,
                method = "HEAD",
                userAgent = userAgent,
                referer = referer,
                customHeader = customHeader,
                useRangeHeader = false,
                connectTimeoutMs = 12000,
                readTimeoutMs = 15000
            )

            // Only the HEAD request is sent here; the code falls back to a ranged GET further down
            // only for 405, 403 and 429.
            connection.connect()
            // This is a var because a successful fallback GET replaces it with the GET's code;
            // that keeps a recovered probe from reporting the HEAD failure.
            var statusCode = connection.responseCode
            
            // Read values
            var fileName: String? = null
            // -1 means the size is unknown. Only a 2xx reply or a successful fallback sets it.
            var sizeBytes: Long = -1L
            var rangeSupported: Boolean = false
            var httpVersion: String? = null
            var contentType: String? = null

            // Any 2xx reply to HEAD is taken as describing the whole file: size, range support,
            // content type and name all come from its headers.
            if (statusCode in 200..299 || statusCode == 206) {
                sizeBytes = parseContentLengthHeader(connection)
                // Range support needs "Accept-Ranges: bytes" (any case); a 206 reply counts as
                // support on its own.
                rangeSupported = connection.getHeaderField("Accept-Ranges")?.equals("bytes", ignoreCase = true) == true || statusCode == 206
                contentType = connection.contentType

                // Title detection from Content-Disposition header
                val disposition = connection.getHeaderField("Content-Disposition")
                val parsedDisposition = parseContentDisposition(disposition)
                val parsedUrl = extractFileNameFromUrl(url)
                // The Content-Disposition name wins over the last URL segment. Both can be null,
                // for example a URL ending in "/download" with no header.
                fileName = parsedDisposition ?: parsedUrl
            } else if (statusCode == HttpURLConnection.HTTP_BAD_METHOD || statusCode == 403 || statusCode == 429) {
                /*
                 * Probe HEAD ringan (100% silent):
                 * - 405 Method Not Allowed: server cuma izinkan GET
                 * - 403 Forbidden: filter user-agent / anti-bot
                 * - 429 Too Many Requests: rate limit/captcha block
                 * Di kasus-kasus ini, langsung fallback GET Range silent
                 * dengan header penuh, tanpa alarm teknis ke layar user.
                 */
                val rangeHeader = "bytes=0-0"
                // "bytes=0-0" asks for the first byte only, so the body is tiny while
                // Content-Range still carries the full length.
                val fallbackConnection = networkConnector.openConnection(
                    urlObj = urlObj,
                    method = "GET",
                    userAgent = userAgent,
                    referer = referer,
                    customHeader = customHeader,
                    useRangeHeader = true,
                    rangeHeader = rangeHeader,
                    connectTimeoutMs = 12000,
                    readTimeoutMs = 15000
                )
                
                try {
                    fallbackConnection.connect()
                    val fallbackCode = fallbackConnection.responseCode
                    if (fallbackCode in 200..299 || fallbackCode == 206) {
                        // Read Content-Range to query full length: bytes 0-0/1234567
                        val contentRange = fallbackConnection.getHeaderField("Content-Range") // "bytes 0-0/104857600"
                        // statusCode is replaced only on a 2xx fallback. Otherwise the original
                        // 405, 403 or 429 ends up in errorMessage.
                        statusCode = fallbackCode
                        sizeBytes = if (contentRange != null) {
                            // For "bytes 0-0/104857600" the part after the last slash gives
                            // 104857600. A non-numeric total such as "*" falls back to parsing
                            // Content-Length.
                            val totalPart = contentRange.substringAfterLast("/")
                            totalPart.toLongOrNull() ?: parseContentLengthHeader(fallbackConnection)
                        } else {
                            parseContentLengthHeader(fallbackConnection)
                        }
                        // A 206 to the range request proves range support, whatever Accept-Ranges
                        // says.
                        rangeSupported = fallbackCode == 206 || fallbackConnection.getHeaderField("Accept-Ranges")?.equals("bytes", ignoreCase = true) == true

                        contentType = fallbackConnection.contentType
                        val disposition = fallbackConnection.getHeaderField("Content-Disposition")
                        fileName = parseContentDisposition(disposition) ?: extractFileNameFromUrl(url)
                    }
                } catch (fallbackErr: Exception) {
                    /*
                     * 403/429 tetap dilaporkan sukses agar dialog manual user terbuka,
                     * tanpa alarm teknis ke user.
                     */
                    if (statusCode == 403 || statusCode == 429) {
                        // 403 Forbidden - firewall/anti-bot block
                        // 429 Too Many Requests - rate limit/captcha
                    } else {
                        // Only the 405 case reaches here. The error goes to the outer catch, which
                        // reports size -1 and the exception message instead of "HTTP 405".
                        throw fallbackErr
                    }
                } finally {
                    // The fallback is closed on every path; the HEAD connection is closed
                    // separately in the outer finally.
                    fallbackConnection.disconnect()
                }
            }

            // Status codes not handled above, such as 404, come back as "HTTP 404" in errorMessage.
            return@withContext HttpProbeResult(
                contentLength = sizeBytes,
                supportsRanges = rangeSupported,
                suggestedFileName = fileName,
                errorMessage = if (statusCode in 200..299) null else "HTTP $statusCode"
            )
        } catch (e: Exception) {
            // Any failure, such as a malformed URL, a DNS error or a timeout, comes back as a
            // result rather than an exception, with size -1 and no name.
            return@withContext HttpProbeResult(
                contentLength = -1L,
                supportsRanges = false,
                suggestedFileName = null,
                errorMessage = e.message ?: "Failed to connect to host"
            )
        } finally {
            // Safe-call because URL parsing or openConnection can throw before connection is
            // assigned.
            connection?.disconnect()
        }
    }

    /**
     * Mengambil total byte dari header Content-Length dengan aman.
     * Bila header kosong, tidak valid atau nol, pakai panjang konten dari koneksi.
     */
    internal fun parseContentLengthHeader(conn: HttpURLConnection): Long {
        // The header is trimmed and parsed. Only a positive value is trusted, so "0", "abc" or a
        // missing header fall through to the connection's own length.
        val fromField = conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull()
        if (fromField != null && fromField > 0L) return fromField
        // contentLengthLong needs API 24 (N); older versions read an Int. In both cases
        // HttpURLConnection reports -1 when no length is known.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            conn.contentLengthLong
        } else {
            conn.contentLength.toLong()
        }
    }

    internal fun extractFileNameFromUrl(rawUrl: String): String? {
        val cleanUrl = rawUrl.substringBefore("?").substringBefore("#")
        val segment = cleanUrl.substringAfterLast("/")
        // A bad escape such as a lone "%" makes decode throw; the raw segment is kept in that
        // case.
        val decoded = runCatching {
            java.net.URLDecoder.decode(segment, "UTF-8")
        }.getOrDefault(segment).trim()

        // A dot is required. "My File.zip" is accepted, while "download" or an empty segment after
        // a trailing slash give null.
        return if (decoded.isNotBlank() && decoded.contains(".")) decoded else null
    }

    /** Keeps only the last path component so the file lands directly in the download folder. */
    private fun toLocalFileName(name: String): String {
        // Both separators are stripped, so "a/b\\c.zip" becomes "c.zip". A blank name, ".", or
        // ".." becomes "download_file.dat", so the name can never point outside the target folder.
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        return if (base.isBlank() || base == "." || base == "..") "download_file.dat" else base
    }

    /** [saveDir] is the task's own folder (made if missing); without one, the public Download folder. */
    internal fun resolveTargetFile(safeName: String, saveDir: File? = null): Pair<File, Boolean> {
        // A given saveDir is created if missing and the mkdirs result is ignored; a null saveDir
        // falls back to the public Download folder.
        val publicFile = File(saveDir?.also { it.mkdirs() } ?: getPublicDownloadDir(), safeName)
        return try {
            // Opening in "rw" mode creates the file if needed and proves the folder is writable.
            // use closes it at once and leaves an empty file in place.
            RandomAccessFile(publicFile, "rw").use { }
            publicFile to true
        } catch (_: Exception) {
            // If the staging folder also fails, the exception reaches the caller, which turns it
            // into a task ERROR.
            val stagingFile = File(getFallbackStagingDir(), safeName)
            RandomAccessFile(stagingFile, "rw").use { }
            // false tells publishToSystemDownloads the file still has to be copied into the public
            // folder.
            stagingFile to false
        }
    }

    /**
     * [name], unless a file that [task] did not write holds it in [saveDir] (without one, the public
     * Download folder): then the first free "name (1).ext", "name (2).ext"… A task with no bytes
     * done has written no file there.
     */
    internal fun freeFileName(name: String, saveDir: File?, task: DownloadTaskEntity): String {
        // Looks in the same folder resolveTargetFile will use, so a name found free here is free
        // in the place the file will be written.
        val dir = saveDir ?: getPublicDownloadDir()
        // A task that has already written bytes keeps its name, so a resume writes over its own
        // partial file instead of starting a "(1)" copy.
        if (task.completedBytes > 0L || !File(dir, name).exists()) return name
        // The base is everything before the last dot: "a.tar.gz" gives "a.tar" and the suffix
        // ".gz", so the result is "a.tar (1).gz". A name without a dot uses the whole name as
        // base: "readme" becomes "readme (1)".
        val base = name.substringBeforeLast('.')
        // The sequence is endless and first stops at the first free candidate: if "a.zip" and "a
        // (1).zip" exist, the result is "a (2).zip".
        return generateSequence(1) { it + 1 }.map { "$base ($it)${name.removePrefix(base)}" }.first { !File(dir, it).exists() }
    }

    /**
     * Returns the path to store as the task's savePath. That is the working file's path unless a
     * MediaStore copy succeeded, in which case it is the copy's path in Download.
     */
    internal fun publishToSystemDownloads(
        workingFile: File,
        isAlreadyInPublicDir: Boolean,
        displayName: String
    ): String {
        // Used only to build the returned path after a MediaStore copy; nothing is written to it
        // directly.
        val publicDisplayPath = File(getPublicDownloadDir(), displayName).absolutePath
        // A file already in public storage is only queued for a media scan so other apps can index
        // it; scan errors are ignored.
        if (isAlreadyInPublicDir) {
            runCatching {
                MediaScannerConnection.scanFile(appContext, arrayOf(workingFile.absolutePath), null, null)
            }
            return workingFile.absolutePath
        }

        // Below Android 10 (Q), or when any MediaStore step fails or returns null, the staged file
        // stays in the app folder and its own path is returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            runCatching {
                val resolver = appContext.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS
                    )
                    // IS_PENDING 1 hides the new entry from other apps until the copy finishes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // A null URI leaves the runCatching block early; no entry was made, so the staged
                // path is returned.
                val itemUri = resolver.insert(collection, values) ?: return@runCatching
                // With no output stream the staging copy is kept as well.
                (resolver.openOutputStream(itemUri) ?: return@runCatching).use { out ->
                    workingFile.inputStream().use { input ->
                        input.copyTo(out, bufferSize = 128 * 1024)
                    }
                }
                // IS_PENDING is cleared only after the copy completes, so a partial copy never
                // shows up as a finished file.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(itemUri, values, null, null)
                // The media store renames an entry whose name is taken ("a (1).zip"); the path
                // names the entry it made.
                val storedName = resolver.query(itemUri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: displayName
                // The staging copy is deleted only after the public entry is written and
                // published; a failed delete is ignored.
                runCatching { workingFile.delete() }
                // resolveSibling swaps the last part of the Download path, so the stored name "a
                // (1).zip" gives ".../Download/a (1).zip".
                return File(publicDisplayPath).resolveSibling(storedName).absolutePath
            }
        }
        // Also reached when runCatching caught an error, so the caller always gets a readable
        // path.
        return workingFile.absolutePath
    }

    /**
     * Menjalankan unduhan HTTP tugas lokal di latar belakang dan mencatat progres
     * serta status akhirnya ke repositori.
     */
    fun launchDownload(
        task: DownloadTaskEntity,
        userAgent: String =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    ) {
        // Tugas RPC tidak diunduh oleh mesin lokal
        if (task.protocol == "ARIA2_RPC") return
        // Keyed by gid, so a second call while the job is alive does nothing. A finished or
        // cancelled job does not block a relaunch.
        if (isTaskRunning(task.gid)) return

        // The job is a child of the injected scope, so cancelling that scope stops every running
        // download.
        val downloadJob = scope.launch(Dispatchers.IO) {
            // The task is marked ACTIVE and its old error is cleared before the transfer starts,
            // so the UI shows it as running while the probe is still going on.
            repository.upsertTask(
                task.copy(
                    status = "ACTIVE",
                    errorMessage = null
                )
            )
            // Segments over Range where the probe allows, one stream otherwise; the stored chunks
            // let a paused task continue where it stopped.
            runDownloadJob(task, this@MultiSegmentDownloadEngine, userAgent)
        }
        // Stored after launch returns, so the new coroutine may already be running when its entry
        // appears. cancelTaskJob finds the job only through this entry.
        activeTaskJobs[task.gid] = downloadJob
    }

    /**
     * The one-stream download that [runDownloadJob] hands a task to when the probe finds no Range
     * support or no size: one GET without Range into the target file, from byte 0.
     */
    internal suspend fun downloadSingleStream(
        task: DownloadTaskEntity,
        userAgent: String
    ): Unit = coroutineScope {
            var targetFile: File? = null
            try {
                // A blank title becomes "download_file.dat", and toLocalFileName drops any folder
                // parts from the title.
                val safeFileName = toLocalFileName(task.title.ifBlank { "download_file.dat" })

                repository.upsertTask(
                    task.copy(
                        status = "ACTIVE",
                        errorMessage = null
                    )
                )

                // A 60 s connect and read timeout; no Range header is sent, so the server is
                // expected to send the whole body from byte 0.
                val openConn = networkConnector.openConnection(
                    urlObj = java.net.URL(task.uri),
                    method = "GET",
                    userAgent = userAgent,
                    useRangeHeader = false, // Tanpa header Range
                    rangeHeader = null,
                    connectTimeoutMs = 60000,
                    readTimeoutMs = 60000
                )

                try {
                    // Reading responseCode sends the request implicitly; there is no separate
                    // connect() call on this path.
                    val responseCode = openConn.responseCode
                    // Only a 2xx reply writes a file. Any other code marks the task ERROR in the
                    // else branch without throwing.
                    if (responseCode in 200..299) {

                // File fisik disimpan di folder tugas (bawaan /Download)/<namafileunduhan>, atau di folder aplikasi bila folder publik tidak bisa ditulis
                val (resolvedFile, publicWriteOk) = resolveTargetFile(safeFileName, File(task.savePath).parentFile)
                // Assigned to the outer variable; the rest of this block uses the resolved file
                // through it.
                targetFile = resolvedFile

                // Reset state ke bersih (posisi = 0)
                val alreadyHasChunks = repository.getChunksForTask(task.gid).firstOrNull()?.isNotEmpty() ?: false
                // Stored chunks are cleared when the file's length does not match the expected
                // size or none exist. The file is deleted right after either way, so this download
                // always starts again from byte 0.
                if (targetFile.length() != task.totalBytes || !alreadyHasChunks) {
                    repository.clearChunksForTask(task.gid)
                }
                // Deleting first discards any old content, so stale bytes past a shorter new
                // download cannot remain.
                targetFile.delete()
                // A known size is reserved up front. An unknown size (0 or -1) starts from an
                // empty file that grows as data arrives.
                if (task.totalBytes > 0L) {
                    RandomAccessFile(targetFile, "rw").use { it.setLength(task.totalBytes) }
                }

                // A staged file still gets published at the end; this notice only tells the user
                // that writing to the public folder failed.
                if (!publicWriteOk) {
                    AriaNotificationHelper.repostPersistentErrorNotification(
                        context = appContext,
                        taskName = task.title.ifBlank { "download" },
                        message = "Tidak bisa menulis ke Download publik. File disimpan sementara di folder aplikasi — pastikan izin Storage diizinkan."
                    )
                }

                // A single chunk with id 1 covers the whole body. Its endByte is the task size,
                // which can be 0 or -1 when the size is unknown.
                repository.upsertChunk(
                    gid = task.gid,
                    ChunkThreadEntry(
                        id = 1,
                        speedBytes = 0L,
                        status = "Aktif",
                        startByte = 0,
                        endByte = task.totalBytes,
                        currentByte = 0
                    )
                )
                // Progress and speed are reset to zero before the first byte arrives, so stale
                // numbers from an earlier run are not shown.
                repository.updateTaskProgress(task.gid, 0, 0)

                        // These counters are local to one run, since every run restarts at byte 0.
                        var downloadedBytes = 0L
                        var runningSpeed = 0L
                        // An 8 KB buffer; each read returns at most this much.
                        val buffer = ByteArray(8 * 1024)
                        // Bytes read in the current measuring window. Both the speed figure and
                        // the rate cap use it, and it resets whenever a window of at least one
                        // second closes.
                        var bytesReadThisSecond = 0L
                        var timerStartMs = System.currentTimeMillis()
                        // Tracks the last database write, so writes happen about once a second
                        // rather than on every 8 KB read.
                        var lastDbSyncMs = System.currentTimeMillis()
                        // The task's speed cap in KB/s, 0 for none; read again with each database update.
                        var speedCapKb = task.maxDownloadLimitKb

                        // Both streams close on any exit, including cancellation and the
                        // short-stream check below.
                        openConn.inputStream.use { inputStream ->
                            RandomAccessFile(targetFile, "rw").use { writer ->
                                writer.seek(0)

                                var bytesRead: Int
                                // read returns -1 only at end of stream; a read of 0 just goes
                                // around the loop again.
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    // Throws CancellationException on pause or cancel; the catch
                                    // further down rethrows it, so no ERROR status is written.
                                    ensureActive()

                                    writer.write(buffer, 0, bytesRead)
                                    downloadedBytes += bytesRead
                                    bytesReadThisSecond += bytesRead

                                    val nowMs = System.currentTimeMillis()
                                    val elapsedMs = nowMs - timerStartMs
                                    // Example: 3,000,000 bytes over a 1,200 ms window gives
                                    // 3,000,000 × 1000 / 1200 = 2,500,000 B/s.
                                    if (elapsedMs >= 1000) {
                                        runningSpeed = (bytesReadThisSecond * 1000L) / elapsedMs
                                        bytesReadThisSecond = 0
                                        timerStartMs = nowMs
                                    }
                                    if (speedCapKb > 0) {
                                        // Ahead of the cap in this second: wait until the bytes read fit it.
                                        val aheadMs = bytesReadThisSecond * 1000L / (speedCapKb * 1024L) - (nowMs - timerStartMs)
                                        if (aheadMs > 0) delay(aheadMs)
                                    }

                    // The write also happens when downloadedBytes reaches totalBytes exactly, so
                    // the final byte count is saved even if less than a second has passed.
                    if (nowMs - lastDbSyncMs >= 1000 || downloadedBytes == task.totalBytes) {
                        repository.updateTaskProgress(task.gid, downloadedBytes, runningSpeed)
                        repository.upsertChunk(
                            gid = task.gid,
                            ChunkThreadEntry(
                                id = 1,
                                speedBytes = runningSpeed,
                                status = "Aktif",
                                startByte = 0,
                                endByte = task.totalBytes,
                                currentByte = downloadedBytes
                            )
                        )
                        lastDbSyncMs = nowMs
                        // A cap stored while the download runs (the scheduler's, or the task's options) applies from here.
                        speedCapKb = repository.getTaskByGid(task.gid)?.maxDownloadLimitKb ?: speedCapKb

                        // Background Foreground Download Notification
                        notificationHelper.updateProgressNotification(
                            gid = task.gid,
                            fileName = task.title,
                            progressPercent = if (task.totalBytes > 0) (downloadedBytes * 100 / task.totalBytes).toInt() else 0,
                            speedKbps = runningSpeed / 1024
                        )
                                    }
                                }
                            }
                        }

                        // A stream that ends before the known size fails rather than publishing a
                        // zero-padded file as complete.
                        if (task.totalBytes > 0L && downloadedBytes < task.totalBytes) {
                            // The IOException goes to the outer catch, which stores it as the
                            // task's ERROR message.
                            throw IOException("Koneksi terputus sebelum selesai (${downloadedBytes}/${task.totalBytes})")
                        }

                        // Publishing runs after the streams are closed, so the copy reads a fully
                        // written file.
                        val finalPathStr = publishToSystemDownloads(targetFile, publicWriteOk, safeFileName)

                        // Tandai COMPLETE
                        repository.updateTaskStatus(
                            gid = task.gid,
                            status = "COMPLETE",
                            savePath = finalPathStr
                        )
                        
                        notificationHelper.completeDownloadNotification(task.gid, task.title)
                        // The event gets the local file name, not the name the media store may
                        // have chosen for the public copy.
                        onDownloadFinishedEvent?.invoke(task.gid, safeFileName)
                    } else {
                        // No exception is thrown here, so the outer catch does not write a second
                        // status.
                        repository.updateTaskStatus(
                            task.gid,
                            "ERROR",
                            errorMessage = "Server returned error HTTP code: $responseCode"
                        )
                        notificationHelper.errorDownloadNotification(
                            task.gid,
                            task.title,
                            "HTTP Error Code: $responseCode"
                        )
                    }
                } finally {
                    // Runs after the success and HTTP-error branches alike, and when an exception
                    // is thrown.
                    openConn.disconnect()
                }

            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so the coroutine ends as cancelled; the task status stays whatever the
                // canceller wrote.
                throw e
            } catch (e: Exception) {
                // Turns the exception into the text the UI shows and the notification uses; see
                // formatFriendlyErrorMessage for the mapping.
                val friendlyMessage = formatFriendlyErrorMessage(e)
                repository.updateTaskStatus(task.gid, "ERROR", errorMessage = friendlyMessage)
                notificationHelper.errorDownloadNotification(
                    task.gid,
                    task.title,
                    friendlyMessage
                )
            } finally {
                // Removed on every exit, including cancel, so isTaskRunning turns false once the
                // job ends.
                // Only while it is still this download's job: one a quick resume started keeps its entry.
                activeTaskJobs.remove(task.gid, activeTaskJobs[task.gid]?.takeIf { coroutineContext[Job] in it.children })
            }
    }

    /**
     * Satu segmen dengan auto-retry bila server anti-bot (429/drop koneksi).
     * Total 100 attempt per segmen. Progress dilanjutkan oleh [currentByteRef].
     */
    internal suspend fun downloadSingleSegmentWithRetry(
        primaryUrl: String,
        fallbackUrl: String,
        targetFile: File,
        segmentIndex: Int,
        endExclusive: Long,
        useRangeHeader: Boolean,
        userAgent: String,
        referer: String,
        customHeader: String,
        maxSpeedKbPerTask: Int,
        splitCount: Int,
        controller: AdaptiveAnti429Controller,
        currentByteRef: AtomicLong,
        speedRef: AtomicLong,
        onStatusChange: (String) -> Unit
    ) {
        // Up to 100 attempts. A failure that still moved more than 256 KiB resets the count to 1,
        // so a slow but progressing segment can retry far more than 100 times in total.
        val maxAttempts = 100
        var attempt = 0
        var rateLimitAttempt = 0
        // The last failure is rethrown once attempts run out, so the caller sees the real cause.
        var lastError: Exception? = null

        // Each pass resumes from currentByteRef, so a retry continues after the bytes already
        // written instead of starting the segment again.
        while (attempt < maxAttempts) {
            // Cancellation is checked before each attempt and before waiting for a slot.
            currentCoroutineContext().ensureActive()

            val offsetNow = currentByteRef.get()
            // Sudah selesai di-resume sebelumnya?
            if (endExclusive > 0 && offsetNow >= endExclusive) {
                onStatusChange("Selesai")
                speedRef.set(0)
                return
            }

            // Waits until the shared controller allows another connection. Every path after this
            // goes through the finally that releases the slot.
            controller.acquireSlot()
            val bytesBeforeAttempt = currentByteRef.get()
            // Bergantian antara URL utama dan cadangan
            val urlToUse = if (attempt % 2 == 0) primaryUrl else fallbackUrl
            // Only 429 replies move rateLimitAttempt, so the user agent changes only under rate
            // limiting.
            val rotatedUa = SmartNetworkConnector.rotateUserAgent(rateLimitAttempt, userAgent)
            // -1 means no wait was chosen; after the try, at most one of these two holds a
            // positive value.
            var rateLimitWaitSec = -1L
            var generalBackoffMs = -1L

            try {
                // coroutineScope keeps anything the block launches inside this attempt, so its
                // failure or cancellation surfaces here. A Range header is forced once
                // bytesBeforeAttempt is above 0, because a plain GET would send the body from byte
                // 0.
                coroutineScope { SegmentDownloadBlock(
                    engine = this@MultiSegmentDownloadEngine,
                    url = urlToUse,
                    targetFile = targetFile,
                    segmentIndex = segmentIndex,
                    startOffset = bytesBeforeAttempt,
                    endExclusive = endExclusive,
                    useRangeHeader = useRangeHeader || bytesBeforeAttempt > 0,
                    userAgent = rotatedUa,
                    referer = referer,
                    customHeader = customHeader,
                    maxSpeedKbPerTask = maxSpeedKbPerTask,
                    splitCount = splitCount,
                    currentByteRef = currentByteRef,
                    speedRef = speedRef,
                    onStatusChange = onStatusChange
                )(this) }
                // A normal return means the block finished its range; the slot is still released
                // in finally.
                return // sukses
            } catch (ce: CancellationException) {
                // On the JVM, kotlinx.coroutines.CancellationException is a typealias for this
                // java.util.concurrent class, so coroutine cancellation is caught here and
                // rethrown.
                throw ce // user pause / cancel, bukan kesalahan
            } catch (e: HttpRateLimitException) {
                lastError = e
                speedRef.set(0)
                // The controller lowers the shared connection limit and picks the wait. A positive
                // Retry-After takes priority over exponential backoff.
                rateLimitWaitSec = controller.onRateLimitHit(e.retryAfterSeconds, rateLimitAttempt)
                rateLimitAttempt++
                attempt++
                onStatusChange("Siaga")
            } catch (e: Exception) {
                // Any other failure (I/O error, non-429 HTTP code, timeout) counts toward the
                // attempt limit unless it moved enough bytes.
                lastError = e
                speedRef.set(0)
                // Bytes written during this attempt: the absolute offset now, minus where the
                // attempt began.
                val advanced = currentByteRef.get() - bytesBeforeAttempt
                if (advanced > 256 * 1024) {
                    // progress nyata, anggap ini retry normal dari posisi baru
                    attempt = 1
                    rateLimitAttempt = 0
                } else {
                    attempt++
                }
                if (attempt < maxAttempts) {
                    onStatusChange("Retry $attempt/$maxAttempts")
                    // Linear backoff with a ceiling: attempt 1 waits 1,200 ms, 5 waits 6,000 ms,
                    // and 7 or more are capped at 8,000 ms.
                    generalBackoffMs = minOf(1200L * minOf(attempt, 8), 8000L)
                }
            } finally {
                // Released on success, failure and cancellation, so a cancelled segment never
                // keeps a slot from the others.
                controller.releaseSlot()
            }

            // No wait after the final failed attempt; the loop ends and the error is thrown at
            // once.
            if (attempt < maxAttempts) {
                if (rateLimitWaitSec > 0L) {
                    // The wait runs after the slot is released, so other segments can use the
                    // connection while this one waits.
                    delay(rateLimitWaitSec * 1000L)
                } else if (generalBackoffMs > 0L) {
                    delay(generalBackoffMs)
                }
            }
        }

        // Reached only when attempts ran out without a cancellation or a success.
        onStatusChange("Galat")
        // A null lastError would mean the loop never ran a failing attempt; the fallback message
        // then names the segment by its 1-based number.
        throw lastError ?: IllegalStateException("Gagal mengunduh segmen #${segmentIndex + 1}")
    }

    /** Satu kali koneksi GET untuk rentang byte segmen (versi lain dari SegmentDownloadBlock, yang dipakai retry loop). */
    private suspend fun downloadSingleSegmentOnce(
        url: String,
        targetFile: File,
        segmentIndex: Int,
        startOffset: Long,
        endExclusive: Long,
        useRangeHeader: Boolean,
        userAgent: String,
        referer: String,
        customHeader: String,
        maxSpeedKbPerTask: Int,
        splitCount: Int,
        currentByteRef: AtomicLong,
        speedRef: AtomicLong,
        onStatusChange: (String) -> Unit
    ) = withContext(Dispatchers.IO) {

        // Kept as a var because the offset-0 fallback replaces it with a second connection; the
        // finally closes whichever is current.
        var connection: HttpURLConnection? = null
        try {
            // ---------- inisialisasi offset awal segmen ----------
            if (endExclusive > 0 && startOffset >= endExclusive) {
                onStatusChange("Selesai")
                speedRef.set(0)
                return@withContext
            }

            onStatusChange("Siaga")

            val urlObj = URL(url)
            // Example: start 1000 and end 2000 give "bytes=1000-1999", because the end is
            // exclusive and Range ends are inclusive. An unknown end gives "bytes=1000-".
            val rangeHeader = if (endExclusive > 0) {
                "bytes=$startOffset-${endExclusive - 1}"
            } else {
                "bytes=$startOffset-"
            }

            val connectTimeout = 15000
            val readTimeout = 20000

            connection = networkConnector.openConnection(
                urlObj = urlObj,
                method = "GET",
                userAgent = userAgent,
                referer = referer,
                customHeader = customHeader,
                useRangeHeader = useRangeHeader,
                rangeHeader = rangeHeader,
                connectTimeoutMs = connectTimeout,
                readTimeoutMs = readTimeout
            )

            connection.connect()
            val httpCode = connection.responseCode

            // ---------- validasi HTTP 200 / 206 ----------
            val isSuccessful = (!useRangeHeader && httpCode == HttpURLConnection.HTTP_OK) ||
                    (useRangeHeader && httpCode == HttpURLConnection.HTTP_PARTIAL)

            if (!isSuccessful) {
                // Segmen dari offset 0 yang ditolak dengan Range (403/405/200/0):
                // retry silent dengan GET tanpa header Range, baca penuh dari offset 0.
                if (useRangeHeader && startOffset == 0L && (httpCode == 403 || httpCode == 405 || httpCode == 200 || httpCode == 0)) {
                    onStatusChange("Siaga")
                    // Retry otomatis tanpa Range header, semua silent.
                    connection.disconnect()
                    connection = networkConnector.openConnection(
                        urlObj = urlObj,
                        method = "GET",
                        userAgent = userAgent,
                        referer = referer,
                        customHeader = customHeader,
                        useRangeHeader = false,
                        rangeHeader = null,
                        connectTimeoutMs = 15000,
                        readTimeoutMs = 20000
                    )
                    connection.connect()
                    val code2 = connection.responseCode
                    // Lanjutkan silent tanpa Range hanya bila HTTP 200
                    if (code2 == 429) {
                        // -1 means no Retry-After value; the controller then uses exponential
                        // backoff.
                        throw HttpRateLimitException(code2, -1L)
                    } else if (code2 != HttpURLConnection.HTTP_OK) {
                        // Any other code from the second request fails the attempt; the retry loop
                        // decides whether to try again.
                        throw IOException("HTTP $code2")
                    }
                } else if (httpCode == 429) {
                    // 429 adalah rate limit: retry loop menahan segmen lalu melanjutkan dari offset lokal.
                    throw HttpRateLimitException(
                        httpCode,
                        connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull() ?: -1L
                    )
                } else {
                    // Throwing an IOException lets the retry loop count this as a general failure
                    // with linear backoff.
                    throw IOException("HTTP $httpCode")
                }
            }

            // ---------- batas kecepatan per koneksi (bagian dari batas tugas) ----------
            val perThreadSpeedCapKbps = if (maxSpeedKbPerTask > 0) {
                (maxSpeedKbPerTask / splitCount.coerceAtLeast(1)).coerceAtLeast(1)
            } else {
                Int.MAX_VALUE
            }
            val bytesLimitPerSecond = if (perThreadSpeedCapKbps != Int.MAX_VALUE) {
                perThreadSpeedCapKbps.toLong() * 1024L
            } else {
                -1L
            }

            // ---------- pembacaan stream ----------
            val buffer = ByteArray(64 * 1024)           // buffer 64 KB
            // Holds the absolute file offset, not the bytes of this attempt, so it can be stored
            // directly in currentByteRef.
            var localReceived = startOffset              // posisi download lokal (mulai di offset segmen)
            var bytesReadThisSecond = 0L
            var timerStartMs = System.currentTimeMillis()
            // The rate cap measures from the start of the stream, while the speed figure uses
            // rolling one-second windows.
            val streamStartMs = timerStartMs

            onStatusChange("Mengunduh")

            connection.inputStream.buffered(128 * 1024).use { inputStream ->
                RandomAccessFile(targetFile, "rw").use { writer ->
                    // ---------- lompat kursor penulisan ke offset ----------
                    writer.seek(startOffset)

                    var bytesReadCount: Int
                    while (inputStream.read(buffer).also { bytesReadCount = it } != -1) {
                        // ---- berhenti segera bila coroutine dibatalkan ----
                        currentCoroutineContext().ensureActive()
                        // ---- tulis data ke disk ----
                        writer.write(buffer, 0, bytesReadCount)
                        localReceived += bytesReadCount
                        bytesReadThisSecond += bytesReadCount
                        // Updated after every write, so a retry resumes after the last byte
                        // actually written.
                        currentByteRef.set(localReceived)

                        // ---- tracking kecepatan per thread (bytes/detik) ----
                        val nowMs = System.currentTimeMillis()
                        val elapsedMs = nowMs - timerStartMs
                        if (elapsedMs >= 1000) {
                            // The speed figure is replaced only when a window closes; between
                            // windows the last value stays.
                            speedRef.set((bytesReadThisSecond * 1000L) / elapsedMs)
                            bytesReadThisSecond = 0
                            timerStartMs = nowMs
                        }

                        // ---- throttling kecepatan (token-bucket sederhana) ----
                        if (bytesLimitPerSecond > 0) {
                            // Example: at 256,000 B/s, 512,000 bytes are worth 2,000 ms. If 1,500
                            // ms have passed, the loop waits 500 ms.
                            val bytesPassed = localReceived - startOffset
                            val expectedMs = (bytesPassed * 1000L) / bytesLimitPerSecond
                            val actualMs = System.currentTimeMillis() - streamStartMs
                            val sleepMs = expectedMs - actualMs
                            // Waits of 3 ms or less are skipped, which avoids a delay call on
                            // almost every read.
                            if (sleepMs > 3) {
                                delay(sleepMs)
                            }
                        }

                        // ---- akhir rentang segmen tercapai ----
                        if (endExclusive > 0 && localReceived >= endExclusive) break
                    }
                }
            }

        } catch (e: kotlinx.coroutines.CancellationException) {
            // jangan update UI – biarkan coroutine exit bersih
            throw e
        } finally {
            // Closes whichever connection is current, including the fallback one.
            connection?.disconnect()
        }
    }

    /**
     * The checks run in order, so a message that mentions both 429 and a DNS error gets the 429
     * text.
     */
    internal fun formatFriendlyErrorMessage(e: Exception): String {
        val raw = e.message ?: ""
        return when {
            // Matches "429" anywhere in the message, such as the "HTTP 429" that IOException
            // messages carry.
            raw.contains("429", ignoreCase = true) ||
                raw.contains("Too Many Requests", ignoreCase = true) ->
                "Batas koneksi server (HTTP 429) tercapai setelah 100x retry otomatis. Ketuk Ulangi untuk melanjutkan."
            raw.contains("Unable to resolve host", ignoreCase = true) ||
                raw.contains("Gagal menghubungi server", ignoreCase = true) ->
                "DNS/Jaringan gagal menghubungi server (DoH 1.1.1.1 & 8.8.8.8 telah dicoba). Periksa koneksi internet Anda."
            raw.contains("ENOSPC", ignoreCase = true) ||
                raw.contains("No space left", ignoreCase = true) ->
                "Penyimpanan perangkat penuh. Kosongkan ruang untuk file besar (.iso/.bin)."
            // Unrecognised messages are shown as they are; only a null or blank message gets the
            // default text.
            raw.isNotBlank() -> raw
            else -> "Koneksi terputus saat mengunduh"
        }
    }

    /** "Cek SHA-256": the hash of the task's file on disk, "" when there is none (…VerifyTaskChecksum.kt). */
    suspend fun verifyTaskChecksum(task: DownloadTaskEntity): String = hashTaskFileOnDisk(task)

    /**
     * Verifikator Integritas Checksum SHA-256.
     * Melakukan perbandingan hash file fisik lokal dengan string checksum resmi host.
     */
    suspend fun verifyTaskChecksumAgainstReference(task: DownloadTaskEntity): String = withContext(Dispatchers.IO) {
        // Returns "SUCCESS", "CORRUPT|expected|actual", or a readable message; only the first two
        // come from an actual comparison.
        try {
            // Only a COMPLETE task with a stored path is checked, because a partial file would
            // never match.
            if (task.status != "COMPLETE" || task.savePath.isBlank()) {
                return@withContext "File kosong atau belum berhasil ter-download sepenuhnya."
            }
            // Without a reference value the file is not hashed at all.
            if (task.checksumValue.isBlank()) {
                return@withContext "Tidak ada metadata referensi hash resmi dari host."
            }

            val targetFile = File(task.savePath)
            // A directory at the stored path is rejected the same way as a missing file.
            if (!targetFile.exists() || !targetFile.isFile) {
                return@withContext "File fisik tidak ditemukan di penyimpanan lokal."
            }

            notificationHelper.showProgressNotification(task.gid, task.title, -1, "Verifying SHA-256...")

            // Hashing reads the whole file on the IO dispatcher and can take a long time for large
            // files.
            val calculatedHex = computeFileSha256(targetFile)

            notificationHelper.showProgressNotification(task.gid, task.title, 100, "Hash Verified!")

            // The reference is trimmed and compared ignoring case, so an uppercase hex value from
            // the host still matches.
            if (calculatedHex.equals(task.checksumValue.trim(), ignoreCase = true)) {
                "SUCCESS"
            } else {
                "CORRUPT|${task.checksumValue}|$calculatedHex"
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the progress notification is removed so it does not stay on "Verifying".
            notificationHelper.cancelProgressNotification(task.gid)
            "Gagal menghitung verifikasi SHA: ${e.message}"
        }
    }

    internal fun computeFileSha256(file: File): String {
        // MessageDigest instances are not shared here; each call creates its own.
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(128 * 1024)
            var read: Int
            // read returns -1 at end of file; with a non-empty buffer a return of 0 does not
            // happen, so > 0 ends the loop only at EOF.
            while (fis.read(buffer).also { read = it } > 0) {
                md.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Mengatur antrean tugas lokal berdasarkan limit Maksimal Unduhan Aktif profil RPC
     * (Max Concurrent Downloads), menerapkan batas kecepatan scheduler ke tugas aktif,
     * lalu mengembalikan total kecepatan semua tugas aktif.
     */
    suspend fun coordinateQueueAndMeasureSpeed(
        tasks: List<DownloadTaskEntity>,
        profile: RpcProfileEntity?,
        schedulerSpeedCapKb: Int?
    ): Long {
        // No tasks means no speed and no changes.
        if (tasks.isEmpty()) return 0L
        // Without a profile up to 5 local tasks may be active.
        val maxConcurrent = profile?.maxConcurrentDownloads ?: 5
        val effectiveUa = SmartNetworkConnector.resolveEffectiveUserAgent(profile?.userAgent ?: "")

        // Tasks with protocol ARIA2_RPC or VPS_TO_PHONE are left alone here. The rest are handled
        // oldest first; a null createdAt counts as 0 and so comes first.
        val localRunnables = tasks.filter { it.protocol != "ARIA2_RPC" && it.protocol != "VPS_TO_PHONE" }
            .sortedBy { it.createdAt ?: 0L }

        // Starts from the tasks already ACTIVE, so only the remaining room goes to WAITING tasks.
        var currentActiveCount = localRunnables.count { it.status == "ACTIVE" }

        // 1. Arbitrase Queue Scheduler Lokal (Mulai tugas menunggu jika antrean masih lega)
        localRunnables.forEach { task ->
            val activeTask = if (task.status == "WAITING" && currentActiveCount < maxConcurrent) {
                // Example: with a limit of 3 and two ACTIVE tasks, only the oldest WAITING task is
                // promoted; the others stay queued until a later call.
                repository.upsertTask(task.copy(status = "ACTIVE"))
                currentActiveCount++
                task.copy(status = "ACTIVE")
            } else {
                task
            }

            if (activeTask.status == "ACTIVE") {
                // Terapkan batas kecepatan scheduler ke parameter per-task engine
                val limitToUse = if (schedulerSpeedCapKb != null && schedulerSpeedCapKb > 0) {
                    schedulerSpeedCapKb
                } else {
                    null
                }

                // The database is written only when the cap actually changes, which avoids extra
                // upserts on every call.
                val stateTask = if (limitToUse != null && limitToUse > 0 && activeTask.maxDownloadLimitKb != limitToUse) {
                    val updated = activeTask.copy(maxDownloadLimitKb = limitToUse)
                    repository.upsertTask(updated)
                    updated
                } else {
                    activeTask
                }

                // launchDownload also checks this; checking here saves building the launch when a
                // job is already alive.
                if (!isTaskRunning(stateTask.gid)) {
                    launchDownload(stateTask, effectiveUa)
                }
            } else {
                // Any non-ACTIVE local task that still has a live job is stopped, for example one
                // paused elsewhere.
                if (isTaskRunning(activeTask.gid)) {
                    cancelTaskJob(activeTask.gid)
                }
                // Sinkronkan kecepatan tugas non-aktif ke nol
                if (activeTask.downloadSpeed != 0L) {
                    // Stopped tasks show zero speed instead of their last measured value.
                    repository.upsertTask(activeTask.copy(downloadSpeed = 0L))
                }
            }
        }

        // 2. Hitung total kecepatan arus real-time semua tugas aktif
        val allCurrentTasks = repository.getAllTasksOnce()
        // Summed from a fresh read that includes this call's writes. The read is not filtered by
        // protocol, so ACTIVE remote tasks are counted too.
        var totalInEngineSpeed = 0L
        allCurrentTasks.forEach { t ->
            if (t.status == "ACTIVE") {
                totalInEngineSpeed += t.downloadSpeed
            }
        }

        return totalInEngineSpeed
    }

    /**
     * Returns null for a null or blank header, or when neither name form yields text.
     */
    internal fun parseContentDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null
        // The RFC 5987 form wins and must start with exactly "UTF-8''". Example: "attachment;
        // filename*=UTF-8''na%C3%AFve.txt" gives "naïve.txt".
        val filenameStar = header.substringAfter("filename*=UTF-8''", "").substringBefore(";").trim()
        if (filenameStar.isNotBlank()) {
            // A bad escape falls back to the undecoded text instead of failing.
            return runCatching { URLDecoder.decode(filenameStar, "UTF-8") }.getOrDefault(filenameStar)
        }
        // Quotes and spaces are trimmed from both ends: "attachment; filename=\"report.pdf\""
        // gives "report.pdf".
        val fn = header.substringAfter("filename=", "").substringBefore(";").trim('"', '\'', ' ')
        return if (fn.isNotBlank()) fn else null
    }

    /**
     * Membatasi jumlah koneksi segmen yang berjalan bersamaan: diturunkan saat server membalas 429,
     * lalu dinaikkan bertahap setelah 5 detik tanpa 429.
     */
    internal class AdaptiveAnti429Controller(val maxSplitCount: Int) {
        /**
         * Written from several segment coroutines. It is set to null both 5 s after the last 429
         * and on each 429.
         */
        @Volatile
        var activeRetryBanner: String? = null

        /**
         * The starting limit is min(maxSplitCount, 8) and at least 1: 16 gives 8, 3 gives 3, and 0
         * gives 1.
         */
        val allowedConnections = AtomicInteger(minOf(maxSplitCount, 8).coerceAtLeast(1))
        /**
         * Connections currently holding a slot; acquireSlot raises it and releaseSlot lowers it.
         */
        val activeInFlight = AtomicInteger(0)
        /**
         * Counts every 429 over the controller's life; it is never reset, so later hits get the
         * stronger cuts.
         */
        val rateLimitHits = AtomicInteger(0)
        val last429TimeMs = AtomicLong(0L)
        /**
         * Starts at creation time, so the first ramp-up needs 5 s without a 429.
         */
        val lastRampTimeMs = AtomicLong(System.currentTimeMillis())

        /**
         * Called from each acquireSlot poll, so the limit rises only while segments are waiting
         * for or taking slots.
         */
        fun checkAndRampUp() {
            val now = System.currentTimeMillis()
            val last429 = last429TimeMs.get()
            if (last429 > 0L && now - last429 >= 5000L) {
                activeRetryBanner = null
            }
            // With maxSplitCount of 8 or less the limit starts at the maximum and is never raised
            // again, so a cut made by a 429 stays in place.
            if (maxSplitCount <= 8) return

            // No 429 so far counts as an unlimited time since the last one.
            val since429 = if (last429 == 0L) Long.MAX_VALUE else now - last429
            val sinceRamp = now - lastRampTimeMs.get()
            if (since429 >= 5000L && sinceRamp >= 5000L) {
                val cur = allowedConnections.get()
                if (cur < maxSplitCount) {
                    // Steps run 4, 8, 16, then maxSplitCount. Example with a max of 32 cut to 4:
                    // after 5 quiet seconds 8, after 5 more 16, then 32.
                    val nextStep = when {
                        cur < 4 -> 4
                        cur < 8 -> 8
                        cur < 16 -> 16
                        else -> maxSplitCount
                    }
                    val nextLimit = nextStep.coerceAtMost(maxSplitCount)
                    // Only the caller that wins the compare-and-set records the ramp time; the
                    // others see the new value on their next poll.
                    if (allowedConnections.compareAndSet(cur, nextLimit)) {
                        lastRampTimeMs.set(now)
                    }
                }
            }
        }

        /**
         * Polls every 120 ms instead of suspending on a signal; cancellation is checked on every
         * turn.
         */
        suspend fun acquireSlot() {
            while (true) {
                currentCoroutineContext().ensureActive()
                checkAndRampUp()
                val cur = activeInFlight.get()
                val limit = allowedConnections.get().coerceAtLeast(1)
                // The compare-and-set stops two callers from both taking the last free slot.
                if (cur < limit && activeInFlight.compareAndSet(cur, cur + 1)) {
                    return
                }
                delay(120L)
            }
        }

        fun releaseSlot() {
            // Kept at 0 or more, so an extra release cannot create room beyond the limit.
            activeInFlight.updateAndGet { (it - 1).coerceAtLeast(0) }
        }

        /** Menurunkan jumlah koneksi dan mengembalikan lama tunggu (detik) sebelum retry. */
        fun onRateLimitHit(retryAfterHeaderSec: Long, attempt429: Int): Long {
            val now = System.currentTimeMillis()
            last429TimeMs.set(now)
            lastRampTimeMs.set(now)
            // The hit number decides how hard to cut; it is not the per-segment count the caller
            // passes in.
            val hitNum = rateLimitHits.incrementAndGet()
            val currentLimit = allowedConnections.get()
            val reduced = when {
                // First hit: a limit of 16 or less is halved but kept at least 4 (8 becomes 4),
                // and a higher limit drops to 16. Second: at most 8 and at least 4. Third to
                // fifth: at most 4 and at least 2. After that: 2.
                hitNum == 1 -> if (currentLimit <= 16) (currentLimit / 2).coerceAtLeast(4) else 16
                hitNum == 2 -> minOf(currentLimit, 8).coerceAtLeast(4)
                hitNum in 3..5 -> minOf(currentLimit, 4).coerceAtLeast(2)
                else -> 2
            }
            // The result never goes above maxSplitCount, so with a maximum of 2 the floor of 4
            // still gives 2.
            val scaledDown = reduced.coerceAtMost(maxSplitCount.coerceAtLeast(1))
            allowedConnections.set(scaledDown)
            // attempt429 is kept within 0..5, so the wait doubles from 1 s up to 32 s.
            val expBackoffSec = 1L shl attempt429.coerceIn(0, 5)
            val waitSec = if (retryAfterHeaderSec > 0L) {
                // A server Retry-After is kept within 1 to 60 s and replaces the exponential
                // value.
                retryAfterHeaderSec.coerceIn(1L, 60L)
            } else {
                expBackoffSec
            }
            // Logged at debug level only; nothing is shown to the user.
            Log.d("AriaEngine", "429 retry silent (${scaledDown}x koneksi, backoff ${waitSec}s)")
            activeRetryBanner = null
            return waitSec
        }

        /**
         * Always returns null.
         */
        fun buildTransientTaskStatePayload(): String? = null
    }

}

/** Bitfield 256 bit (64 digit hex) dari byte yang sudah terunduh di tiap chunk. */
internal fun buildBitfieldFromChunks(chunks: List<ChunkThreadEntry>, totalBytes: Long): String {
    // An unknown size or no chunks gives 64 zeros.
    if (totalBytes <= 0L || chunks.isEmpty()) {
        return "0".repeat(64)
    }
    val bits = BooleanArray(256)
    // Example: 1,024 bytes gives 4.0 bytes per bit. A file under 256 bytes is held at 1.0, so only
    // the first totalBytes bits can be set.
    val bytesPerBit = (totalBytes / 256.0).coerceAtLeast(1.0)
    for (c in chunks) {
        val startBit = (c.startByte / bytesPerBit).toInt().coerceIn(0, 255)
        // Uses the last byte written, currentByte − 1, and never goes below the chunk start.
        // Example: start 0 and currentByte 10 at 4 bytes per bit gives 9 / 4, which is bit 2.
        val currentBit = ((c.currentByte - 1L).coerceAtLeast(c.startByte) / bytesPerBit).toInt().coerceIn(0, 255)
        // A chunk with nothing written sets no bits, even though its start bit was computed.
        if (c.currentByte > c.startByte) {
            // A bit is set if any byte in its range was written, so partly filled bits show as
            // done.
            for (b in startBit..currentBit) {
                bits[b] = true
            }
        }
    }
    val sb = StringBuilder(64)
    // Each group of 4 bits becomes one hex digit with the first bit as the high bit: true, false,
    // true, true gives "b".
    for (nibble in 0 until 64) {
        var v = 0
        for (b in 0 until 4) {
            if (bits[nibble * 4 + b]) {
                v = v or (1 shl (3 - b))
            }
        }
        // Lowercase hex, one character per group of four, 64 characters in all.
        sb.append(v.toString(16))
    }
    return sb.toString()
}
