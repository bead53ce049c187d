package com.example.testing

import android.os.Looper
import com.example.service.AriaBackgroundRuntime
import java.time.Duration
import kotlinx.coroutines.cancelChildren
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

/** AriaBackgroundRuntime is process-wide: stop its jobs and let the next test build it on its own database. */
fun resetBackgroundRuntime() {
    AriaBackgroundRuntime.runtimeScope.coroutineContext.cancelChildren()
    AriaBackgroundRuntime.clearCompletionEvent()
    AriaBackgroundRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AriaBackgroundRuntime, false)
}
