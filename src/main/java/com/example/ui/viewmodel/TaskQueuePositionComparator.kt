package com.example.ui.viewmodel

import com.example.data.DownloadTaskEntity

/** Orders tasks by their stored queue position, ascending. */
class TaskQueuePositionComparator : Comparator<DownloadTaskEntity> {
    /**
     * Equal positions return 0, so their order depends on the sort used.
     */
    override fun compare(a: DownloadTaskEntity, b: DownloadTaskEntity): Int =
        a.queuePosition.compareTo(b.queuePosition)
}
