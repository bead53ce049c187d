package com.example.testing

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.random.Random

/** A loopback address other than 127.0.0.1 (the app's embedded engine), new per run: port 80 on it is free. */
fun randomLoopbackHost(): String = "127.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}"

/** A real aria2c (Debian package aria2) with JSON-RPC on a free port, downloading into [dir]. */
class Aria2Process(private val dir: File) {
    val port = ServerSocket(0).use { it.localPort }
    val secret = UUID.randomUUID().toString()
    private var process: Process? = null

    fun start() {
        process = ProcessBuilder(
            "aria2c", "--no-conf", "--quiet", "--enable-rpc", "--rpc-listen-all=true", "--rpc-listen-port=$port",
            "--rpc-secret=$secret", "--dir=${dir.absolutePath}", "--enable-dht=false", "--check-certificate=false"
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Ready once the RPC port takes connections.
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(50)
        }
        error("aria2c did not open port $port")
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}
