/*
 * Stand-in for the VPS's file browser (/files/: login, page, raw files) and its /dl/ web server, which
 * the app reaches at http://<host>/ (port 80). Serves the files of one folder, with HTTP Range support.
 * Plain JDK: tests start it in-process; main() starts it by hand.
 */
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class VpsStandIn(private val folder: File, private val host: String, private val user: String, private val password: String) {
    private val server = HttpServer.create()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val executor = Executors.newCachedThreadPool()

    fun start() {
        server.bind(InetSocketAddress(host, 80), 0)
        server.executor = executor
        server.createContext("/files/") { ex -> page(ex) }
        server.createContext("/files/api/login") { ex -> login(ex) }
        server.createContext("/files/api/raw/") { ex ->
            val token = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("auth=") }?.substringAfter('=')
            if (token in tokens) serveFile(ex, "/files/api/raw/") else reply(ex, 403, "Forbidden")
        }
        server.createContext("/dl/") { ex -> serveFile(ex, "/dl/") }
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun page(ex: HttpExchange) {
        val links = folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
            .joinToString("") { "<li><a href=\"/dl/${it.name}\">${it.name}</a></li>" }
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        reply(ex, 200, "<!DOCTYPE html><html><head><title>File Browser</title></head><body><div id=\"app\"><h1>File Browser</h1><ul>$links</ul></div></body></html>")
    }

    /** POST {"username","password"}: answers a new JWT-shaped token for the right user, 403 otherwise. */
    private fun login(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        fun field(name: String) = Regex("\"$name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(body)?.groupValues?.get(1)
        if (ex.requestMethod != "POST" || field("username") != user || field("password") != password) return reply(ex, 403, "Forbidden")
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // The signature is 32 random bytes rather than an HMAC-SHA256 over header and payload as
        // the HS256 header says, so nothing can verify it; a token counts only if it is in tokens.
        val signature = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val token = listOf("{\"alg\":\"HS256\",\"typ\":\"JWT\"}", "{\"user\":{\"username\":\"$user\"},\"iat\":${System.currentTimeMillis() / 1000}}")
            .joinToString(".") { b64.encodeToString(it.toByteArray()) } + "." + b64.encodeToString(signature)
        tokens += token
        ex.responseHeaders.add("Content-Type", "text/plain")
        reply(ex, 200, token)
    }

    /** GET/HEAD of one file of the folder; "Range: bytes=a-b", "a-" or "-n" gives 206 with that part. */
    private fun serveFile(ex: HttpExchange, prefix: String) {
        val name = ex.requestURI.path.removePrefix(prefix)
        val file = File(folder, name)
        if (name.isEmpty() || name.contains('/') || !file.isFile) return reply(ex, 404, "Not Found")
        val total = file.length()
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty().trim())
        var start = 0L
        var end = total - 1
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) start = (total - (b.toLongOrNull() ?: 0L)).coerceAtLeast(0L)
            else { start = a.toLong(); if (b.isNotEmpty()) end = minOf(b.toLong(), total - 1) }
            if (start > end) {
                ex.responseHeaders.add("Content-Range", "bytes */$total")
                return reply(ex, 416, "")
            }
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$total")
        }
        val length = end - start + 1
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        val code = if (range != null) 206 else 200
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", length.toString())
            ex.sendResponseHeaders(code, -1)
            return ex.close()
        }
        ex.sendResponseHeaders(code, if (length > 0) length else -1)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = length
            ex.responseBody.use { out ->
                while (left > 0) {
                    val n = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    left -= n
                }
            }
        }
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = if (ex.requestMethod == "HEAD") ByteArray(0) else text.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Usage: <folder> <host> <user> <password>, e.g. `downloads 127.0.0.2 admin secret`. */
fun main(args: Array<String>) {
    VpsStandIn(File(args[0]), args[1], args[2], args[3]).start()
    println("VPS stand-in on http://${args[1]}/files/ and http://${args[1]}/dl/ serving ${args[0]}")
}
