/*
 * Orders download tasks by ascending queue position when sorting.
 */
package com.example.ui.viewmodel

import com.example.data.DownloadTaskEntity

private class QueuePositionComparator : Comparator<DownloadTaskEntity> {
    /**
     * Equal positions compare as zero.
     */
    override fun compare(a: DownloadTaskEntity, b: DownloadTaskEntity): Int =
        compareValues(a.queuePosition, b.queuePosition)
}
