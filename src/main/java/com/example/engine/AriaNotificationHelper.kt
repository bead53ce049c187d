/*
 * Builds and posts the app's download notifications on one low-importance channel. Progress
 * notifications are posted under gid.hashCode() with no tag. Results reuse that id under
 * RESULT_TAG, and showResult first cancels the untagged progress entry, so a finished or failed
 * task shows only its result. Buttons are PendingIntents that start AriaDownloadService with an
 * action and the gid as an extra. buildForegroundServiceNotification only returns a Notification,
 * and the caller posts it.
 */
package com.example.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.data.FormatUtils
import com.example.service.AriaDownloadService

/**
 * The app's notifications: one progress notification per task (its Jeda/Batal buttons go to
 * AriaDownloadService), the finished or failed result under the same id with its own tag, and the
 * foreground service's summary.
 */
class AriaNotificationHelper(private val context: Context) {
    /**
     * Every notify and cancel in this helper goes through this manager.
     */
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels exist only from API 26. Creating the channel again on each construction leaves
        // the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Unduhan", NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun showDownloadProgress(taskId: String, fileName: String, completed: Long, total: Long, speed: Long, connections: Int) {
        // Example: 250 of 1000 bytes gives 25. A total of 0 or less gives -1, which shows as an
        // indeterminate bar.
        val percent = if (total > 0) (completed * 100 / total).toInt() else -1
        showProgressNotification(
            taskId, fileName, percent,
            "${FormatUtils.formatBytes(completed)} / ${if (total > 0) FormatUtils.formatBytes(total) else "?"} • " +
                "${FormatUtils.formatSpeed(speed)} • ${connections}x koneksi"
        )
    }

    /** [percent] -1 shows a running bar without a value. */
    fun showProgressNotification(gid: String, fileName: String, percent: Int, text: String) {
        // A negative percent is clamped to 0 and marks the bar indeterminate. Only-alert-once
        // keeps repeated updates from alerting again.
        val notification = builder(fileName, text, android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent.coerceIn(0, 100), percent < 0)
            .addAction(0, "Jeda", serviceIntent(AriaDownloadService.ACTION_PAUSE_TASK, gid))
            .addAction(0, "Batal", serviceIntent(AriaDownloadService.ACTION_CANCEL_TASK, gid))
            .build()
        // Posting again with the same id replaces the earlier progress notification instead of
        // adding another one.
        manager.notify(gid.hashCode(), notification)
    }

    fun showDownloadCompleted(gid: String, fileName: String, totalBytes: Long, path: String, checksum: String = "") {
        // Only a 64-character checksum adds the SHA-256 line, so the default empty string adds
        // nothing.
        val hash = if (checksum.length == 64) "\nSHA-256: $checksum" else ""
        showResult(gid, builder("Unduhan selesai: $fileName", "${FormatUtils.formatBytes(totalBytes)} • $path$hash", android.R.drawable.stat_sys_download_done))
    }

    fun showVpsDownloadCompleted(taskId: String, fileName: String, totalBytes: Long, vpsHost: String, savePath: String) {
        showResult(taskId, builder("Selesai di VPS ($vpsHost): $fileName", "${FormatUtils.formatBytes(totalBytes)} • $savePath", android.R.drawable.stat_sys_download_done))
    }

    fun showDownloadFailed(taskId: String, fileName: String, errorMessage: String) {
        showResult(taskId, builder("Unduhan gagal: $fileName", errorMessage, android.R.drawable.stat_notify_error))
    }

    fun cancelProgressNotification(gid: String) = manager.cancel(gid.hashCode())

    // The single-stream download's spellings.
    fun updateProgressNotification(gid: String, fileName: String, progressPercent: Int, speedKbps: Long) =
        showProgressNotification(gid, fileName, progressPercent, "$speedKbps KB/s")

    fun completeDownloadNotification(gid: String, fileName: String) =
        showResult(gid, builder("Unduhan selesai: $fileName", fileName, android.R.drawable.stat_sys_download_done))

    fun errorDownloadNotification(gid: String, fileName: String, message: String) = showDownloadFailed(gid, fileName, message)

    fun buildForegroundServiceNotification(
        activeCount: Int,
        completedBytes: Long,
        totalBytes: Long,
        speedBps: Long,
        primaryGid: String,
        primaryTitle: String
    ): Notification {
        // With no known total, the bar becomes indeterminate and this 0 is ignored.
        val percent = if (totalBytes > 0) (completedBytes * 100 / totalBytes).toInt().coerceIn(0, 100) else 0
        val builder = builder(
            "$activeCount unduhan aktif • ${FormatUtils.formatSpeed(speedBps)}",
            primaryTitle, android.R.drawable.stat_sys_download
        ).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, percent, totalBytes <= 0)
        // A blank primaryGid gets no per-task pause button. The pause-all button is always added,
        // with an empty gid.
        if (primaryGid.isNotBlank()) builder.addAction(0, "Jeda", serviceIntent(AriaDownloadService.ACTION_PAUSE_TASK, primaryGid))
        return builder.addAction(0, "Jeda Semua", serviceIntent(AriaDownloadService.ACTION_PAUSE_ALL, "")).build()
    }

    private fun showResult(gid: String, builder: NotificationCompat.Builder) {
        cancelProgressNotification(gid)
        // The tag keeps this entry separate from the progress entry under the same id. Auto-cancel
        // removes it when tapped.
        manager.notify(RESULT_TAG, gid.hashCode(), builder.setAutoCancel(true).build())
    }

    private fun builder(title: String, text: String, icon: Int) = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))

    /**
     * The request code is gid.hashCode(), and FLAG_UPDATE_CURRENT refreshes the extras of a
     * matching PendingIntent. Pause and cancel for one gid have different actions, so they stay
     * distinct intents.
     */
    private fun serviceIntent(action: String, gid: String): PendingIntent = PendingIntent.getService(
        context, gid.hashCode(),
        Intent(context, AriaDownloadService::class.java).setAction(action).putExtra(AriaDownloadService.EXTRA_GID, gid),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    companion object {
        /** An error that stays in the shade until the user dismisses it, under the task's name. */
        fun repostPersistentErrorNotification(context: Context, taskName: String, message: String) = AriaNotificationHelper(context).run {
            // A new helper is built for this one call. The task name goes where showResult expects
            // a gid, so the id is taskName.hashCode().
            showResult(taskName, builder("Unduhan: $taskName", message, android.R.drawable.stat_notify_error))
        }

        private const val CHANNEL_ID = "aria_downloads"
        private const val RESULT_TAG = "hasil"
    }
}
