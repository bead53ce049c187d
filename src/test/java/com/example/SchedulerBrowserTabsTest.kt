/*
 * Drives two tabs of the launched app through Compose semantics. The scheduler test takes one rule
 * from its dialog into the repository and sees the whole-day rule become active with its banner
 * and speed cap. It then applies the rule to a stored task, switches it off, renames it and
 * deletes it, polling the repository with awaitMain after each action. The browser test follows a
 * Robolectric WebView shadow, whose last loaded URL shows what each tab, bookmark, history entry
 * and address did. It then calls the page's client directly to check which links are caught,
 * probed against a local TestFileServer and turned into tasks.
 */
package com.example

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.data.AriaRepository
import com.example.data.TaskStatus
import com.example.testing.AppLauncher
import com.example.testing.TestFileServer
import com.example.testing.awaitMain
import com.example.testing.linkRequest
import com.example.testing.webView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SchedulerBrowserTabsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The launcher works through this compose rule and is closed after each test.
     */
    private val launcher = AppLauncher(compose)

    @After
    fun tearDown() = launcher.close()

    // Nodes inside a scrolling parent are scrolled into the small test window first.
    private fun node(tag: String) = compose.onNodeWithTag(tag).apply { runCatching { performScrollTo() } }
    private fun click(tag: String) = node(tag).performClick()
    private fun type(tag: String, text: String) = node(tag).performTextReplacement(text)
    /**
     * Counts matching nodes without failing when there are none.
     */
    private fun exists(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * One snapshot of the rules flow, read blocking.
     */
    private fun rules() = runBlocking { launcher.repository.scheduleRules.first() }

    @Test
    fun scheduleRuleIsCreatedShownTriggeredToggledEditedAndDeleted() {
        // A completed task, gid "done", that the triggered rule sets a limit on.
        launcher.launch(AriaRepository.createDownloadTask("done", "done.bin", "http://127.0.0.1:9/done.bin", TaskStatus.COMPLETE, "Utama", 1, 0, 0, 0, 4, 0, "/sdcard/Download"))
        click("nav_tab_scheduler")
        launcher.show("scheduler_screen")
        click("btn_add_schedule_rule")
        launcher.show("schedule_rule_dialog")
        type("input_rule_name", "Uji Jadwal")
        // Only the end is set; the start stays at 0, as the assertion below shows, so the rule
        // covers 00:00 to 23:59.
        type("input_rule_end", "23:59")
        click("chip_action_THROTTLE_SPEED")
        // Entered in KB/s: 512 is stored as speedLimitKb 512 and shown as "512 KB/s".
        type("input_rule_speed_limit", "512")
        click("btn_save_schedule_rule")
        awaitMain { rules().any { it.name == "Uji Jadwal" } }
        val rule = rules().single { it.name == "Uji Jadwal" }
        assertTrue(rule.enabled && rule.startHour == 0 && rule.endMinute == 59 && rule.speedLimitKb == 512)

        // The enabled rule spans the whole day: the view model's ticker shows its banner and speed cap.
        awaitMain { exists("scheduler_speed_cap") }
        compose.onNodeWithText("Jadwal Aktif: Uji Jadwal").assertExists()
        compose.onNodeWithTag("scheduler_speed_cap").assertTextContains("512 KB/s", substring = true)

        // The rule's controls sit inside the scheduler list, which is scrolled to each control
        // before it is clicked.
        val list = compose.onNodeWithTag("scheduler_screen")
        list.performScrollToNode(hasTestTag("btn_trigger_rule_${rule.id}"))
        click("btn_trigger_rule_${rule.id}")
        // Triggering applies the rule at once: the completed task's stored limit becomes 512 even
        // though the task is not running.
        awaitMain { launcher.stored("done")?.maxDownloadLimitKb == 512 }

        list.performScrollToNode(hasTestTag("switch_rule_${rule.id}"))
        click("switch_rule_${rule.id}")
        // Switched off, the rule stays stored but the banner goes away.
        awaitMain { !rules().single { it.id == rule.id }.enabled && !exists("scheduler_banner") }

        list.performScrollToNode(hasTestTag("btn_edit_rule_${rule.id}"))
        click("btn_edit_rule_${rule.id}")
        type("input_rule_name", "Jadwal Ubah")
        click("btn_save_schedule_rule")
        // Editing keeps the rule id and changes only the name here.
        awaitMain { rules().single { it.id == rule.id }.name == "Jadwal Ubah" }

        list.performScrollToNode(hasTestTag("btn_delete_rule_${rule.id}"))
        click("btn_delete_rule_${rule.id}")
        awaitMain { rules().none { it.id == rule.id } }
        // Both the stored rule and its card must be gone.
        compose.waitUntilDoesNotExist(hasTestTag("rule_card_${rule.id}"), 10_000)
    }

    /**
     * Browser actions sit in the overflow menu, which is opened first.
     */
    private fun menu(item: String) {
        click("btn_browser_menu")
        click(item)
    }

    @Test
    fun browserOpensAddressesTabsBookmarksHistoryAndCatchesADownload(): Unit = TestFileServer(ByteArray(100_000) { it.toByte() }).use { server ->
        System.setProperty("aria.net.localEndpoint", server.endpoint)
        launcher.launch()
        click("nav_tab_browser")
        launcher.show("browser_webview")
        val web = launcher.webView()
        val shadow = shadowOf(web)
        fun loaded() = shadow.lastLoadedUrl
        // A new browser tab starts on this home page.
        assertEquals("https://www.google.com", loaded())
        // From here on each load reports a finished page to the tab's client.
        shadow.performSuccessfulPageLoadClientCallbacks()

        // A host typed without a scheme opens over https in this tab.
        type("input_browser_address", "halaman.test/a")
        click("btn_browser_go")
        val page = "https://halaman.test/a"
        assertEquals(page, loaded())
        // Bookmarks the current page for the bookmark steps below.
        click("btn_toggle_bookmark")

        click("btn_browser_new_tab")
        // The new tab is index 1 and loads the home page.
        compose.onNodeWithTag("browser_tab_1").assertIsSelected()
        assertEquals("https://www.google.com", loaded())
        // Switching tabs loads each tab's own last address.
        click("browser_tab_0")
        assertEquals(page, loaded())
        click("browser_tab_1")
        assertEquals("https://www.google.com", loaded())

        menu("menu_show_bookmarks")
        click("bookmark_row_0")
        // Picking a bookmark closes the dialog and loads the page into the current tab, tab 1.
        compose.waitUntilDoesNotExist(hasTestTag("bookmarks_dialog"))
        assertEquals(page, loaded())

        // Words are a search; history (newest first) opens the page again.
        type("input_browser_address", "kata kunci")
        click("btn_browser_go")
        // The words are joined with + in the query.
        assertEquals("https://www.google.com/search?q=kata+kunci", loaded())
        menu("menu_show_history")
        // Row 0 is the newer search page, so the page typed earlier is row 1.
        compose.onNodeWithTag("history_row_1").assertTextContains(page)
        click("history_row_1")
        assertEquals(page, loaded())

        // An empty address loads nothing.
        type("input_browser_address", "   ")
        click("btn_browser_go")
        // The last loaded URL is unchanged.
        assertEquals(page, loaded())

        menu("menu_show_bookmarks")
        click("btn_remove_bookmark_0")
        compose.waitUntilExactlyOneExists(hasText("Belum ada bookmark"))
        // The only bookmark was removed, so row 0 is gone and the empty text shows.
        compose.onNodeWithTag("bookmark_row_0").assertDoesNotExist()
        compose.onNodeWithText("Tutup").performClick()

        // A page link loads as usual; a link to a binary file is caught, probed and added as a task.
        val client = shadow.webViewClient
        // false leaves the link to the WebView, as for any page.
        assertFalse(client.shouldOverrideUrlLoading(web, linkRequest("${server.url}/page.html")))
        // A caught file the server does not have shows the probe's failure.
        server.answer("/hilang.zip", 404) { "" }
        // The link is caught even though the server answers 404.
        assertTrue(client.shouldOverrideUrlLoading(web, linkRequest("${server.url}/hilang.zip")))
        launcher.show("download_probe_info")
        compose.onNodeWithTag("download_probe_info").assertTextContains("Gagal memeriksa file: HTTP 404")
        // Cancelling closes the confirm dialog without adding a task.
        click("btn_cancel_download")
        compose.waitUntilDoesNotExist(hasTestTag("download_confirm_dialog"))
        val file = "${server.url}/paket.zip"
        assertTrue(client.shouldOverrideUrlLoading(web, linkRequest(file)))
        launcher.show("download_confirm_dialog")
        // The file name is taken from the URL path.
        compose.onNodeWithTag("input_download_file_name").assertTextContains("paket.zip")
        launcher.show("download_probe_info")
        compose.onNodeWithTag("download_probe_info").assertTextContains("Mendukung multi-koneksi", substring = true)
        click("btn_confirm_download")
        // Polls until the confirm has stored a task for this address.
        awaitMain { runBlocking { launcher.repository.getAllTasksOnce() }.any { it.uri == file } }
        val task = runBlocking { launcher.repository.getAllTasksOnce() }.single { it.uri == file }
        assertEquals("paket.zip", task.title)
        // The probe's size, the server's 100,000 bytes.
        assertEquals(100_000L, task.totalBytes)
        // The server takes ranges: 16 connections, no speed cap.
        assertEquals(16 to 0, task.connections to task.maxDownloadLimitKb)
        // Confirming switches the app to the downloads tab.
        compose.onNodeWithTag("nav_tab_downloads").assertIsSelected()
        compose.onNodeWithTag("task_list").performScrollToNode(hasTestTag("task_item_${task.gid}"))
        // It runs to the end before the server closes.
        awaitMain { launcher.stored(task.gid)?.status == "COMPLETE" }
    }
}
