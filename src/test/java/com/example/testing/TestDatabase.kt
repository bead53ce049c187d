package com.example.testing

import com.example.data.AppDatabase

/** Robolectric keeps classes between tests but not the app's files: drop the singleton, and the background runtime built on it, after each test. */
fun resetAppDatabase() {
    resetBackgroundRuntime()
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
