package com.example.testing

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.MainActivity
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.data.DownloadTaskEntity
import kotlinx.coroutines.runBlocking

/** Starts MainActivity the way a user does, on a test WorkManager; close() leaves nothing for the next test. */
class AppLauncher(private val compose: ComposeTestRule) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val repository by lazy { AriaRepository(AppDatabase.getInstance(context).ariaDao()) }
    lateinit var app: ActivityScenario<MainActivity>

    /** With [tasks], as a later start that finds them left in the database. */
    fun launch(vararg tasks: DownloadTaskEntity) {
        if (tasks.isNotEmpty()) {
            context.getSharedPreferences("ariang_studio_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_first_launch_clean_v3", false).commit()
            runBlocking { repository.upsertTasks(tasks.toList()) }
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    fun stored(gid: String) = runBlocking { repository.getTaskByGid(gid) }

    @OptIn(ExperimentalTestApi::class)
    fun show(tag: String) = compose.waitUntilExactlyOneExists(hasTestTag(tag), 10_000)

    /** Call before stopping the test's servers: the screen, then the downloads it started, stop first. */
    fun close() {
        if (::app.isInitialized) app.close()
        resetAppDatabase()
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
        System.clearProperty("aria.net.localEndpoint")
    }
}
