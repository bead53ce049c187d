package com.example.engine

import com.example.data.RpcProfileEntity
import com.example.stubs.VpsStandIn
import com.example.testing.Aria2Process
import com.example.testing.randomLoopbackHost
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Aria2RpcClientTest {
    @get:Rule val temp = TemporaryFolder()
    private val client = Aria2RpcClient()
    private val host = randomLoopbackHost()
    private lateinit var folder: File
    private lateinit var aria2: Aria2Process
    private lateinit var vps: VpsStandIn
    private lateinit var profile: RpcProfileEntity

    @Before fun setUp() {
        folder = temp.newFolder()
        aria2 = Aria2Process(folder).apply { start() }
        vps = VpsStandIn(folder, host, "admin", "pw").apply { start() }
        profile = RpcProfileEntity(
            name = "VPS", protocol = "http", host = host, port = aria2.port, jsonRpcPath = "/jsonrpc", secretToken = aria2.secret,
            isActive = true, maxConcurrentDownloads = 5, maxConnectionsPerServer = 16, splitCount = 16, globalDownloadLimitKb = 0,
            userAgent = "", fileBrowserUser = "admin", fileBrowserPass = "pw"
        )
    }

    @After fun tearDown() {
        vps.stop()
        aria2.stop()
    }

    /**
     * Asks aria2c for the task's status every 50 ms, up to 200 times (about 10 s), and returns the
     * first snapshot in one of the wanted states; an RPC failure ends the test at once through
     * getOrThrow.
     */
    private fun awaitStatus(gid: String, vararg wanted: String): VpsTaskStatusSnapshot {
        repeat(200) {
            val snap = runBlocking { client.tellStatusOnVps(profile, gid) }.getOrThrow()
            if (snap.rawStatus in wanted) return snap
            Thread.sleep(50)
        }
        error("$gid never reached ${wanted.toList()}")
    }

    @Test
    fun pauseAndUnpauseOnVpsHoldAndReleaseTheRunningTask(): Unit = runBlocking {
        // 1 shl 20 is 1,048,576 bytes, about 1,024 s at the cap below.
        File(folder, "source.bin").writeBytes(Random.nextBytes(1 shl 20))
        // Throttled to 1 KB/s so the task is still running when paused.
        val gid = client.addUriOnVps(profile, "http://$host/dl/source.bin", customFileName = "copy.bin", maxSpeedKb = 1).getOrThrow()
        awaitStatus(gid, "active")
        assertTrue(client.pauseOnVps(profile, gid).isSuccess)
        awaitStatus(gid, "paused")
        assertTrue(client.unpauseOnVps(profile, gid).isSuccess)
        // After unpause, aria2c may queue the task first, so waiting also counts.
        awaitStatus(gid, "active", "waiting")
    }

    @Test
    fun aWrongSecretARefusedLoginAndAHostWithoutFileBrowserAreReported() = runBlocking {
        // aria2c's refusal reaches the caller as the failure's message.
        assertEquals("Unauthorized", client.addUriOnVps(profile.copy(secretToken = "wrong"), "http://$host/dl/x.bin").exceptionOrNull()?.message)
        assertTrue(client.loginFileBrowserOnVps(profile.copy(fileBrowserPass = "bad")).isFailure)
        // A new random loopback host runs nothing, so detection answers false.
        assertFalse(client.detectFileBrowserOnVps(profile.copy(host = randomLoopbackHost())).first)
    }
}
