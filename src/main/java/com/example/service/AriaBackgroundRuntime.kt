/*
 * Keeps one process-wide set of download services that share a single IO coroutine scope and an
 * aria2 RPC client. Call ensureInitialized before reading repository, downloadEngine or
 * vpsToPhoneDownloader, or lateinit throws. Both downloaders get callbacks that put a
 * finished-file message into a state flow, which the UI can watch and reset with
 * clearCompletionEvent.
 */
package com.example.service

import android.content.Context
import com.example.data.AppDatabase
import com.example.data.AriaRepository
import com.example.engine.Aria2RpcClient
import com.example.engine.MultiSegmentDownloadEngine
import com.example.engine.VpsToPhoneDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AriaBackgroundRuntime {
    /**
     * Volatile so a read outside the lock sees the flag that ensureInitialized sets at its end.
     */
    @Volatile
    private var initialized = false

    val rpcClient = Aria2RpcClient()
    /**
     * SupervisorJob stops one failed child coroutine from cancelling the others in this scope.
     */
    val runtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds only the latest message. StateFlow skips equal values, so the same text twice in a row
     * is not emitted again unless cleared in between.
     */
    private val _completionEvents = MutableStateFlow<String?>(null)
    val completionEvents: StateFlow<String?> = _completionEvents.asStateFlow()

    lateinit var repository: AriaRepository
        private set
    lateinit var downloadEngine: MultiSegmentDownloadEngine
        private set
    lateinit var vpsToPhoneDownloader: VpsToPhoneDownloader
        private set

    fun clearCompletionEvent() {
        _completionEvents.value = null
    }

    @Synchronized
    fun ensureInitialized(context: Context) {
        // Synchronized together with this check makes repeated calls do nothing. The flag is set
        // last, so a throw partway through leaves it false and a later call tries again.
        if (initialized) return

        // The application context keeps this singleton from holding on to an activity.
        val appCtx = context.applicationContext
        val db = AppDatabase.getInstance(appCtx)
        repository = AriaRepository(db.ariaDao())
        downloadEngine = MultiSegmentDownloadEngine(
            appCtx,
            repository,
            runtimeScope,
            { _, fileName ->
                _completionEvents.value = "✓ Unduhan selesai & tersimpan di Download HP: $fileName"
            }
        )
        vpsToPhoneDownloader = VpsToPhoneDownloader(
            appCtx,
            repository,
            runtimeScope,
            { _, fileName, _ ->
                _completionEvents.value = "✓ Pindah ke HP Selesai - File ada di /sdcard/Download/$fileName"
            }
        )
        initialized = true
    }
}
