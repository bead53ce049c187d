package com.example.ui.viewmodel

import com.example.data.AriaRepository
import com.example.data.FormatUtils
import com.example.data.RpcProfileEntity
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import com.example.engine.SmartNetworkConnector
import com.example.service.AriaDownloadService
import java.net.URLDecoder
import kotlinx.coroutines.delay

/**
 * Adds a download on the local engine or on a remote server over RPC. On the remote path the task
 * is stored only after the RPC call succeeds.
 */
suspend fun AriaStudioViewModel.addDownloadTask(
    targetServerProfile: RpcProfileEntity?,
    startImmediately: Boolean,
    splitConnections: Int,
    uri: String,
    forceLocalEngine: Boolean,
    customTitle: String,
    maxSpeedKb: Int,
    referer: String,
    cookies: String,
    customUserAgent: String,
    queueName: String,
    knownContentLength: Long,
) {
    val activeServer = targetServerProfile ?: repository.getActiveServer()
    val serverUrl = activeServer?.url ?: "http://127.0.0.1:6800/jsonrpc"
    val serverHost = activeServer?.host ?: "127.0.0.1"
    val serverPort = activeServer?.port ?: 6800
    val serverProtocol = activeServer?.protocol ?: "local_engine"
    // The new task goes after the highest existing queue position. With no tasks it gets 1.
    val highestQ = (allTasks.value.maxOfOrNull { it.queuePosition } ?: 0) + 1
    val initialStatus = if (startImmediately) TaskStatus.ACTIVE else TaskStatus.WAITING
    // Connections are clamped to 1..32, e.g. 0 becomes 1 and 64 becomes 32.
    val splits = splitConnections.coerceIn(1, 32)
    // Takes the last path segment without query or fragment, percent-decoded:
    // "/a/My%20File.zip?x=1" gives "My File.zip". A malformed escape keeps the raw segment.
    val urlFileName = uri.substringBefore("?").substringBefore("#").substringAfterLast("/").let { raw ->
        try { URLDecoder.decode(raw, "UTF-8") } catch (e: Throwable) { raw }
    }

    // Remote only when not forced local and isRemoteVps holds. A missing server always means
    // local.
    val shouldUseRemote = !forceLocalEngine && activeServer != null && activeServer.isRemoteVps()

    if (!shouldUseRemote || activeServer == null) {
        val generatedGid = FormatUtils.generateAriaGid()
        val uaToApply = SmartNetworkConnector.resolveEffectiveUserAgent(
            customUserAgent.ifBlank { activeServer?.userAgent ?: "" },
        )
        // The URL name is used only if it contains a dot. Otherwise a GID-based name is used.
        val titleValue = customTitle.trim().ifBlank { urlFileName.takeIf { it.isNotBlank() && it.contains(".") } ?: "" }
        val fileNameFinal = if (titleValue.isBlank()) "download_$generatedGid.bin" else titleValue

        // Negative lengths are stored as 0.
        val resolvedTotal = knownContentLength.coerceAtLeast(0L)

        val localEntity = AriaRepository.createDownloadTask(
            gid = generatedGid,
            fileName = fileNameFinal,
            downloadUrl = uri,
            initialStatus = initialStatus,
            queueName = queueName,
            queuePosition = highestQ,
            totalSizeBytes = resolvedTotal,
            completedBytes = 0L,
            downloadSpeedBps = 0L,
            splitConnections = splits,
            speedLimitKb = maxSpeedKb,
            saveDirectory = downloadEngine.getPublicDownloadDir().absolutePath,
            protocol = TaskProtocol.HTTP_MULTI,
            cookies = cookies,
            referer = referer,
            userAgent = uaToApply,
        )
        // The row is written whether the task starts now or waits in the queue.
        repository.upsertTask(localEntity)

        if (startImmediately) {
            AriaDownloadService.startOrSync(appContext)
            downloadEngine.launchDownload(localEntity, uaToApply)
        }
        showMessage("Unduhan ${splits}x Split dimulai di HP: $fileNameFinal")
    } else {
        val rpcResult = rpcClient.addUriOnVps(
            targetServer = activeServer,
            downloadUrl = uri,
            title = customTitle.trim(),
            splitConnections = splits.coerceAtMost(32),
            maxSpeedKb = maxSpeedKb,
            startImmediately = startImmediately,
            referer = referer,
            cookies = cookies,
        )

        // On failure nothing is stored and only the error message is shown.
        if (rpcResult.isSuccess) {
            val assignedGid = rpcResult.getOrThrow()
            val titleValue = customTitle.trim().ifBlank { urlFileName.takeIf { it.isNotBlank() && it.contains(".") } ?: "" }
            val finalName = if (titleValue.isBlank()) "vps_download_$assignedGid" else titleValue

            val remoteEntity = AriaRepository.createDownloadTask(
                gid = assignedGid,
                fileName = finalName,
                downloadUrl = uri,
                initialStatus = initialStatus,
                queueName = queueName,
                queuePosition = highestQ,
                totalSizeBytes = knownContentLength.coerceAtLeast(0L),
                completedBytes = 0L,
                downloadSpeedBps = 0L,
                splitConnections = splits.coerceIn(1, 32),
                speedLimitKb = maxSpeedKb,
                saveDirectory = "/downloads",
                protocol = TaskProtocol.ARIA2_RPC,
                cookies = cookies,
                referer = referer,
                userAgent = customUserAgent,
            )
            repository.upsertTask(remoteEntity)
            if (startImmediately) AriaDownloadService.startOrSync(appContext)
            showMessage("Unduhan dikirim ke VPS ($serverHost:$serverPort [$serverProtocol]) · GID: $assignedGid")
            delay(400)
            pollSingleVpsTaskStatus(activeServer, remoteEntity)
        } else {
            showMessage("Gagal mengirim ke VPS ($serverUrl): ${rpcResult.exceptionOrNull()?.message}")
        }
    }
}
