/*
 * Drives the downloads tab of MainActivity through AppLauncher. It reads on-screen text by test
 * tag and stored state through the repository. Local file servers serve one random 256 KiB
 * payload. Every server or process a test starts adds its stop call to stops, and these run after
 * the launcher closes. The tests cover adding downloads on the phone and through an aria2 RPC
 * profile, search, filters and sort, per-task and bulk buttons, and the task detail sheet.
 */
package com.example

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import com.example.data.RpcProfileEntity
import com.example.data.TaskStatus
import com.example.stubs.VpsStandIn
import com.example.testing.AppLauncher
import com.example.testing.Aria2Process
import com.example.testing.TestFileServer
import com.example.testing.awaitMain
import com.example.testing.randomLoopbackHost
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The downloads tab through MainActivity, on a screen tall enough to show the whole list; 320dp wide, as
 * Robolectric's default: from 360dp up a Dialog holding a text field never lets Compose idle here.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp")
class DownloadsTabTest {
    /**
     * The rule is empty because AppLauncher starts the activity, so each test can seed the
     * database first.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val temp = TemporaryFolder()
    private val launcher = AppLauncher(compose)
    /**
     * 256 * 1024 = 262,144 bytes, which the task rows show as "256 KB / 256 KB" once done.
     */
    private val payload = Random.nextBytes(256 * 1024)
    private val stops = mutableListOf<() -> Unit>()

    /**
     * The app is closed first, then each server and process the test started is stopped in the
     * order added.
     */
    @After fun tearDown() {
        launcher.close()
        stops.forEach { it() }
    }

    /** A later start (no first-launch wipe), with [tasks] left in the database. */
    private fun start(vararg tasks: DownloadTaskEntity) {
        // commit writes the flag synchronously before launch, so the app skips its first-launch
        // wipe and keeps the tasks passed in.
        launcher.context.getSharedPreferences("ariang_studio_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_first_launch_clean_v3", false).commit()
        launcher.launch(*tasks)
        launcher.show("task_list")
    }

    /**
     * Each call also points the aria.net.localEndpoint system property at the new server, so the
     * last server started is the one named there.
     */
    private fun server(pauseMsPer16k: Long = 0, ranges: Boolean = true) =
        TestFileServer(payload, ranges, pauseMsPer16k = pauseMsPer16k).also { stops += it::close; System.setProperty("aria.net.localEndpoint", it.endpoint) }

    /**
     * The title equals the gid and the save folder is the temporary root, which lets file checks
     * use File(temp.root, gid).
     */
    private fun task(gid: String, status: TaskStatus, url: String = "http://127.0.0.1:9/$gid", queue: String = "Utama", position: Int = 1, size: Long = 0) =
        AriaRepository.createDownloadTask(gid, gid, url, status, queue, position, size, 0, 0, 4, 0, temp.root.path)

