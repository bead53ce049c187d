package com.example

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// ================= OFFLINE WORKER =================
class Aria2OfflineWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val db = com.example.data.AppDatabase.getInstance(applicationContext)
            val taskDao = db.downloadTaskDao()
            val rpcProfileDao = db.rpcProfileDao()
            
            // With no active profile there is nothing to poll, so the run ends as a success and is
            // not retried.
            val activeProfile = rpcProfileDao.getActiveProfileOneShot() ?: return Result.success()
            val client = Aria2Client(
                rpcUrl = activeProfile.rpcUrl,
                secretToken = activeProfile.secretToken
            )
            
            val activeRemoteTasks = client.getActiveTasks()
            val activeGids = activeRemoteTasks.map { it.gid }.toSet()

            val activeLocalTasks = taskDao.getActiveAndQueuedTasksOneShot()
            
            // `distinct()` keeps each gid once in the delete call, even when several local rows
            // share a gid.
            val missingGids = activeLocalTasks.filter { it.gid !in activeGids }.map { it.gid }.distinct()
            // Epoch seconds, truncated: 1_234_567 ms becomes 1_234 s.
            val nowSeconds = System.currentTimeMillis() / 1000
            if (missingGids.isNotEmpty()) {
                // Local tasks no longer active on the server are removed from the active list.
                taskDao.deleteTasksByGids(missingGids)
            }

            if (activeLocalTasks.isNotEmpty()) {
                 // Every task reached in this loop matched a remote gid, so none of them was among
                 // the rows just deleted above.
                 val downloadTasks = activeLocalTasks.filter { it.method == "download" && it.status == "ACTIVE" }
                 
                 for (task in downloadTasks) {
                     val remoteTask = activeRemoteTasks.find { it.gid == task.gid }
                     if (remoteTask != null) {
                         val isComplete = remoteTask.status == "complete"
                         // Known aria2 states map to the local upper-case names; any other
                         // non-null state is upper-cased with `Locale.ROOT` so the result does not
                         // depend on the device locale.
                         taskDao.updateTaskProgress(
                             gid = remoteTask.gid,
                             status = when (remoteTask.status) {
                                 "active" -> "ACTIVE"
                                 "paused" -> "PAUSED"
                                 "error" -> "ERROR"
                                 "complete" -> "COMPLETED"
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
                              val historyTask = com.example.data.DownloadTaskEntity(
                                  gid = newGid,
                                  name = task.name,
                                  method = "download",
                                  url = targetUrl,
                                  token = null,
                                  status = "COMPLETED",
                                  totalLength = remoteTask.totalLength?.toLongOrNull() ?: task.totalLength,
                                  completedLength = remoteTask.completedLength?.toLongOrNull() ?: task.totalLength,
                                  downloadSpeed = 0L,
                                  uploadSpeed = 0L,
                                  connections = 0,
                                  dir = task.dir,
                                  errorCode = null,
                                  errorMessage = null,
                                  createdAt = task.createdAt,
                                  isArchived = true
                              )
                              // The deletion log is keyed by the old local gid, not by `newGid`,
                              // so the log still matches what the list showed.
                              db.deletedTaskLogDao().insertTask(
                                  com.example.data.DeletedTaskLogEntity(
                                      gid = task.gid,
                                      file_name = task.name,
                                      status = "COMPLETED",
                                      completed_at = nowSeconds
                                  )
                              )
                              taskDao.deleteTasksByGids(listOf(task.gid))
                              // Any existing row for the new gid is removed first, so the inserted
                              // history row is the only row under that gid.
                              if (newGid != task.gid) {
                                  taskDao.deleteTasksByGids(listOf(newGid))
                              }
                              taskDao.insertTask(historyTask)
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
}
