package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testing.resetAppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AriaRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AriaRepository(AppDatabase.getInstance(context).ariaDao())

    @After fun tearDown() = resetAppDatabase()

    private fun task(gid: String, status: TaskStatus, position: Int) = AriaRepository.createDownloadTask(
        gid, "$gid.bin", "http://example.test/$gid.bin", status, "Utama", position, 1000, 0, 0, 4, 0, "/sdcard/Download"
    )

    @Test
    fun ensureSeededCreatesLocalEngineAndDropsDemoProfiles() = runBlocking {
        repository.ensureSeeded()
        val seeded = repository.rpcProfiles.first()
        assertEquals(listOf("local_engine"), seeded.map { it.protocol })
        assertTrue(seeded.single().isActive)
        assertEquals(2, repository.scheduleRules.first().size)

        repository.upsertRpcProfile(seeded.single().copy(id = 0, name = "Remote Aria2 Server 1", host = "192.168.1.100", protocol = "http", isActive = false))
        repository.ensureSeeded()
        assertEquals(listOf("Aria2c Embedded Engine"), repository.rpcProfiles.first().map { it.name })
    }

    @Test
    fun tasksComeInQueueOrderAndPurgeRemovesCompleted() = runBlocking {
        repository.upsertTask(task("b", TaskStatus.COMPLETE, 2))
        repository.upsertTask(task("a", TaskStatus.ACTIVE, 1))
        repository.upsertTask(task("c", TaskStatus.PAUSED, 3))
        assertEquals(listOf("a", "b", "c"), repository.getAllTasksOnce().map { it.gid })

        repository.deleteCompletedTasks()
        assertEquals(listOf("a", "c"), repository.allTasks.first().map { it.gid })
    }

    @Test
    fun createdTaskKeepsItsFieldsAndChunks() = runBlocking {
        val created = AriaRepository.createDownloadTask(
            "g1", "film.mkv", "https://host/film.mkv", TaskStatus.ACTIVE, "Utama", 0, 100, 50, 30, 3, 512, "/sdcard/Download/",
            cookies = "k=v", referer = "https://host/"
        )
        repository.upsertTask(created)
        val stored = repository.getTaskByGid("g1")!!
        assertEquals(created, stored)
        assertEquals("/sdcard/Download/film.mkv", stored.savePath)
        assertEquals(TaskProtocol.HTTP_MULTI.name, stored.protocol)
        assertEquals(listOf(0L to 33L, 33L to 66L, 66L to 100L), stored.parsedChunks().map { it.startByte to it.endByte })
        assertEquals(listOf(16L, 49L, 83L), stored.parsedChunks().map { it.currentByte })

        repository.upsertChunk("g1", ChunkThreadEntry(2, 33, 66, 66, 0, "Selesai"))
        repository.updateTaskProgress("g1", 80, 10)
        repository.updateTaskStatus("g1", TaskStatus.ERROR.name, errorMessage = "putus")
        val updated = repository.getTaskByGid("g1")!!
        assertEquals(listOf(16L, 66L, 83L), repository.getChunksForTask("g1").first().map { it.currentByte })
        assertEquals(80L to "ERROR", updated.completedBytes to updated.status)
        assertEquals("putus", updated.errorMessage)
        repository.clearChunksForTask("g1")
        assertTrue(repository.getChunksForTask("g1").first().isEmpty())
        assertNull(repository.getTaskByGid("missing"))
    }
}
