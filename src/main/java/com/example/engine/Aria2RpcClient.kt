/*
 * Talks JSON-RPC 2.0 to an aria2 controller named by an RpcProfileEntity and also fakes aria2
 * replies from local task rows. Public suspend functions switch to Dispatchers.IO and hand off to
 * private blocking bodies. Those bodies build or read JSONObject payloads and turn aria2 errors
 * into failed Results or fallback calls. buildJsonRpcRequest and toJsonValue shape every outgoing
 * request, and buildEmbeddedRpcResponse answers the same method names from a task snapshot. The
 * remaining helpers only build strings from profile fields: an aria2c command line and
 * trigger-script URLs.
 */
package com.example.engine

import com.example.data.DownloadTaskEntity
import com.example.data.RpcLogEntry
import com.example.data.RpcProfileEntity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * RPC client supporting a local embedded mode and an external VPS aria2 controller.
 */
class Aria2RpcClient {

    /**
     * Recursively converts Kotlin values into org.json types so nested lists and maps become real
     * JSON. Map entries with a null key or null value are dropped rather than written as null. For
     * example, listOf(listOf(uri), mapOf("pause" to "false")) becomes [[uri],{"pause":"false"}].
     */
    private fun toJsonValue(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is JSONObject, is JSONArray -> value
        is Collection<*> -> JSONArray().apply {
            value.forEach { item -> put(toJsonValue(item)) }
        }
        is Array<*> -> JSONArray().apply {
            value.forEach { item -> put(toJsonValue(item)) }
        }
        is Map<*, *> -> JSONObject().apply {
            value.forEach { (key, item) ->
                if (key != null && item != null) {
                    put(key.toString(), toJsonValue(item))
                }
            }
        }
        else -> value
    }

