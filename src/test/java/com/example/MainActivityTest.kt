/*
 * Launches MainActivity through AppLauncher and checks the app shell. It covers the start tab and
 * the offline worker's periodic work, tab switching through the bottom bar or the rail depending
 * on screen width, and the theme toggle, measured by the title colour. It also covers the overflow
 * menu actions, the credit dialog, and the three answers of the session recovery dialog. Each test
 * closes the launcher afterwards.
 */
package com.example

import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.work.WorkManager
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.TaskStatus
import com.example.service.AriaDownloadService
import com.example.testing.AppLauncher
import com.example.testing.TestFileServer
import com.example.testing.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val launcher = AppLauncher(compose)
    private val context = launcher.context
    /**
     * Read from launcher on every access rather than once when the test object is built.
     */
    private val repository get() = launcher.repository
    private val app get() = launcher.app

    @After
    fun tearDown() = launcher.close()

    private fun launch(vararg tasks: DownloadTaskEntity) = launcher.launch(*tasks)

    private fun task(gid: String, status: TaskStatus, url: String = "http://127.0.0.1:9/$gid.bin") =
        AriaRepository.createDownloadTask(gid, "$gid.bin", url, status, "Utama", 1, 0, 0, 0, 4, 0, "/sdcard/Download")

    private fun stored(gid: String) = launcher.stored(gid)
    private fun show(tag: String) = launcher.show(tag)
    /**
     * The overflow menu is opened before each item is tapped.
     */
    private fun menu(item: String) {
        compose.onNodeWithTag("btn_dashboard_overflow_menu").performClick()
        compose.onNodeWithTag(item).performClick()
    }

    @Test
    fun startsOnTheDashboard() {
        launch()
        compose.onNodeWithText("AriaNg Studio").assertExists()
        compose.onNodeWithTag("nav_tab_downloads").assertIsSelected()
        show("btn_add_task")
        show("fab_new_download")
        // The start leaves the offline worker's periodic work enqueued.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(Aria2OfflineWorker.UNIQUE_WORK_NAME).get()
        // Exactly one work entry exists under the unique name after a start.
        assertEquals(1, work.size)
    }

    /**
     * Visits the scheduler, browser and RPC tabs in turn and checks each screen's tag. A back
     * press from the last tab then selects the downloads tab, not the tab visited before.
     */
    private fun switchTabs(bar: String) {
        for ((route, screen) in listOf("scheduler" to "scheduler_screen", "browser" to "browser_screen", "rpc_engine" to "rpc_settings_list")) {
            compose.onNodeWithTag("${bar}_$route").performClick()
            show(screen)
        }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("${bar}_downloads").assertIsSelected()
        show("btn_add_task")
    }

    @Test
    fun bottomBarSwitchesTabsAndBackReturnsToTheFirst() {
        launch()
        switchTabs("nav_tab")
        // At the default width only the bottom bar exists.
        compose.onNodeWithTag("rail_tab_downloads").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun railSwitchesTabsOnAWideScreen() {
        launch()
        switchTabs("rail_tab")
        compose.onNodeWithTag("nav_tab_downloads").assertDoesNotExist()
    }

    private fun titleColor(): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText("AriaNg Studio").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // single() fails unless exactly one text layout is returned; the colour comes from its
        // style.
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun themeToggleSwitchesBetweenDarkAndLight() {
        launch()
        val dark = titleColor()
        compose.onNodeWithTag("btn_toggle_theme").performClick()
        // The first toggle must change the title colour, and the second must restore the starting
        // one.
        assertNotEquals(dark, titleColor())
        compose.onNodeWithTag("btn_toggle_theme").performClick()
        assertEquals(dark, titleColor())
    }

    @Test
    fun overflowMenuPurgesClearsAsksForBatteryAndOpensRpcSettings() {
        launch(task("done", TaskStatus.COMPLETE), task("failed", TaskStatus.ERROR))
        val list = compose.onNodeWithTag("task_list")
        // Scrolling is retried for up to 10 s because the row may not exist until the tasks load.
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasTestTag("task_item_done")) }.isSuccess }
        menu("menu_purge_completed_tasks")
        compose.waitUntilExactlyOneExists(hasTestTag("snackbar_status") and hasAnyDescendant(hasText("Riwayat tugas selesai dibersihkan")), 10_000)
        // Purge removes the COMPLETE task.
        compose.waitUntilDoesNotExist(hasTestTag("task_item_done"), 10_000)
        // The ERROR task is still there after the purge.
        list.performScrollToNode(hasTestTag("task_item_failed"))
        menu("menu_clear_all_tasks")
        // Clear all removes the ERROR task as well.
        compose.waitUntilDoesNotExist(hasTestTag("task_item_failed"), 10_000)
        menu("menu_battery_unrestricted")
        // The battery item starts the system request to ignore battery optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(context as android.app.Application).nextStartedActivity.action)
        menu("menu_open_rpc_settings")
        show("rpc_settings_list")
    }

    @Test
    fun developerCreditDialogOpensAndCloses() {
        launch()
        compose.onNodeWithTag("btn_developer_credit").performClick()
        show("dialog_developer_credit")
        compose.onNodeWithTag("btn_close_developer_credit").performClick()
        compose.waitUntilDoesNotExist(hasTestTag("dialog_developer_credit"))
    }

    /** A task left from the last session is offered for recovery; [button] answers, [done] checks the task. */
    private fun recover(button: String, left: DownloadTaskEntity = task("left", TaskStatus.PAUSED), shown: () -> Unit = {}, done: (DownloadTaskEntity?) -> Boolean) {
        launch(left)
        compose.waitUntilExactlyOneExists(hasText("- left.bin"), 10_000)
        shown()
        compose.onNodeWithTag(button).performClick()
        compose.waitUntilDoesNotExist(hasTestTag("dialog_session_recovery"))
        // The view model's queue ticker waits on the main looper's clock, which only a test moves.
        awaitMain { done(stored("left")) }
    }

    @Test
    fun sessionRecoveryResumesTheTasksLeft() = TestFileServer(ByteArray(40_000) { it.toByte() }).use { server ->
        System.setProperty("aria.net.localEndpoint", server.endpoint)
        // Rate-limited last time: taken up again at once, not offered.
        runBlocking { repository.upsertTask(task("limited", TaskStatus.ERROR, "${server.url}/limited.bin").copy(errorMessage = "HTTP 429 Too Many Requests")) }
        // Taken up, it is an active download: the start asks for the download service before any answer.
        val service = { shadowOf(context as android.app.Application).peekNextStartedService()?.component?.className }
        recover("btn_session_resume", task("left", TaskStatus.PAUSED, "${server.url}/left.bin"), shown = {
            awaitMain { service() == AriaDownloadService::class.java.name }
        }) { it?.status == "COMPLETE" }
        // The rate-limited task also completes without any answer about it.
        awaitMain { stored("limited")?.status == "COMPLETE" }
    }

    @Test
    fun sessionRecoveryIgnoreLeavesTheTasksPaused() = recover("btn_session_ignore") { it?.status == "PAUSED" }

    @Test
    fun sessionRecoveryDeletesTheTasksLeft() = recover("btn_session_delete") { it == null }
}
