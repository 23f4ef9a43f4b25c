package com.example.ui

import com.example.data.MediaContentRepository

internal suspend fun NeliViewModel.syncCatalog() {
    MediaContentRepository.syncLocalJsonCatalogWithTmdb(appContext, false)
}
