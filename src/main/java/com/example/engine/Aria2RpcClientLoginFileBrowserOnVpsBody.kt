/*
 * Logs in to a File Browser server using the profile's stored username and password, and returns
 * the response body as a token wrapped in a Result. Every IllegalStateException thrown inside, and
 * every network exception, is caught by runCatching and turned into Result.failure instead of
 * propagating.
 */
package com.example.engine

import com.example.data.RpcProfileEntity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** POST ke {url}/api/login dan kembalikan token JWT dari body respons. */
internal fun Aria2RpcClient.loginFileBrowserOnVpsBody(activeServer: RpcProfileEntity, resolvedFileBrowserUrl: String): Result<String> {
    return runCatching {
        val user = activeServer.fileBrowserUser.trim()
        val pass = activeServer.fileBrowserPass
        // A blank username fails before any network use; the password is not checked, so an empty
        // one is still sent.
        if (user.isBlank()) throw IllegalStateException("Username File Browser belum diisi pada pengaturan Server RPC")
        val baseUrl = if (resolvedFileBrowserUrl.isBlank()) activeServer.fileBrowserUrl else resolvedFileBrowserUrl
        val loginUrl = baseUrl.trimEnd('/') + "/api/login"

        val payloadData = JSONObject().apply {
            put("username", user)
            put("password", pass)
        }.toString()

        var conn: HttpURLConnection? = null
        try {
            conn = (URL(loginUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "*/*")
            }
            conn!!.outputStream.use { it.write(payloadData.toByteArray(Charsets.UTF_8)) }

            val code = conn!!.responseCode
            // Any non-2xx code throws; finally still disconnects and runCatching returns the
            // failure.
            if (code !in 200..299) {
                throw IllegalStateException("Login File Browser gagal (HTTP $code) untuk user '$user'")
            }
            // Body respons = JWT (teks).
            val jwt = conn!!.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.trim().orEmpty()
            // The body is trimmed first, so a whitespace-only response is also rejected.
            if (jwt.isBlank()) throw IllegalStateException("Token JWT kosong dari File Browser")
            jwt
        } finally {
            conn?.disconnect()
        }
    }
}
