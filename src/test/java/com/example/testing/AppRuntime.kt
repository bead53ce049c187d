package com.example.testing

import com.example.service.AriaBackgroundRuntime
import kotlinx.coroutines.cancelChildren

/**
 * AriaBackgroundRuntime is process-wide and outlives a test: stop its jobs, drop its last event and
 * let the next test build it again on a fresh database.
 */
fun resetAppRuntime() {
    AriaBackgroundRuntime.runtimeScope.coroutineContext.cancelChildren()
    AriaBackgroundRuntime.clearCompletionEvent()
    AriaBackgroundRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    resetAppDatabase()
}
