/*
 * Orders download tasks by ascending queuePosition; tasks with equal positions compare as zero.
 */
package com.example.engine

import com.example.data.DownloadTaskEntity

internal class QueuePositionComparator : Comparator<DownloadTaskEntity> {
    override fun compare(a: DownloadTaskEntity, b: DownloadTaskEntity): Int = compareValues(a.queuePosition, b.queuePosition)
}
