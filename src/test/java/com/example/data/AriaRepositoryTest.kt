/*
 * Checks, on the app database singleton that is reset after the test, that ensureSeeded leaves the
 * active local engine profile and two schedule rules. It also checks that seeding again removes a
 * profile with the demo server's name and address but keeps a user's own profile on that address.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testing.resetAppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AriaRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AriaRepository(AppDatabase.getInstance(context).ariaDao())

    @After fun tearDown() = resetAppDatabase()

    @Test
    fun ensureSeededCreatesLocalEngineAndDropsDemoProfiles() = runBlocking {
        repository.ensureSeeded()
        val seeded = repository.rpcProfiles.first()
        assertEquals(listOf("local_engine"), seeded.map { it.protocol })
        assertTrue(seeded.single().isActive)
        assertEquals(2, repository.scheduleRules.first().size)

        // Copied from the seeded row with id 0, so the upsert adds it; it stands for the demo
        // profile.
        repository.upsertRpcProfile(seeded.single().copy(id = 0, name = "Remote Aria2 Server 1", host = "192.168.1.100", protocol = "http", isActive = false))
        // A server of one's own on the demo's address stays.
        repository.upsertRpcProfile(seeded.single().copy(id = 0, name = "NAS Rumah", host = "192.168.1.100", protocol = "http", isActive = false))
        repository.ensureSeeded()
        // The demo profile is gone, and the user's own server is kept and listed after the engine.
        assertEquals(listOf("Aria2c Embedded Engine", "NAS Rumah"), repository.rpcProfiles.first().map { it.name })
    }
}
