/*
 * Declares the queries over three of the four tables: download tasks, schedule rules and server
 * profiles; deleted_task_log is not touched here. Each of these tables has an observe method
 * returning a Flow that Room re-emits when the table changes, alongside a suspend read that
 * returns the same rows once. Inserts use REPLACE keyed on the primary key, and single-field
 * changes are written as SQL updates. AppDatabase_Impl creates the implementation lazily.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AriaDao {

    // ── Download Tasks ──────────────────────────────────────────────
    
    @Query("SELECT * FROM download_tasks ORDER BY createdAt DESC")
    fun observeAllTasks(): Flow<List<DownloadTaskEntity>>

    /**
     * Returns the same rows in the same order as observeAllTasks, read once, with the newest
     * createdAt first.
     */
    @Query("SELECT * FROM download_tasks ORDER BY createdAt DESC")
    suspend fun getAllTasksOnce(): List<DownloadTaskEntity>

    /**
     * Returns null when no row has this gid.
     */
    @Query("SELECT * FROM download_tasks WHERE gid = :gid LIMIT 1")
    suspend fun getTaskByGid(gid: String): DownloadTaskEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTask(task: DownloadTaskEntity)

    /**
     * With REPLACE, any task whose gid already exists is replaced by every column of the new
     * entity, not merged with the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTasks(tasks: List<DownloadTaskEntity>)

    @Query("DELETE FROM download_tasks WHERE gid = :gid")
    suspend fun deleteTaskByGid(gid: String)

    /**
     * Removes rows in COMPLETE, REMOVED or ERROR status; rows in any other status stay.
     */
    @Query("DELETE FROM download_tasks WHERE status = 'COMPLETE' OR status = 'REMOVED' OR status = 'ERROR'")
    suspend fun deleteCompletedTasks()

    @Query("DELETE FROM download_tasks")
    suspend fun deleteAllTasks()

    /**
     * Tasks tracked on an aria2 server that run or wait in its queue: what the offline worker
     * compares with the server's lists.
     */
    @Query("SELECT * FROM download_tasks WHERE protocol = :protocol AND status IN (:statuses)")
    suspend fun getActiveAndQueuedTasksOneShot(
        protocol: String = TaskProtocol.ARIA2_RPC.name,
        statuses: List<String> = listOf(TaskStatus.ACTIVE.name, TaskStatus.WAITING.name)
    ): List<DownloadTaskEntity>

    /**
     * Writes what aria2 reports for a task. A gid with no stored row changes nothing.
     */
    @Query("UPDATE download_tasks SET status = :status, totalBytes = :totalLength, completedBytes = :completedLength, downloadSpeed = :downloadSpeed WHERE gid = :gid")
    suspend fun updateTaskProgress(gid: String, status: String, totalLength: Long, completedLength: Long, downloadSpeed: Long)

    /**
     * Matches on gid. If no row has that gid, nothing is written and no row is inserted.
     */
    @Update
    suspend fun updateTask(task: DownloadTaskEntity)

    // ── Scheduler ────────────────────────────────────────────────────

    @Query("SELECT * FROM schedule_rules ORDER BY startHour ASC")
    fun observeScheduleRules(): Flow<List<ScheduleRuleEntity>>

    /**
     * Sorts by startHour only, so rules that share a start hour come back in no set order.
     */
    @Query("SELECT * FROM schedule_rules ORDER BY startHour ASC")
    suspend fun getScheduleRulesOnce(): List<ScheduleRuleEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertScheduleRule(rule: ScheduleRuleEntity)

    @Query("DELETE FROM schedule_rules WHERE id = :id")
    suspend fun deleteScheduleRule(id: Int)

    // ── RPC Profiles ─────────────────────────────────────────────────

    @Query("SELECT * FROM rpc_profiles")
    fun observeRpcProfiles(): Flow<List<RpcProfileEntity>>

    @Query("SELECT * FROM rpc_profiles")
    suspend fun getRpcProfilesOnce(): List<RpcProfileEntity>

    /**
     * Returns null if no row has isActive = 1. If several do, LIMIT 1 picks one in no set order.
     */
    @Query("SELECT * FROM rpc_profiles WHERE isActive = 1 LIMIT 1")
    suspend fun getActiveServer(): RpcProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRpcProfile(profile: RpcProfileEntity): Long

    // Marks the given profile active and every other profile inactive
    @Query("UPDATE rpc_profiles SET isActive = CASE WHEN id = :activeId THEN 1 ELSE 0 END")
    suspend fun setActiveRpcProfile(activeId: Int)

    /**
     * Removing the active profile leaves none active, so getActiveServer returns null until
     * setActiveRpcProfile picks another. Calling that update with an id that has no row also
     * leaves every profile inactive.
     */
    @Query("DELETE FROM rpc_profiles WHERE id = :id")
    suspend fun deleteRpcProfile(id: Int)
}
