/*
 * Performs one aria2 JSON-RPC call for a server profile and returns an RpcLogEntry holding the
 * start time, method, endpoint, pretty-printed request and response, elapsed milliseconds and a
 * success flag. The request object from buildJsonRpcRequest is shared by both paths. Profiles that
 * are not remote VPS are answered by buildEmbeddedRpcResponse from the local task snapshot, with
 * no network use. Remote profiles are POSTed to the URL from resolveRpcUrl, and exceptions inside
 * that HTTP exchange become a failed entry carrying a JSON-RPC error object.
 */
package com.example.engine

import com.example.data.DownloadTaskEntity
import com.example.data.RpcLogEntry
import com.example.data.RpcProfileEntity
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal fun Aria2RpcClient.executeRpcMethodBody(
    profile: RpcProfileEntity,
    method: String,
    extraParams: List<Any>,
    localTasksSnapshot: List<DownloadTaskEntity>
): RpcLogEntry {
    val startMs = System.currentTimeMillis()
    // The time is captured before any work, so the log shows when the call started; Locale.US
    // keeps the digits ASCII.
    val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(startMs))

    // Compose request object to be rendered
    val requestObj = buildJsonRpcRequest(method, profile.secret, extraParams)
    // The indented form is only for the log; the bytes actually sent are built later from the
    // compact toString().
    val prettyReq = requestObj.toString(2)

    // Path non-VPS: tidak ada koneksi nyata — engine embedded lokal yang menjawab langsung.
    if (!profile.isRemoteVps) {
        val localResp = buildEmbeddedRpcResponse(
            requestObj.optString("id", "ariang_1"), method, profile, localTasksSnapshot
        )
        // Elapsed time is floored at 2 ms, so an instant local reply never logs as 0.
        val elapsed = (System.currentTimeMillis() - startMs).coerceAtLeast(2L)
        return RpcLogEntry(0L, timeFmt, method, profile.endpointUrl, prettyReq, localResp.toString(2), elapsed, true)
    }

    // HTTP POST request to the remote RPC endpoint
    val rpcUrl = resolveRpcUrl(profile)

    // Declared outside try so that finally can disconnect even when a later step throws.
    var conn: HttpURLConnection? = null
    return try {
        val url = URL(rpcUrl)
        conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000 // 8 seconds timeout
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", profile.userAgent.ifBlank { "AriaNg-Studio/2.4" })
        }

        val payloadData = requestObj.toString().toByteArray(Charsets.UTF_8)
        conn.outputStream.use { it.write(payloadData) }

        val responseCode = conn.responseCode
        // Non-2xx responses are read from errorStream, which can be null; the body then becomes
        // "".
        val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
        val responseBodyStr = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

        val elapsedMs = (System.currentTimeMillis() - startMs).coerceAtLeast(1L)

        // A body that is not a JSON object is kept as raw text, and a blank one is replaced, e.g.
        // code 502 gives {"error": "HTTP 502"}.
        val parsedResponse = runCatching {
            JSONObject(responseBodyStr).toString(2)
        }.getOrNull() ?: responseBodyStr.ifBlank {
            "{\"error\": \"HTTP $responseCode\"}"
        }

        // A 2xx reply still counts as failed when the raw body contains a quoted "error" key, as a
        // JSON-RPC error object does.
        val isSuccess = responseCode in 200..299 && !responseBodyStr.contains("\"error\"")

        RpcLogEntry(0L, timeFmt, method, rpcUrl, prettyReq, parsedResponse, elapsedMs, isSuccess)
    } catch (e: Exception) {
        // Connection failure: report it as a JSON-RPC error response
        val elapsed = (System.currentTimeMillis() - startMs).coerceAtLeast(1L)
        // -32000 lies in JSON-RPC 2.0's implementation-defined server-error range, so the entry
        // reads like a normal RPC error.
        val failedRpcError = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", requestObj.optString("id"))
            put("error", JSONObject().apply {
                put("code", -32000)
                put("message", "Gagal menghubungi RPC ${profile.host}:${profile.port} (${e.message ?: e.javaClass.simpleName})")
            })
        }
        RpcLogEntry(0L, timeFmt, method, rpcUrl, prettyReq, failedRpcError.toString(2), elapsed, false)
    } finally {
        conn?.disconnect()
    }

}
