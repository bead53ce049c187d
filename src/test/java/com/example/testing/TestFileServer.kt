package com.example.testing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Loopback HTTP server for the engine's tests: [body] on every path, 206 parts when [ranges] (and
 * "Accept-Ranges: bytes" when [advertisesRanges]), the first [tooManyRequests] part requests (other
 * than the one-byte probe) answered 429 with Retry-After: 1, and [pauseMsPer16k] of sleep per 16 KiB
 * sent. [answer] adds a fixed text route with its status.
 */
class TestFileServer(
    private val body: ByteArray,
    private val ranges: Boolean = true,
    tooManyRequests: Int = 0,
    private val pauseMsPer16k: Long = 0,
    private val advertisesRanges: Boolean = ranges
) : AutoCloseable {
    val servedBytes = AtomicLong()
    // Range header ("" for none) and arrival time in ms of every request, and of those answered 429.
    val requests: MutableList<Pair<String, Long>> = CopyOnWriteArrayList()
    val rateLimited: MutableList<Pair<String, Long>> = CopyOnWriteArrayList()
    private val rateLimitsLeft = AtomicInteger(tooManyRequests)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { handle(it) }
        start()
    }
    val endpoint = "127.0.0.1:${server.address.port}"
    val url = "http://$endpoint"

    fun answer(path: String, status: Int = 200, reply: (HttpExchange) -> String) = server.createContext(path) { ex ->
        val bytes = reply(ex).toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun handle(ex: HttpExchange) {
        val range = ex.requestHeaders.getFirst("Range")
        val request = range.orEmpty() to System.currentTimeMillis()
        requests += request
        if (range != null && range != "bytes=0-0" && rateLimitsLeft.getAndDecrement() > 0) {
            rateLimited += request
            ex.responseHeaders.add("Retry-After", "1")
            ex.sendResponseHeaders(429, -1)
            return ex.close()
        }
        val part = if (ranges) Regex("bytes=(\\d+)-(\\d*)").matchEntire(range.orEmpty()) else null
        val start = part?.groupValues?.get(1)?.toInt() ?: 0
        val end = part?.groupValues?.get(2)?.toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
        if (advertisesRanges) ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (part != null) ex.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
        ex.sendResponseHeaders(if (part != null) 206 else 200, (end - start + 1).toLong())
        ex.responseBody.use { out ->
            var pos = start
            while (pos <= end) {
                val n = minOf(16384, end + 1 - pos)
                out.write(body, pos, n)
                servedBytes.addAndGet(n.toLong())
                pos += n
                if (pauseMsPer16k > 0) Thread.sleep(pauseMsPer16k)
            }
        }
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }
}
