package com.example.testing

import com.example.data.AppDatabase

/** Robolectric keeps classes between tests but not the app's files: drop the singleton after each test. */
fun resetAppDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
