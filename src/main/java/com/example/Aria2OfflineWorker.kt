package com.example

import android.content.Context
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.RpcProfileEntity
import com.example.engine.Aria2RpcClient
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class Aria2OfflineWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val db = com.example.data.AppDatabase.getInstance(applicationContext)
            val dao = db.ariaDao()
            
            // With no active profile there is nothing to poll, so the run ends as a success and is
            // not retried.
            // A profile that is not remote is the embedded engine, which Aria2RpcClient answers
            // from the app's own rows and not over the network: nothing to poll there either.
            val activeProfile = dao.getActiveServer()?.takeIf { it.isRemoteVps } ?: return Result.success()
            val client = Aria2RpcClient()
            
            val remoteTasks = client.getAllTasks(activeProfile)
            val remoteGids = remoteTasks.map { it.gid }.toSet()

            val activeLocalTasks = dao.getActiveAndQueuedTasksOneShot()
            
            // `distinct()` keeps each gid once among the deletes, even when several local rows
            // share a gid.
            val missingGids = activeLocalTasks.filter { it.gid !in remoteGids }.map { it.gid }.distinct()
            // Epoch seconds, truncated: 1_234_567 ms becomes 1_234 s.
            val nowSeconds = System.currentTimeMillis() / 1000
            if (missingGids.isNotEmpty()) {
                // Local tasks no longer active on the server are removed from the active list.
                missingGids.forEach { dao.deleteTaskByGid(it) }
            }

            if (activeLocalTasks.isNotEmpty()) {
                 // Every task reached in this loop matched a remote gid, so none of them was among
                 // the rows just deleted above.
                 val downloadTasks = activeLocalTasks.filter { it.status == "ACTIVE" }
                 
                 for (task in downloadTasks) {
                     val remoteTask = remoteTasks.find { it.gid == task.gid }
                     if (remoteTask != null) {
                         val isComplete = remoteTask.status == "complete"
                         // Known aria2 states map to the local upper-case names; any other
                         // non-null state is upper-cased with `Locale.ROOT` so the result does not
                         // depend on the device locale.
                         dao.updateTaskProgress(
                             gid = remoteTask.gid,
                             status = when (remoteTask.status) {
                                 "active" -> "ACTIVE"
                                 "paused" -> "PAUSED"
                                 "error" -> "ERROR"
                                 "complete" -> "COMPLETE"
                                 else -> remoteTask.status?.uppercase(java.util.Locale.ROOT) ?: "ACTIVE"
                             },
                             totalLength = remoteTask.totalLength?.toLongOrNull() ?: 0L,
                             completedLength = remoteTask.completedLength?.toLongOrNull() ?: 0L,
                             downloadSpeed = remoteTask.downloadSpeed?.toLongOrNull() ?: 0L
                         )
                         
                         // A differing `following` gid means the server handed this download off
                         // to another gid, so the row is archived under that gid; a plain
                         // completion keeps its own gid.
                         if (isComplete || (remoteTask.following != null && remoteTask.following != remoteTask.gid)) {
                              val newGid = if (isComplete) remoteTask.gid else remoteTask.following!!
                              // Falls back to "N/A" when the server lists no URIs for the task.
                              val targetUrl = if (remoteTask.uris.isNotEmpty()) remoteTask.uris[0].uri else "N/A"
                              
                              // If the server sends no completed length, the stored total is used
                              // instead, so the archived row reads as fully downloaded.
                              val historyTask = task.copy(
                                  gid = newGid,
                                  uri = targetUrl,
                                  status = "COMPLETE",
                                  totalBytes = remoteTask.totalLength?.toLongOrNull() ?: task.totalBytes,
                                  completedBytes = remoteTask.completedLength?.toLongOrNull() ?: task.totalBytes,
                                  downloadSpeed = 0L,
                                  connections = 0,
                                  errorMessage = null,
                                  createdAt = task.createdAt,
                              )
                              // The deletion log is keyed by the old local gid, not by `newGid`,
                              // so the log still matches what the list showed.
                              db.deletedTaskLogDao().insertTask(
                                  com.example.data.DeletedTaskLogEntity(
                                      gid = task.gid,
                                      file_name = task.title,
                                      status = "COMPLETED",
                                      completed_at = nowSeconds
                                  )
                              )
                              dao.deleteTaskByGid(task.gid)
                              // Any existing row for the new gid is removed first, so the inserted
                              // history row is the only row under that gid.
                              if (newGid != task.gid) {
                                  dao.deleteTaskByGid(newGid)
                              }
                              dao.upsertTask(historyTask)
                         }
                     }
                 }
            }
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including an unreachable RPC server, asks WorkManager to run this work
            // again later.
            Result.retry()
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME = "aria2_offline_worker"

        // One periodic run every 15 minutes, WorkManager's shortest period. KEEP leaves work that
        // is already enqueued alone, so calling this on every start schedules it once. The manifest
        // has no startup provider to set WorkManager up (nothing merges the library's), so the
        // first call does it.
        fun enqueue(context: Context) {
            if (!WorkManager.isInitialized()) WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<Aria2OfflineWorker>(15, TimeUnit.MINUTES).build()
            )
        }
    }
}

// Every task the server lists: active, then waiting (queued or paused) and stopped (complete,
// error, removed), up to 1000 of each. A reply without a result (server down, secret refused)
// throws, so the run is retried.
private suspend fun Aria2RpcClient.getAllTasks(profile: RpcProfileEntity): List<Aria2RemoteTask> =
    listOf("aria2.tellActive" to listOf<Any>(), "aria2.tellWaiting" to listOf<Any>(0, 1000), "aria2.tellStopped" to listOf<Any>(0, 1000))
        .flatMap { (method, params) ->
            val result = JSONObject(executeRpcMethod(profile, method, params).responseJson).getJSONArray("result")
            List(result.length()) { Aria2RemoteTask(result.getJSONObject(it)) }
        }

// One task as aria2 lists it, numbers as the decimal strings it sends; uris are its first file's.
private class Aria2RemoteTask(json: JSONObject) {
    val gid: String = json.getString("gid")
    val status: String? = json.optString("status", null)
    val totalLength: String? = json.optString("totalLength", null)
    val completedLength: String? = json.optString("completedLength", null)
    val downloadSpeed: String? = json.optString("downloadSpeed", null)
    val following: String? = json.optString("following", null)
    val uris: List<Aria2RemoteUri> = json.optJSONArray("files")?.optJSONObject(0)?.optJSONArray("uris")
        ?.let { uris -> List(uris.length()) { Aria2RemoteUri(uris.getJSONObject(it).getString("uri")) } }.orEmpty()
}

private class Aria2RemoteUri(val uri: String)
