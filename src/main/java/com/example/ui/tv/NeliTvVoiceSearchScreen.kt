/*
 * The TV voice search that home opens on the remote's search or voice key. It listens at once
 * through the device's speech recognizer (the mic button listens again), shows the words as they
 * come, and puts the spoken phrase, a suggested phrase or typed text through
 * NeliTvVoiceSearchMatcher under the chosen filter: matching live channels, which play, and titles,
 * which open their detail page. Back closes it; leaving it stops the recognizer.
 */
package com.example.ui.tv

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.ui.screens.SearchMediaItem
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

private val suggestedVoicePhrases = listOf("Live Sports", "News", "Action Movies", "DJ Swahili", "Cartoons", "Music")

@Composable
fun NeliTvVoiceSearchScreen(
    channels: List<LiveChannel>,
    mediaCatalog: List<MediaContent>,
    onChannelSelected: (LiveChannel) -> Unit,
    onMediaSelected: (MediaContent) -> Unit,
    onQueryChanged: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val query = remember { mutableStateOf("") }
    val selectedFilter = remember { mutableStateOf(TvVoiceSearchFilter.ALL) }
    val voiceStatusMessage = remember { mutableStateOf("") }
    val directRecognizer = remember { mutableStateOf<Any?>(null) }
    val isListeningDirect = remember { mutableStateOf(false) }
    val livePartialTranscript = remember { mutableStateOf("") }
    val results = remember(query.value, selectedFilter.value, channels, mediaCatalog) {
        NeliTvVoiceSearchMatcher.search(query.value, channels, mediaCatalog, selectedFilter.value)
    }
    val listen = {
        startDirectListening(context, directRecognizer, isListeningDirect, livePartialTranscript) { phrase ->
            if (phrase == null) {
                voiceStatusMessage.value = "Didn't catch that. Press the mic to try again."
            } else {
                ShowVoiceResultsAction(phrase, onQueryChanged, query, voiceStatusMessage).invoke()
            }
        }
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) listen() else voiceStatusMessage.value = "Allow the microphone to search by voice."
    }
    val listenWithMic = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            listen()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    LaunchedEffect(Unit) { listenWithMic() }
    DisposableEffect(Unit) { DirectListeningDisposable(directRecognizer, isListeningDirect, livePartialTranscript) }
    BackHandler(onBack = onClose)

    val filters = remember { TvVoiceSearchFilter.entries.toList() }
    val filterItem = remember(filters) { NeliTvVoiceSearchFilterItemContent(filters, selectedFilter) }
    val chipItem = remember { ChipItemContent(suggestedVoicePhrases, query, onQueryChanged, voiceStatusMessage) }
    val channelItem = remember(results.channels, onChannelSelected) { NeliTvVoiceSearchChannelItemContent(results.channels, onChannelSelected) }
    val mediaItem = remember(results.media, onMediaSelected) { SearchMediaItem(results.media, onMediaSelected) }

    Column(
        modifier = modifier
            .background(Color(0xFF05070E))
            .padding(horizontal = 40.dp, vertical = 28.dp)
            .testTag("tv_voice_search_screen"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .tvGeminiFocusable(shape = CircleShape, onClick = {
                        if (isListeningDirect.value) stopDirectListening(directRecognizer, isListeningDirect, livePartialTranscript) else listenWithMic()
                    })
                    .clip(CircleShape)
                    .background(if (isListeningDirect.value) NeliMagenta else Color(0xFF14192B))
                    .testTag("tv_voice_mic_button"),
                contentAlignment = Alignment.Center
            ) {
                Icon(if (isListeningDirect.value) Icons.Default.Mic else Icons.Default.MicOff, "Search by voice", tint = Color.White)
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = { updateQuery(onQueryChanged, query, it) },
                placeholder = voiceSearchPlaceholder,
                leadingIcon = searchLeadingIcon,
                trailingIcon = if (query.value.isNotEmpty()) {
                    { IconButton(onClick = { updateQuery(onQueryChanged, query, "") }, content = clearSearchIcon) }
                } else null,
                singleLine = true,
                modifier = Modifier.width(560.dp).testTag("tv_voice_query")
            )
        }
        // While listening the words heard so far show; otherwise the last status.
        Text(
            text = if (isListeningDirect.value) livePartialTranscript.value.ifBlank { "Listening..." } else voiceStatusMessage.value,
            color = NeliTextSecondary,
            fontSize = 14.sp,
            modifier = Modifier.testTag("tv_voice_status")
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(
                filters.size,
                NeliTvVoiceSearchItemKey({ (it as TvVoiceSearchFilter).name }, filters),
                NeliTvVoiceSearchItemContentType(NeliTvVoiceSearchNullKey, filters)
            ) { index -> filterItem(this, index) }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (query.value.isBlank()) {
                item { Text("Try saying", color = NeliTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(
                            suggestedVoicePhrases.size,
                            ChipItemKeyLookup({ it as String }, suggestedVoicePhrases),
                            ChipItemContentTypeLookup(ChipItemsNullContentType, suggestedVoicePhrases)
                        ) { index -> with(chipItem) { invoke(index) } }
                    }
                }
                item(content = itemSpacer)
            }
            if (results.channels.isNotEmpty()) {
                item { Text("Live TV", color = NeliTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.testTag("tv_voice_channel_results")) {
                        items(
                            results.channels.size,
                            ResultItemKeyLookup({ (it as LiveChannel).id }, results.channels),
                            ResultItemContentTypeLookup(ResultItemsNullContentType, results.channels)
                        ) { index -> channelItem(this, index) }
                    }
                }
            }
            if (results.media.isNotEmpty()) {
                item { Text("Movies & Series", color = NeliTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(
                            results.media.size,
                            ResultItemKeyLookup({ (it as MediaContent).id }, results.media),
                            ResultItemContentTypeLookup(ResultItemsNullContentType, results.media)
                        ) { index -> mediaItem(this, index) }
                    }
                }
            }
            if (query.value.isNotBlank() && results.totalCount == 0) {
                item { Text("Nothing found for \"${results.cleanedQuery}\"", color = NeliTextSecondary, fontSize = 14.sp) }
            }
        }
    }
}

/**
 * Starts one listening session of the device's recognizer, held in directRecognizer so that
 * stopDirectListening (the mic button, or DirectListeningDisposable when the screen goes) ends it.
 * Partial words go to livePartialTranscript; the best final phrase, or null on an error or
 * silence, goes to onHeard once the session has ended.
 */
private fun startDirectListening(
    context: Context,
    directRecognizer: MutableState<Any?>,
    isListeningDirect: MutableState<Boolean>,
    livePartialTranscript: MutableState<String>,
    onHeard: (String?) -> Unit
) {
    stopDirectListening(directRecognizer, isListeningDirect, livePartialTranscript)
    val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
    recognizer.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
        override fun onPartialResults(partialResults: Bundle?) {
            partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                ?.takeIf { it.isNotBlank() }?.let { livePartialTranscript.value = it }
        }
        override fun onResults(results: Bundle?) {
            val phrase = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
            stopDirectListening(directRecognizer, isListeningDirect, livePartialTranscript)
            onHeard(phrase?.takeIf { it.isNotBlank() })
        }
        override fun onError(error: Int) {
            stopDirectListening(directRecognizer, isListeningDirect, livePartialTranscript)
            onHeard(null)
        }
    })
    directRecognizer.value = recognizer
    isListeningDirect.value = true
    recognizer.startListening(
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    )
}
