package com.example.testing

import com.example.service.AriaBackgroundRuntime
import kotlinx.coroutines.cancelChildren

/**
 * AriaBackgroundRuntime outlives a test and would keep the closed database: stop its jobs and let
 * the next ensureInitialized build it again on the new one.
 */
fun resetBackgroundRuntime() {
    AriaBackgroundRuntime.runtimeScope.coroutineContext.cancelChildren()
    AriaBackgroundRuntime.clearCompletionEvent()
    AriaBackgroundRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
}
