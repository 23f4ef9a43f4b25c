/*
 * Runs one assistant command for the in-app host: the host's plain lists are handed to
 * runNeliAiCommand, which builds the snapshot, asks the engine, runs the action and speaks.
 */
package com.example.ai

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import com.example.model.MediaContent

object NeliAiCommandProcessor {
    suspend fun processNaturalCommand(
        query: String,
        inputMode: String,
        liveChannels: List<LiveChannel>,
        mediaCatalog: List<MediaContent>,
        downloads: List<DownloadedItemEntity>,
        currentUser: UserAccountEntity?,
        currentPlayingChannel: LiveChannel?,
        isTvDevice: Boolean,
        isSubscribed: Boolean,
        context: Context,
        voiceController: NeliAiVoiceController,
        onExecutedAction: (NeliAiAction) -> Unit
    ) = runNeliAiCommand(
        activeChannel = currentPlayingChannel,
        isSmartTv = isTvDevice,
        isPremiumActive = isSubscribed,
        context = context,
        clean = query,
        inputMode = inputMode,
        executeAction = onExecutedAction,
        voiceController = voiceController,
        downloads = mutableStateOf(downloads),
        liveChannels = mutableStateOf(liveChannels),
        mediaCatalog = mutableStateOf(mediaCatalog),
        currentUser = mutableStateOf(currentUser)
    )
}