    /**
     * Build standard JSON-RPC 2.0 request payload.
     * Prepends token prefix to secret token if configured.
     */
    fun buildJsonRpcRequest(
        method: String,
        secretToken: String,
        extraParams: List<Any> = emptyList()
    ): JSONObject {
        val paramsArray = JSONArray()
        
        // Include secret token as first parameter if configured (except for system.listMethods)
        if (secretToken.isNotBlank() && method != "system.listMethods") {
            // aria2 expects the secret as a leading "token:" string. For example, secret "abc"
            // with aria2.tellStatus and extraParams listOf("g1") gives params ["token:abc","g1"].
            // Adding it after the extra parameters would shift every positional argument.
            paramsArray.put("token:$secretToken")
        }

        // Add extra parameters
        extraParams.forEach { param ->
            paramsArray.put(
                toJsonValue(param)
            )
        }

        // The id is the last six digits of the current epoch milliseconds, so a clock ending in
        // …123456 yields "ariang_123456". Two requests built in the same millisecond get the same
        // id.
        val requestId = "ariang_${System.currentTimeMillis().toString().takeLast(6)}"
        
        return JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", requestId)
            put("method", method)
            put("params", paramsArray)
        }
    }

    /**
     * Returns the RPC endpoint URL configured for the profile.
     */
    fun resolveRpcUrl(activeServer: RpcProfileEntity): String {
        // Returns the stored URL unchanged, with no scheme, port or path added.
        return activeServer.url
    }

    suspend fun detectFileBrowserOnVps(activeServer: RpcProfileEntity): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        detectFileBrowserOnVpsRequest(activeServer)
    }

    suspend fun loginFileBrowserOnVps(
        activeServer: RpcProfileEntity,
        resolvedFileBrowserUrl: String = activeServer.fileBrowserUrl
    ): Result<String> = withContext(Dispatchers.IO) {
        // The target defaults to the profile's own fileBrowserUrl; callers pass another URL when
        // they have resolved a different one.
        loginFileBrowserOnVpsBody(activeServer, resolvedFileBrowserUrl)
    }

    suspend fun addUriOnVps(
        activeServer: RpcProfileEntity,
        uri: String,
        customFileName: String = "",
        splitCount: Int = 16,
        maxSpeedKb: Int = 0,
        startImmediately: Boolean = true,
        referer: String = "",
        cookies: String = ""
    ): Result<String> = withContext(Dispatchers.IO) {
        // The private body takes its parameters in a different order from this wrapper, so these
        // positional arguments must follow that order. Swapping two String arguments would still
        // compile.
        addUriOnVpsRequest(
            splitCount,
            activeServer,
            referer,
            cookies,
            customFileName,
            maxSpeedKb,
            startImmediately,
            uri
        )
    }

    /** GET on the profile's file browser page (http(s)://host/files/); found when it answers 2xx. */
    private fun detectFileBrowserOnVpsRequest(activeServer: RpcProfileEntity): Pair<Boolean, String> {
        val fileBrowserUrl = activeServer.fileBrowserUrl
        // Non-remote profiles have no file browser URL and are not probed.
        if (fileBrowserUrl.isBlank()) return false to ""
        // Any failure, such as a malformed URL, timeout or refused connection, collapses to false
        // through getOrDefault. The 5-second timeouts bound how long the probe can block the IO
        // thread.
        val found = runCatching {
            val conn = (URL(fileBrowserUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
            }
            try {
                conn.responseCode in 200..299
            } finally {
                // Runs whether or not responseCode throws, so the connection is released on both
                // paths.
                conn.disconnect()
            }
        }.getOrDefault(false)
        // The probed URL is returned even when not found, so callers can show which address was
        // tried.
        return found to fileBrowserUrl
    }

    /** aria2.addUri with the task's options; the result is the new GID. */
    private fun addUriOnVpsRequest(
        splitCount: Int,
        activeServer: RpcProfileEntity,
        referer: String,
        cookies: String,
        customFileName: String,
        maxSpeedKb: Int,
        startImmediately: Boolean,
        uri: String
    ): Result<String> = runCatching {
        // aria2 option values are sent as strings, so booleans and numbers are converted here.
        // pause is the inverse of startImmediately, so the task is queued paused when the caller
        // does not want it started.
        val options = mutableMapOf<String, Any>(
            "split" to splitCount.toString(),
            // aria2 accepts 1..16 connections per server.
            "max-connection-per-server" to splitCount.coerceIn(1, 16).toString(),
            "pause" to (!startImmediately).toString()
        )
        if (customFileName.isNotBlank()) options["out"] = customFileName.trim()
        if (maxSpeedKb > 0) options["max-download-limit"] = "${maxSpeedKb}K"
        if (referer.isNotBlank()) options["referer"] = referer
        // aria2's header option takes a list of raw header lines, so the cookie string is wrapped
        // as a single "Cookie:" line inside a list.
        if (cookies.isNotBlank()) options["header"] = listOf("Cookie: $cookies")
        // Calls the non-suspending body directly because this function already runs inside the IO
        // dispatcher. The params list holds the URI list first and the options map second.
        val response = executeRpcMethodBody(activeServer, "aria2.addUri", listOf(listOf(uri), options), emptyList())
        val root = JSONObject(response.responseJson)
        // A JSON-RPC error object becomes an exception, which runCatching turns into a failed
        // Result. A blank server message is replaced by a fixed fallback text.
        if (root.has("error") && !root.isNull("error")) {
            throw IllegalStateException(root.optJSONObject("error")?.optString("message").orEmpty().ifBlank { "Gagal addUri ke VPS" })
        }
        // getString throws when result is missing, which also ends up as a failed Result.
        root.getString("result")
    }

    suspend fun tellStatusOnVps(activeServer: RpcProfileEntity, gid: String): Result<VpsTaskStatusSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            val response = executeRpcMethod(activeServer, "aria2.tellStatus", listOf(gid))
            val root = JSONObject(response.responseJson)
            if (root.has("error") && !root.isNull("error")) {
                val err = root.optJSONObject("error")
                throw IllegalStateException(err?.optString("message").orEmpty().ifBlank { "Gagal tellStatus untuk GID $gid" })
            }
            // A reply with neither an error nor a result object is treated as a failure rather
            // than an empty snapshot.
            val result = root.optJSONObject("result") ?: throw IllegalStateException("Respons tellStatus kosong dari VPS")
            val files = result.optJSONArray("files")
            val firstFile = files?.optJSONObject(0)
            // Only the first file entry is used. With no files array or no path, filePath and
            // fileName are both empty.
            val firstFilePath = firstFile?.optString("path", "")?.trim().orEmpty()
            // A missing or blank dir falls back to "/downloads".
            val dir = result.optString("dir", "/downloads").trim().ifBlank { "/downloads" }
            // aria2 reports numbers as strings, so each is parsed and falls back to 0, or 1 for
            // connections, when absent or non-numeric. A path of "/downloads/a.iso" gives fileName
            // "a.iso". Status is lowercased with Locale.US so the comparison does not depend on
            // the device locale.
            VpsTaskStatusSnapshot(
                gid = result.optString("gid", gid),
                rawStatus = result.optString("status", "active").lowercase(Locale.US),
                totalLength = result.optString("totalLength", "0").toLongOrNull() ?: 0L,
                completedLength = result.optString("completedLength", "0").toLongOrNull() ?: 0L,
                downloadSpeed = result.optString("downloadSpeed", "0").toLongOrNull() ?: 0L,
                connections = result.optString("connections", "1").toIntOrNull() ?: 1,
                bitfield = result.optString("bitfield", ""),
                dir = dir,
                filePath = firstFilePath,
                fileName = firstFilePath.substringAfterLast("/").trim(),
                errorCode = result.optString("errorCode", "0"),
                errorMessage = result.optString("errorMessage", "")
            )
        }
    }

    suspend fun pauseOnVps(activeServer: RpcProfileEntity, gid: String): RpcLogEntry {
        // A graceful pause is tried first; forcePause is sent only when the first entry's
        // isSuccess is false, and its entry is returned instead.
        val first = executeRpcMethod(activeServer, "aria2.pause", listOf(gid))
        if (first.isSuccess) return first
        return executeRpcMethod(activeServer, "aria2.forcePause", listOf(gid))
    }

    suspend fun unpauseOnVps(activeServer: RpcProfileEntity, gid: String): RpcLogEntry {
        return executeRpcMethod(activeServer, "aria2.unpause", listOf(gid))
    }

    suspend fun removeOnVps(activeServer: RpcProfileEntity, gid: String): RpcLogEntry {
        // Same two-step order as pausing: forceRemove only runs after a plain remove is not
        // successful.
        val first = executeRpcMethod(activeServer, "aria2.remove", listOf(gid))
        if (first.isSuccess) return first
        return executeRpcMethod(activeServer, "aria2.forceRemove", listOf(gid))
    }

    suspend fun removeDownloadResultOnVps(activeServer: RpcProfileEntity, gid: String): RpcLogEntry {
        return executeRpcMethod(activeServer, "aria2.removeDownloadResult", listOf(gid))
    }

    /**
     * Performs the RPC call on the IO dispatcher, either against the embedded
     * engine or an external VPS.
     */
    suspend fun executeRpcMethod(
        profile: RpcProfileEntity,
        method: String,
        extraParams: List<Any> = emptyList(),
        localTasksSnapshot: List<DownloadTaskEntity> = emptyList()
    ): RpcLogEntry = withContext(Dispatchers.IO) {
        // The suspend wrapper for callers on any dispatcher. The embedded-response builder only
        // reads localTasksSnapshot, which is empty by default.
        executeRpcMethodBody(profile, method, extraParams, localTasksSnapshot)
    }

    /**
     * Builds an embedded JSON-RPC response from the local task state.
     */
    internal fun buildEmbeddedRpcResponse(
        requestId: String,
        method: String,
        profile: RpcProfileEntity,
        tasks: List<DownloadTaskEntity>
    ): JSONObject {
        // Task statuses are grouped the way aria2 lists them. ACTIVE goes to tellActive, WAITING
        // and PAUSED go to tellWaiting, and COMPLETE and ERROR go to tellStopped. A task with any
        // other status string appears in none of the lists.
        val resultObj: Any = when (method) {
            "aria2.tellActive" -> {
                val array = JSONArray()
                tasks.filter { it.status == "ACTIVE" }.forEach { task ->
                    array.put(taskToAriaRpcJson(task))
                }
                array
            }
            "aria2.tellWaiting" -> {
                val array = JSONArray()
                tasks.filter { it.status == "WAITING" || it.status == "PAUSED" }.forEach { task ->
                    array.put(taskToAriaRpcJson(task))
                }
                array
            }
            "aria2.tellStopped" -> {
                val array = JSONArray()
                tasks.filter { it.status == "COMPLETE" || it.status == "ERROR" }.forEach { task ->
                    array.put(taskToAriaRpcJson(task))
                }
                array
            }
            "aria2.getGlobalStat" -> {
                // For example, three tasks ACTIVE, PAUSED and ERROR give numActive 1, numWaiting 1
                // and numStopped 1. numStoppedTotal repeats numStopped because only the given
                // snapshot is counted.
                val active = tasks.count { it.status == "ACTIVE" }
                val waiting = tasks.count { it.status == "WAITING" || it.status == "PAUSED" }
                val stopped = tasks.count { it.status == "COMPLETE" || it.status == "ERROR" }
                val totalDownloadSpeed = tasks.sumOf { it.downloadSpeed }
                JSONObject().apply {
                    put("downloadSpeed", totalDownloadSpeed.toString())
                    put("uploadSpeed", "0")
                    put("numActive", active.toString())
                    put("numWaiting", waiting.toString())
                    put("numStopped", stopped.toString())
                    put("numStoppedTotal", stopped.toString())
                }
            }
            "aria2.getVersion" -> {
                JSONObject().apply {
                    put("version", "1.37.0-android-embedded")
                    put("enabledFeatures", JSONArray(listOf("Async DNS", "GZip", "HTTPS", "HTTP/2 Multi-Split", "Message Digest (SHA-256)", "JSON-RPC 2.0", "SFTP")))
                }
            }
            "aria2.getGlobalOption" -> {
                JSONObject().apply {
                    put("max-concurrent-downloads", profile.maxConcurrentDownloads.toString())
                    put("max-connection-per-server", profile.maxConnectionsPerServer.toString())
                    put("split", profile.splitCount.toString())
                    put("max-overall-download-limit", "${profile.globalDownloadLimitKb}K")
                    put("user-agent", profile.userAgent)
                }
            }
            "system.listMethods" -> {
                JSONArray(listOf("aria2.addUri", "aria2.remove", "aria2.forceRemove", "aria2.pause", "aria2.pauseAll", "aria2.unpause", "aria2.unpauseAll", "aria2.tellStatus", "aria2.getUris", "aria2.getFiles", "aria2.getServers", "aria2.tellActive", "aria2.tellWaiting", "aria2.tellStopped", "aria2.changePosition", "aria2.getOption", "aria2.changeOption", "aria2.getGlobalOption", "aria2.changeGlobalOption", "aria2.getGlobalStat", "aria2.purgeDownloadResult", "aria2.getVersion", "system.multicall", "system.listMethods"))
            }
            else -> "OK" // For control params (pause, addUri, etc.)
        }

        return JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", requestId)
            put("result", resultObj)
        }
    }

    private fun taskToAriaRpcJson(t: DownloadTaskEntity): JSONObject {
        return JSONObject().apply {
            put("gid", t.gid)
            // Lowercasing maps stored statuses such as "ACTIVE" onto aria2's "active" spelling.
            put("status", t.status.lowercase())
            put("totalLength", t.totalBytes.toString())
            put("completedLength", t.completedBytes.toString())
            put("downloadSpeed", t.downloadSpeed.toString())
            put("connections", t.connections.toString())
            put("bitfield", t.bitfieldHex)
            // Uses the parent folder of the save path, so "/sdcard/x/file.bin" gives "/sdcard/x".
            // A path with no slash falls back to the fixed Download directory.
            put("dir", t.savePath.substringBeforeLast("/", "/storage/emulated/0/Download"))
        }
    }

    /**
     * Generates an aria2c command line matching the profile's settings.
     */
    fun generateAria2CliCommand(profile: RpcProfileEntity): String {
        // Each flag is appended with a trailing space so the next one can follow directly. The
        // final flag has none, so the string ends without whitespace.
        val sb = StringBuilder("aria2c")
        sb.append(" --enable-rpc=true ")
        sb.append("--rpc-listen-all=true ")
        sb.append("--rpc-allow-origin-all=true ")
        sb.append("--rpc-listen-port=${profile.port} ")
        if (profile.secretToken.isNotBlank()) {
            // The secret is wrapped in double quotes but not escaped, so a quote inside it would
            // split the shell argument.
            sb.append("--rpc-secret=\"${profile.secretToken}\" ")
        }
        sb.append("-j ${profile.maxConcurrentDownloads} ")
        // For example, a profile with port 6800, no secret, 5 concurrent downloads, 20 connections
        // and split 8 yields "-j 5 -x 16 -s 8". Values below 1 are passed through unchanged.
        sb.append("-x ${profile.maxConnectionsPerServer.coerceAtMost(16)} ") // aria2c takes 1..16
        sb.append("-s ${profile.splitCount} ")
        sb.append("--retry-wait=5 --max-tries=100 ")
        // Exactly one of these two flags is emitted: the speed limit when it is positive,
        // otherwise --continue=true.
        if (profile.globalDownloadLimitKb > 0) {
            sb.append("--max-overall-download-limit=${profile.globalDownloadLimitKb}K")
        } else {
            sb.append("--continue=true")
        }
        return sb.toString()
    }

    // Trigger scripts on the given server: its /dl/ folder for the remote triggers, its file
    // browser's raw API for the local fetch links.
    fun getTrigRemoteUrl(activeServer: RpcProfileEntity): String = activeServer.buildDirectDlUrl("trig.sh")

    /**
     * Both remote script URLs come from the profile's buildDirectDlUrl, differing only in the
     * script file name.
     */
    fun getWget1mRemoteUrl(activeServer: RpcProfileEntity): String = activeServer.buildDirectDlUrl("wget1m.sh")

    /**
     * Plain concatenation adds no slash, so fileBrowserUrl must already end in "/" for the api/raw
     * path to join correctly.
     */
    fun getTrigScriptFetchUrl(activeServer: RpcProfileEntity): String = "${activeServer.fileBrowserUrl}api/raw/trig.sh"

    fun getWget1mScriptUrl(activeServer: RpcProfileEntity): String = "${activeServer.fileBrowserUrl}api/raw/wget1m.sh"
}
