package com.example

import android.content.ClipboardManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.data.AriaRepository
import com.example.data.RpcProfileEntity
import com.example.data.TaskProtocol
import com.example.data.TaskStatus
import com.example.engine.Aria2RpcClient
import com.example.stubs.VpsStandIn
import com.example.testing.AppLauncher
import com.example.testing.Aria2Process
import com.example.testing.awaitMain
import com.example.testing.linkRequest
import com.example.testing.randomLoopbackHost
import com.example.testing.webView
import java.io.File
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tab 3 (RPC profiles, engine limits, log console) and the VPS file-browser overlay, against aria2c and the VPS stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RpcTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val folder = TemporaryFolder()
    private val launcher = AppLauncher(compose)
    private val host = randomLoopbackHost()
    private lateinit var aria2: Aria2Process
    private lateinit var vps: VpsStandIn
    private val file = ByteArray(300_000) { (it % 251).toByte() }

    @Before
    fun start() {
        File(folder.root, "file.bin").writeBytes(file)
        // aria2c gets a fresh subfolder of its own, apart from the served root.
        aria2 = Aria2Process(folder.newFolder()).apply { start() }
        vps = VpsStandIn(folder.root, host, "admin", "pw").apply { start() }
    }

    @After
    fun tearDown() {
        launcher.close()
        vps.stop()
        aria2.stop()
    }

    /**
     * Polls on the main thread until at least one node matches; onAllNodes is used because a
     * single-node lookup fails on zero or several matches.
     */
    private fun until(matcher: SemanticsMatcher) = awaitMain { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun text(part: String) = hasText(part, substring = true)
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    private fun field(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    private fun save() = compose.onNodeWithText("Simpan Server Aria2").performScrollTo().performClick()
    /**
     * One snapshot of the profiles flow: its first emission, read blocking.
     */
    private fun profiles() = runBlocking { launcher.repository.rpcProfiles.first() }
    /**
     * single fails the test if no profile, or more than one, has this id.
     */
    private fun profile(id: Int) = profiles().single { it.id == id }
    private fun clipboard() = launcher.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    /**
     * Clicks the four copy buttons in this order and reads the clipboard after each, so the result
     * is remote trig, remote wget, fetch trig, fetch wget, the order the link assertions rely on.
     */
    private fun triggerLinks() = listOf("copy_trig_remote_btn", "copy_wget_remote_btn", "copy_trig_fetch_btn", "copy_wget_fetch_btn").map { click(it); clipboard() }

    @Test
    fun profileDialogAndEngineLimitsDriveTheRemoteAria2() {
        launcher.launch()
        compose.onNodeWithTag("nav_tab_rpc_engine").performClick()
        // The dialog's own check on a blank host: the profile becomes the local 127.0.0.1 one.
        click("add_rpc_profile_btn")
        field("Profile Name / Alias", "Kedua")
        save()
        // The new profile gets id 2, after the local profile 1, which stays to the end.
        until(hasTestTag("rpc_card_2"))
        assertEquals("127.0.0.1", profile(2).host)
        assertFalse(profile(2).isRemoteVps)
        assertTrue(profile(2).isActive)

        // A pasted URL fills host, port and path.
        click("btn_edit_profile_2")
        field("Alamat IP / Host", "http://$host:${aria2.port}/v2/jsonrpc")
        for ((label, value) in listOf("Alamat IP / Host" to host, "Port" to "${aria2.port}", "Path Endpoint" to "/v2/jsonrpc")) {
            // The editable field with this label must hold both the label and the parsed part: the
            // bare host, the port and /v2/jsonrpc.
            compose.onNode(hasText(label) and hasSetTextAction()).assertTextEquals(label, value)
        }
        // Cancelled, so the parsed URL is never saved; the loop below sets host and port again and
        // keeps the default path, hence /jsonrpc in the console lines.
        compose.onNodeWithText("Batal").performClick()

        // Edited into the running aria2c, first with a wrong secret: the dialog probes the host and finds the file browser.
        val getVersion = "aria2.getVersion @ http://$host:${aria2.port}/jsonrpc · "
        // Two saves, first with a secret aria2c rejects, then with its real one; each adds one
        // getVersion line.
        for ((secret, outcome) in listOf("salah" to "gagal: Unauthorized", aria2.secret to "sukses")) {
            click("btn_edit_profile_2")
            compose.onNodeWithText("Edit Server Aria2 RPC").assertExists()
            field("Alamat IP / Host", "$host:${aria2.port}")
            field("Secret Token (rpc-secret)", secret)
            compose.mainClock.advanceTimeBy(500) // the dialog's probe waits 450 ms on the compose clock
            until(text("File Browser Terdeteksi"))
            save()
            // The console has no input: the save runs runRpcConsoleCommand("aria2.getVersion"), one line each.
            until(text(getVersion + outcome))
        }
        // Console lines are found by their "› " marker, each node's text parts joined into one
        // string.
        val console = compose.onAllNodes(text("› ")).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(2, console.count { getVersion in it })
        // The secret typed in the dialog must not reach any console line.
        assertTrue(console.none { aria2.secret in it })
        until(hasTestTag("copy_trig_fetch_btn"))
        // The name is kept, and the URL is built from host, port and the default path.
        assertEquals("Kedua" to "http://$host:${aria2.port}/jsonrpc", profile(2).let { it.name to it.url })
        // The trigger links are the active server's: its /dl/ scripts and its file browser's raw API.
        File(folder.root, "trig.sh").writeText("echo trig\n")
        File(folder.root, "wget1m.sh").writeText("echo wget1m\n")
        val links = triggerLinks()
        assertEquals(listOf("http://$host/dl/trig.sh", "http://$host/dl/wget1m.sh", "http://$host/files/api/raw/trig.sh", "http://$host/files/api/raw/wget1m.sh"), links)
        // Only the two /dl/ links are fetched, and they return the scripts unchanged.
        assertEquals(listOf("echo trig\n", "echo wget1m\n"), links.take(2).map { URL(it).readText() })

        // The profile's 32 connections per server go to aria2c as its ceiling, 16.
        compose.onNodeWithTag("split_count_slider").performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        // 500K is read as 500 × 1024 = 512,000 bytes, the value aria2c reports back below.
        field("Batas Unduh Global (ex: 1M, 500K, 0)", "500K")
        click("btn_save_engine_options")
        until(text("aria2.changeGlobalOption @ http://$host:${aria2.port}/jsonrpc · sukses")) // aria2c took them; the console logs it
        // Read straight from aria2c with a fresh client, apart from the UI.
        val options = runBlocking { Aria2RpcClient().executeRpcMethod(profile(2), "aria2.getGlobalOption") }
        JSONObject(options.responseJson).getJSONObject("result").let {
            // Expected in key order: 5 concurrent downloads from the profile, 16 connections, the
            // slider's split of 4 and the 512,000-byte limit.
            assertEquals(listOf("5", "16", "4", "512000"), listOf("max-concurrent-downloads", "max-connection-per-server", "split", "max-overall-download-limit").map(it::getString))
        }

        compose.onNodeWithContentDescription("Salin Command").performScrollTo().performClick()
        val clip = clipboard()
        // The copied command must carry aria2c's port and the new -x and -s values; the clip
        // itself is the failure message.
        assertTrue(clip, clip.startsWith("aria2c --enable-rpc=true") && "--rpc-listen-port=${aria2.port} " in clip && "-x 16 -s 4 " in clip)

        // A second remote profile on another host, once active, gives its own links.
        val host2 = randomLoopbackHost()
        val vps2 = VpsStandIn(folder.newFolder(), host2, "admin", "pw").apply { start() }
        try {
            // id 0 makes the upsert add a new row, id 3, and it starts inactive, so only the radio
            // below makes it the active server.
            runBlocking { launcher.repository.upsertRpcProfile(profile(2).copy(id = 0, name = "Ketiga", host = host2, isActive = false)) }
            compose.onNodeWithTag("rpc_settings_list").performScrollToNode(hasTestTag("activate_radio_3"))
            click("activate_radio_3")
            // Waits for card 3 to show its trigger buttons after the switch.
            until(hasTestTag("rpc_card_3") and hasAnyDescendant(hasTestTag("copy_trig_fetch_btn")))
            val links2 = triggerLinks()
            assertTrue(links2.toString(), links2.all { it.startsWith("http://$host2/") })
        } finally { vps2.stop() }

        compose.onNodeWithTag("rpc_settings_list").performScrollToNode(hasTestTag("activate_radio_1"))
        click("activate_radio_1")
        // Waits for the stored switch to profile 1 before profile 2 is deleted.
        awaitMain { profile(1).isActive && !profile(2).isActive }
        click("btn_delete_profile_2")
        compose.waitUntilDoesNotExist(hasTestTag("rpc_card_2"), 10_000)
        // The ids left, in stored order.
        assertEquals(listOf(1, 3), profiles().map { it.id })
    }

    /**
     * Opens the overlay from the completed task's file-browser button, whose tag ends in the task
     * gid "done", and returns the overlay's WebView.
     */
    private fun openFileBrowser(): WebView {
        until(hasTestTag("btn_task_file_browser_done"))
        click("btn_task_file_browser_done")
        until(hasTestTag("vps_file_browser_screen"))
        return launcher.webView()
    }

    @Test
    fun fileBrowserOverlayLogsInAndItsDownloadLandsInTheTaskList() {
        runBlocking {
            launcher.repository.upsertRpcProfile(RpcProfileEntity(0, "VPS", "http", host, aria2.port, "/jsonrpc", aria2.secret, true, 5, 16, 16, 0, "UA", "admin", "pw"))
        }
        launcher.launch(AriaRepository.createDownloadTask("done", "file.bin", "http://$host/dl/file.bin", TaskStatus.COMPLETE, "Utama", 1, 0, 0, 0, 4, 0, "/downloads", TaskProtocol.ARIA2_RPC))
        val page = openFileBrowser()
        val browserUrl = "http://$host/files/"
        // The overlay loads the browser at the host root, with no port.
        assertEquals(browserUrl, shadowOf(page).lastLoadedUrl)
        // The token the overlay carries is one the stand-in issued: its raw API serves the file with it.
        val token = CookieManager.getInstance().getCookie(browserUrl).substringAfter("auth=")
        // The raw API takes the token as a query parameter and returns all 300,000 bytes.
        assertEquals(file.size, URL("${browserUrl}api/raw/file.bin?auth=$token").readBytes().size)
        compose.onNodeWithTag("btn_close_file_browser").performClick()
        compose.waitUntilDoesNotExist(hasTestTag("vps_file_browser_screen"), 10_000)
        // Waits for the main screen's add button before the overlay is opened again.
        launcher.show("btn_add_task")

        // A raw-file link tapped in the page is taken over as a download to the phone.
        val again = openFileBrowser()
        val link = linkRequest("${browserUrl}api/raw/file.bin")
        // true means the overlay's client keeps the link from loading in the page.
        assertTrue(again.webViewClient.shouldOverrideUrlLoading(again, link))
        compose.waitUntilDoesNotExist(hasTestTag("vps_file_browser_screen"), 10_000)
        var gid = ""
        // Polls until the take-over task is COMPLETE and keeps its gid for the row and file
        // checks.
        awaitMain {
            val task = runBlocking { launcher.repository.getAllTasksOnce() }.find { it.title == "Pindah ke HP: file.bin" }
            gid = task?.gid.orEmpty()
            task?.status == "COMPLETE"
        }
        until(hasTestTag("task_item_$gid"))
        // The copy on the phone has the payload's full length.
        assertEquals(file.size.toLong(), File(launcher.stored(gid)!!.savePath).length())
    }
}
