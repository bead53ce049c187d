package com.example.testing

import android.os.Looper
import com.example.service.AriaBackgroundRuntime
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (viewModelScope), its clock kept in step with real time, until [done] holds;
 * fails after [seconds].
 */
fun awaitMain(seconds: Int = 20, done: () -> Boolean) {
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(50)
    }
    error("not reached in ${seconds}s")
}

/**
 * Cancels [scope]'s jobs and waits until they have ended: a download still running when its server closes
 * would fall through to the connector's fixed addresses.
 */
fun stopJobs(scope: CoroutineScope) {
    scope.coroutineContext.cancelChildren()
    runBlocking { withTimeout(20_000) { scope.coroutineContext.job.children.toList().joinAll() } }
}

/** AriaBackgroundRuntime is process-wide: stop its jobs and let the next test build it on its own database. */
fun resetBackgroundRuntime() {
    stopJobs(AriaBackgroundRuntime.runtimeScope)
    AriaBackgroundRuntime.clearCompletionEvent()
    AriaBackgroundRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AriaBackgroundRuntime, false)
}
