package com.example.ui

import com.example.data.local.DownloadedItemEntity

internal class NeliViewModelDownloadsByDateDesc : Comparator<DownloadedItemEntity> {
    override fun compare(o1: DownloadedItemEntity, o2: DownloadedItemEntity): Int {
        return compareValues(o2.downloadedAt, o1.downloadedAt)
    }
}