    private fun tasks() = runBlocking { launcher.repository.getAllTasksOnce() }
    private fun stored(gid: String) = launcher.stored(gid)
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Joins the Text of every node carrying the tag in the unmerged tree, comma-separated, and
     * yields an empty string when no such node exists.
     */
    private fun text(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes()
        .joinToString { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString() }
    /**
     * Waits up to 10 s for exactly one snackbar whose descendants contain message as a substring.
     */
    private fun snackbar(message: String) =
        compose.waitUntilExactlyOneExists(hasTestTag("snackbar_status") and hasAnyDescendant(hasText(message, substring = true)), 10_000)

    /** Waits until the list shows these tasks, top to bottom. */
    private fun awaitList(vararg gids: String) = awaitMain {
        // Sorting by the top of each row's bounds makes the list order equal the on-screen order.
        // The check passes only when the stripped tags match gids exactly, so extra or missing
        // rows keep awaitMain waiting.
        compose.onAllNodes(SemanticsMatcher("task row") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("task_item_") == true })
            .fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }
            .map { it.config[SemanticsProperties.TestTag].removePrefix("task_item_") } == gids.toList()
    }

    @Test
    fun newDownloadFromTheDialogRunsOnThePhoneAndAnEmptyUrlAddsNothing() {
        // One slow stream (no Range): long enough to change tabs before it ends.
        val server = server(pauseMsPer16k = 150, ranges = false)
        start()
        tap("btn_add_task")
        // Confirming with an empty URL shows the error text and adds no task.
        tap("btn_confirm_new_download")
        assertEquals("Masukkan URL HTTP/HTTPS/FTP terlebih dahulu", text("text_new_download_error"))
        compose.onNodeWithTag("input_new_download_url").performTextInput("${server.url}/film.bin")
        tap("btn_confirm_new_download")
        // singleOrNull keeps waiting while there is no task or more than one.
        awaitMain { tasks().singleOrNull()?.status == "COMPLETE" }
        val task = tasks().single()
        assertEquals("film.bin", task.title)
        assertArrayEquals(payload, File(task.savePath).readBytes())
        // With no folder typed in, the file lands in the public Downloads directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), File(task.savePath).parentFile)
        awaitMain { text("task_status_${task.gid}").startsWith("Selesai") && text("task_progress_${task.gid}").startsWith("256 KB / 256 KB") }
        // Finished on Dasbor: no completion message (the view model takes each event 5 s apart).
        fun finished(name: String) = compose.onAllNodes(hasTestTag("snackbar_status") and hasAnyDescendant(hasText("Unduhan selesai & tersimpan di Download HP: $name", substring = true)))
            .fetchSemanticsNodes().isNotEmpty()
        // The wait is expected to give up: no completion snackbar may appear while the tab stays
        // open.
        assertTrue(runCatching { awaitMain(7) { finished("film.bin") } }.isFailure)

        // Into a new folder, finishing while Penjadwalan is shown: the snackbar says so.
        val folder = File(temp.root, "Dokumen Baru")
        tap("btn_add_task")
        compose.onNodeWithTag("input_new_download_url").performTextInput("${server.url}/buku-panduan.pdf")
        // performTextReplacement replaces the dialog's default directory text instead of appending
        // to it.
        compose.onNodeWithTag("input_new_download_dir").performTextReplacement(folder.path)
        tap("btn_confirm_new_download")
        snackbar("dimulai di HP: buku-panduan.pdf") // stored: the add has switched back to Dasbor
        tap("nav_tab_scheduler")
        awaitMain { finished("buku-panduan.pdf") }
        assertArrayEquals(payload, File(folder, "buku-panduan.pdf").readBytes())
        // The stored savePath is the file inside the chosen folder, not the default directory.
        assertEquals(File(folder, "buku-panduan.pdf").path, tasks().single { it.title == "buku-panduan.pdf" }.savePath)
    }

    @Test
    fun withARemoteProfileTheDialogSendsToAria2AndTheFinishedFileMovesToThePhone() {
        // aria2 and VpsStandIn share this folder and host; the finished copy.bin is read from it
        // later.
        val folder = temp.newFolder()
        val host = randomLoopbackHost()
        val aria2 = Aria2Process(folder).apply { start() }
        val vps = VpsStandIn(folder, host, "admin", "pw").apply { start() }
        stops += listOf(vps::stop, aria2::stop)
        // Slow enough for the 2 s poller to see it half done.
        val source = server(pauseMsPer16k = 500)
        // First with a wrong secret: aria2 refuses, the message shows and nothing is stored.
        val profile = RpcProfileEntity(name = "VPS", protocol = "http", host = host, port = aria2.port, jsonRpcPath = "/jsonrpc",
            secretToken = "salah", isActive = true, maxConcurrentDownloads = 5, maxConnectionsPerServer = 32, splitCount = 32, globalDownloadLimitKb = 0, userAgent = "")
        // The profile is stored and made active before start, so the app launches with it already
        // selected.
        val id = runBlocking {
            launcher.repository.ensureSeeded()
            launcher.repository.upsertRpcProfile(profile).toInt().also { launcher.repository.setActiveRpcProfile(it) }
        }
        start()
        // Every add uses the same source URL and the fixed file name copy.bin, the name later read
        // from the shared folder.
        fun add() {
            tap("btn_add_task")
            compose.onNodeWithTag("input_new_download_url").performTextInput("${source.url}/source.bin")
            compose.onNodeWithTag("input_new_download_file_name").performTextInput("copy.bin")
            tap("btn_confirm_new_download")
        }
        add()
        snackbar("Gagal mengirim ke VPS")
        // The refused add leaves the task table empty.
        assertEquals(emptyList<DownloadTaskEntity>(), tasks())
        // Reusing the id updates the same profile in place, now with aria2's real secret.
        runBlocking { launcher.repository.upsertRpcProfile(profile.copy(id = id, secretToken = aria2.secret)) }
        add()
        awaitMain { tasks().singleOrNull()?.protocol == "ARIA2_RPC" }
        val gid = tasks().single().gid
        // Passes only on a progress value strictly between 0 and 256 KB, which proves a partial
        // state was shown.
        awaitMain { Regex("(\\d+) KB / 256 KB").find(text("task_progress_$gid"))?.groupValues?.get(1)?.toInt() in 1..255 }
        awaitMain(40) { text("task_status_$gid").startsWith("Selesai") && text("task_progress_$gid").startsWith("256 KB / 256 KB") }
        // The file aria2 wrote matches the payload byte for byte.
        assertArrayEquals(payload, File(folder, "copy.bin").readBytes())

        // Transfer adds a separate VPS_TO_PHONE task; the check waits for that task to complete
        // and compares its file.
        tap("btn_task_transfer_$gid")
        awaitMain { tasks().any { it.protocol == "VPS_TO_PHONE" && it.status == "COMPLETE" } }
        assertArrayEquals(payload, File(tasks().single { it.protocol == "VPS_TO_PHONE" }.savePath).readBytes())
    }

    @Test
    fun searchFiltersAndSortChangeWhatTheListShows() {
        // Sizes are 300, 100 and 200, and two tasks sit in the Malam queue, so each control below
        // leaves a different subset or order.
        start(task("alpha.iso", TaskStatus.COMPLETE, position = 1, size = 300), task("beta.zip", TaskStatus.ERROR, queue = "Malam", position = 2, size = 100),
            task("gamma.iso", TaskStatus.COMPLETE, queue = "Malam", position = 3, size = 200))
        awaitList("alpha.iso", "beta.zip", "gamma.iso")
        // "ISO" in capitals still matches the ".iso" names, so the search ignores case.
        compose.onNodeWithTag("input_search_tasks").performTextInput("ISO")
        awaitList("alpha.iso", "gamma.iso")
        // Search is cleared before the status filter is applied, and each filter is reset to ALL
        // before the next one, so each step tests one control alone.
        tap("btn_clear_search")
        tap("filter_status_ERROR")
        awaitList("beta.zip")
        tap("filter_status_ALL")
        tap("filter_queue_Malam")
        awaitList("beta.zip", "gamma.iso")
        tap("filter_queue_ALL")
        tap("sort_SIZE")
        // Size order puts 300, 200, 100 top to bottom, the largest first.
        awaitList("alpha.iso", "gamma.iso", "beta.zip")
    }

    @Test
    fun taskButtonsAndPauseAllResumeAllDriveTheTasks() {
        // The slow server keeps run downloading long enough to pause it mid-stream.
        val server = server(pauseMsPer16k = 500)
        start(task("run", TaskStatus.PAUSED, "${server.url}/run.bin"), task("failed", TaskStatus.ERROR, "${server.url}/failed.bin", position = 2),
            task("done", TaskStatus.COMPLETE, position = 3))
        // A task left PAUSED at launch brings up the session dialog; ignoring it leaves the tasks
        // as stored.
        launcher.show("btn_session_ignore")
        tap("btn_session_ignore")
        tap("btn_task_toggle_run")
        // servedBytes above zero shows that data actually flowed, not only that the label changed.
        awaitMain { server.servedBytes.get() > 0 && text("task_status_run").startsWith("Mengunduh") }
        tap("btn_task_toggle_run")
        awaitMain { stored("run")?.status == "PAUSED" && text("task_status_run").startsWith("Dijeda") }

        // Retrying the failed task downloads it again and it reaches COMPLETE with the full
        // payload.
        tap("btn_task_retry_failed")
        awaitMain { stored("failed")?.status == "COMPLETE" }
        assertArrayEquals(payload, File(stored("failed")!!.savePath).readBytes())
        // Remove drops the row from the database, not only from the list.
        tap("btn_task_remove_done")
        awaitList("run", "failed")
        assertEquals(null, stored("done"))

        // The request count is taken before Resume all, so the wait below needs a new request.
        val requests = server.requests.size
        tap("btn_resume_all")
        // Paused once its job has started (a job's first write would otherwise land after the pause).
        awaitMain { server.requests.size > requests && text("task_status_run").startsWith("Mengunduh") }
        tap("btn_pause_all")
        awaitMain { stored("run")?.status == "PAUSED" && text("task_status_run").startsWith("Dijeda") }
        // Cancel removes the paused task and its row.
        tap("btn_task_cancel_run")
        awaitList("failed")
        assertEquals(null, stored("run"))
    }

    @Test
    fun detailSheetSavesOptionsMovesTheQueueChecksSha256CopiesSharesAndDeletes() {
        // Only a.bin has a file on disk; b.bin's later SHA-256 check finds none.
        File(temp.root, "a.bin").writeBytes(payload)
        start(task("a.bin", TaskStatus.COMPLETE, position = 1), task("b.bin", TaskStatus.COMPLETE, position = 2), task("c.bin", TaskStatus.COMPLETE, position = 3))
        tap("btn_task_detail_c.bin")
        // Starting from a b c with c selected: top gives c a b, down gives a c b, and up moves c
        // back to c a b.
        for ((button, order) in listOf("top" to "c.bin a.bin b.bin", "down" to "a.bin c.bin b.bin", "up" to "c.bin a.bin b.bin")) {
            tap("btn_queue_$button")
            awaitMain { tasks().sortedBy { it.queuePosition }.joinToString(" ") { it.gid } == order }
        }
        awaitList("c.bin", "a.bin", "b.bin")

        compose.onNodeWithTag("input_task_speed_limit").performTextReplacement("512")
        // SetProgress sets the connections slider straight to 8.
        compose.onNodeWithTag("slider_task_connections").performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        tap("btn_save_task_options")
        awaitMain { stored("c.bin")?.let { it.maxDownloadLimitKb == 512 && it.connections == 8 } == true }
        snackbar("Opsi tugas diperbarui")

        val task = stored("c.bin")!!
        val clipboard = launcher.context.getSystemService(ClipboardManager::class.java)!!
        tap("btn_copy_task_url")
        // Each copy button replaces the primary clip, so the next assertion reads the new text.
        assertEquals(task.uri, clipboard.primaryClip!!.getItemAt(0).text)
        snackbar("URL disalin ke papan klip")
        tap("btn_copy_task_path")
        assertEquals(task.savePath, clipboard.primaryClip!!.getItemAt(0).text)
        tap("btn_share_task_file")
        // Share starts a chooser whose wrapped intent carries the save path as EXTRA_TEXT.
        val chooser = shadowOf(launcher.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(task.savePath, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Deleting removes the task and closes the detail sheet.
        tap("btn_delete_task")
        awaitList("a.bin", "b.bin")
        compose.onNodeWithTag("task_detail_sheet").assertDoesNotExist()

        tap("btn_task_detail_a.bin")
        tap("btn_verify_sha256")
        // Lower-case hex with two digits per byte, 64 characters in all; the snackbar shows the
        // first 16.
        val sha = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
        awaitMain { stored("a.bin")?.checksumValue == sha }
        snackbar("SHA-256 Terverifikasi: ${sha.take(16)}")
        tap("btn_close_task_detail")
        tap("btn_task_detail_b.bin")
        tap("btn_verify_sha256")
        snackbar("File belum tersedia di disk untuk dihitung SHA-256")
        // A failed check leaves checksumValue empty.
        assertEquals("", stored("b.bin")!!.checksumValue)
    }
}
