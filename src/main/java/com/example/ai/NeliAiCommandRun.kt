/*
 * Runs one assistant command from start to finish. It reads the current downloads, channels,
 * catalog and user into a context snapshot and passes the snapshot with the cleaned message to the
 * engine. It then performs the returned action and speaks the reply. Each Compose State is read
 * once at call time, so changes made while the engine is working are not seen.
 */
package com.example.ai

import android.content.Context
import com.example.data.NeliAdminManager
import java.util.Calendar

suspend fun runNeliAiCommand(
    activeChannel: com.example.model.LiveChannel?,
    isSmartTv: Boolean,
    isPremiumActive: Boolean,
    context: Context,
    clean: String,
    inputMode: String,
    executeAction: (NeliAiAction) -> Unit,
    voiceController: NeliAiVoiceController,
    downloads: androidx.compose.runtime.State<List<com.example.data.local.DownloadedItemEntity>>,
    liveChannels: androidx.compose.runtime.State<List<com.example.model.LiveChannel>>,
    mediaCatalog: androidx.compose.runtime.State<List<com.example.model.MediaContent>>,
    currentUser: androidx.compose.runtime.State<com.example.data.local.UserAccountEntity?>,
) {
    // Turns the downloads into an id set so the engine can test membership directly.
    val downloadedMediaIds = downloads.value.map { it.id }.toSet()
    // Channels are reordered by the repository before the engine sees them.
    val prioritizedChannels = com.example.data.ChannelRepository.getPrioritizedAllChannels(liveChannels.value)
    val snapshot = com.example.ai.NeliAiContextSnapshot(
        liveChannels = prioritizedChannels,
        mediaCatalog = mediaCatalog.value,
        activePlayerChannel = activeChannel,
        isSmartTv = isSmartTv,
        isPremiumActive = isPremiumActive,
        userName = currentUser.value?.realName ?: "",
        hourOfDay24 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
        isOnline = isDeviceOnline(context),
        isOutsideApp = false,
        downloadedMediaIds = downloadedMediaIds,
        downloadedItems = downloads.value.map {
            // Only id, title and type are copied into the engine's view of each download.
            com.example.ai.NeliAiDownloadedItem(
                id = it.id,
                title = it.title,
                type = it.type
            )
        },
        watchedWithin30DaysIds = com.example.ai.NeliAiMemoryStore.getWatchedMovieIdsWithin30Days(),
        isChannelLockedCheck = { channel ->
            NeliAdminManager.isChannelLockedForUser(
                channel.id,
                channel,
                currentUser.value,
                isPremiumActive,
                context = context
            )
        }
    )
    // The engine gets the snapshot, the message and the input mode.
    val response = com.example.ai.NeliAiEngine.processCommand(
        message = clean,
        snapshot = snapshot,
        context = context,
        inputMode = inputMode
    )
    // Keep the microphone open when a follow-up is expected or after the wake greeting
    val keepMicOpen = response.expectsFollowUp || response.action is com.example.ai.NeliAiAction.WakeGreeting
    // The action is run before the reply is handed to speech.
    executeAction(response.action)
    voiceController.speak(response.replySpeech, keepMicOpen, response.replyText)
}
