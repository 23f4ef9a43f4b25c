/*
 * Runs continuous speech dictation on Android by chaining short SpeechRecognizer sessions, and
 * publishes every change through one StateFlow of NeliDictationUiState. startDictation checks for
 * a recognizer component and posts launchRecognizerSegment to the main looper. Each segment's
 * listener appends final results to rawTranscript, reformats the whole transcript through
 * NeliVoiceDictationFormatter, and schedules the next segment while shouldKeepRecording stays
 * true. stopDictation or an unrecoverable error ends the loop, and stopDictation also pushes
 * non-blank text into a capped history that is stored as JSON in SharedPreferences. Settings are
 * read once at construction and written back through editPrefs, and release must come last because
 * it turns later starts and callbacks into no-ops.
 */
package com.example.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class NeliVoiceDictationController(
    private val context: Context
) {
    companion object {
        /**
         * loadInitialState and editPrefs share these keys and this file name, so renaming any of
         * them makes the values already stored unreadable.
         */
        private const val PREFS_NAME = "neli_flow_dictation_local_v1"
        private const val KEY_HISTORY_JSON = "local_history_json"
        private const val KEY_PRIVACY_OFFLINE = "privacy_offline_only"
        private const val KEY_AUTO_COPY = "auto_copy_enabled"
    }

    /**
     * The initial value reads SharedPreferences synchronously while the controller is being
     * constructed.
     */
    private val _uiState = MutableStateFlow(loadInitialState())
    val uiState: StateFlow<NeliDictationUiState> = _uiState.asStateFlow()

    /**
     * Every recognizer call is posted through this main-looper handler, because SpeechRecognizer
     * has to be used from the main thread.
     */
    private          val mainHandler = Handler(Looper.getMainLooper())
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Gates the segment loop: each delayed restart checks it again, so clearing it stops the chain
     * once the current segment ends.
     */
    private                var shouldKeepRecording = false
    /**
     * Zero means no session clock is running. The first start sets it, stop and clear reset it,
     * and it supplies the duration used for the words-per-minute estimate.
     */
    private var sessionStartElapsedMs = 0L
    /**
     * Set once by release and never cleared, so a released controller stays inert.
     */
    private var isReleased = false

    private fun loadInitialState(): NeliDictationUiState {
        // If the preferences can't be opened, prefs is null and both flags fall back to true with
        // an empty history.
        val prefs = try {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        } catch (_: Throwable) { null }

        val history: List<NeliDictationHistoryItem> = try {
            val raw = prefs?.getString(KEY_HISTORY_JSON, null).orEmpty()
            // History is stored as a JSON array of objects. A missing or blank value gives an
            // empty list, and malformed JSON is caught below and also gives an empty list.
            if (raw.isBlank()) emptyList()
            else {
                val array = JSONArray(raw)
                // Non-object items and entries with blank text are dropped.
                List(array.length()) { array.optJSONObject(it) }.filterNotNull().map {
                    NeliDictationHistoryItem(
                        id = it.optLong("id"),
                        text = it.optString("text"),
                        createdAt = it.optLong("createdAt"),
                        wordCount = it.optInt("wordCount"),
                        languageTag = it.optString("languageTag")
                    )
                }.filter { it.text.isNotBlank() }
            }
        } catch (_: Throwable) { emptyList() }

        return NeliDictationUiState(
            privacyOfflineOnly = prefs?.getBoolean(KEY_PRIVACY_OFFLINE, true) ?: true,
            autoCopyEnabled = prefs?.getBoolean(KEY_AUTO_COPY, true) ?: true,
            recentHistory = history
        )
    }

    /**
     * 🎙️ Start continuous, free-form speech dictation.
     */
    fun startDictation() {
        // After release, every start request is ignored.
        if (isReleased) return
        val component = NeliAiVoiceController.resolveExternalSpeechComponent(context)
        // With no component there is nothing to bind a recognizer to, so only the status changes
        // and the loop never starts.
        if (component == null) {
            _uiState.value = _uiState.value.copy(
                isRecording = false,
                statusMessage = "Speech-to-text engine not available on this emulator — install on a real Android phone to dictate."
            )
            return
        }

        shouldKeepRecording = true
        // Only the first start of a session stamps the clock, so resuming without a stop keeps
        // measuring from the original start.
        if (sessionStartElapsedMs == 0L) {
            sessionStartElapsedMs = SystemClock.elapsedRealtime()
        }

        // Only partialText is cleared. rawTranscript is kept, so a resumed session appends to the
        // earlier text.
        _uiState.value = _uiState.value.copy(
            isRecording = true,
            partialText = "",
            statusMessage = if (_uiState.value.privacyOfflineOnly) {
                "Private On-Device Dictation active — speak naturally..."
            } else {
                "Flow Dictation active — speak naturally..."
            }
        )

        // The privacy flag is read when the post runs, not when startDictation is called.
        mainHandler.post {
            launchRecognizerSegment(component, _uiState.value.privacyOfflineOnly)
        }
    }

    /**
     * ⏸️ Pause ongoing continuous loop (keeps accumulated transcript safe).
     */
    fun stopDictation() {
        // The flag is cleared before teardown so that onResults and onError, firing during cancel,
        // don't schedule another segment.
        shouldKeepRecording = false
        // The recognizer is stopped and cancelled but not destroyed, so the next
        // launchRecognizerSegment can reuse it.
        mainHandler.post {
            try {
                speechRecognizer?.stopListening()
            } catch (_: Throwable) {}
            try {
                speechRecognizer?.cancel()
            } catch (_: Throwable) {}
        }

        val state = _uiState.value
        // This snapshot is taken before copyToClipboard runs. The status that copy sets is then
        // replaced by the final update below.
        val cleanText = state.cleanedText.trim()
        
        // If there is content, save it to history automatically!
        if (cleanText.isNotBlank()) {
            saveToLocalHistory(cleanText)
            if (state.autoCopyEnabled) {
                copyToClipboard(cleanText)
            }
        }

        // Resetting the clock makes the next startDictation begin a fresh timing window.
        sessionStartElapsedMs = 0L
        _uiState.value = _uiState.value.copy(
            isRecording = false,
            rmsDb = 0f,
            partialText = "",
            statusMessage = if (cleanText.isNotBlank() && state.autoCopyEnabled) {
                "Cleaned & copied to clipboard! Paste into any app."
            } else {
                "Dictation paused. Tap mic to continue."
            }
        )
    }

    /**
     * ✍️ Type, paste, or edit raw text manually in the editor; updates the word count.
     */
    fun updateManualText(edited: String) {
        val clean = edited.trim()
        // Splits on whitespace and counts only tokens with a letter or digit. For example, "Hi —
        // there 42" counts as 3 because the dash is skipped, and an empty string splits to [""],
        // which counts as 0.
        val words = clean.split(Regex("\\s+")).count { it.any { c -> c.isLetterOrDigit() } }
        
        // Raw and cleaned text are both set to the edit, so a later cleanup or preset switch
        // reformats the manual text.
        _uiState.value = _uiState.value.copy(
            rawTranscript = edited,
            cleanedText = edited,
            wordCount = words
        )
    }

    /**
     * ✨ Run the raw text through the local cleanup formatter manually.
     */
    fun applyCleanupNow() {
        val state = _uiState.value
        // Falls back to cleanedText when there is no raw transcript. Passing 0 as duration gives
        // the formatter no timing to work with.
        val raw = state.rawTranscript.ifBlank { state.cleanedText }
        val formatted = NeliVoiceDictationFormatter.cleanDictatedText(
            rawText = raw,
            preset = state.stylePreset,
            durationMs = 0L
        )
        
        _uiState.value = state.copy(
            cleanedText = formatted.cleanedText,
            wordCount = formatted.wordCount,
            estimatedWpm = formatted.estimatedWpm,
            removedFillersCount = formatted.removedFillersCount,
            statusMessage = "AI Flow cleanup applied (${formatted.removedFillersCount} fillers removed)."
        )
    }

    /**
     * 🎨 Instantly switch writing style formatting on-the-fly.
     */
    fun setStylePreset(preset: DictationStylePreset) {
        val state = _uiState.value
        val raw = state.rawTranscript.ifBlank { state.cleanedText }
        // Real elapsed time is passed only while a session clock is running, and 0 otherwise.
        val duration = if (sessionStartElapsedMs > 0) SystemClock.elapsedRealtime() - sessionStartElapsedMs else 0L
        
        val formatted = NeliVoiceDictationFormatter.cleanDictatedText(
            rawText = raw,
            preset = preset,
            durationMs = duration
        )
        
        _uiState.value = _uiState.value.copy(
            stylePreset = preset,
            cleanedText = formatted.cleanedText.ifBlank { state.cleanedText },
            wordCount = if (formatted.cleanedText.isNotBlank()) formatted.wordCount else state.wordCount
        )
    }

    /**
     * 🔐 Local privacy toggle (prefers offline recognition).
     */
    fun setPrivacyOfflineOnly(enabled: Boolean) {
        // A segment already running keeps its old offline preference, because each launch reads
        // privacyOfflineOnly only when it starts.
        _uiState.value = _uiState.value.copy(
            privacyOfflineOnly = enabled,
            statusMessage = if (enabled) {
                "Superwhisper Privacy Mode ON: Prefers offline on-device speech engine."
            } else {
                "Cloud-Assisted Mode ON: Supports wider vocabulary & Swahili online."
            }
        )
        editPrefs { it.putBoolean(KEY_PRIVACY_OFFLINE, enabled) }
    }

    fun setAutoCopyEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(autoCopyEnabled = enabled)
        editPrefs { it.putBoolean(KEY_AUTO_COPY, enabled) }
    }

    fun toggleLanguage() {
        val current = _uiState.value.languageTag
        // Any tag other than "en-US" toggles to "en-US". The new tag applies from the next
        // segment, since the intent reads languageTag at launch.
        val next = if (current == "en-US") "sw-TZ" else "en-US"
        _uiState.value = _uiState.value.copy(
            languageTag = next,
            statusMessage = if (next == "sw-TZ") "Dictation language: Kiswahili (TZ)" else "Dictation language: English (US)"
        )
    }

    fun clearCurrentText() {
        // Clears the text and restarts the session clock (or resets it when not recording), but
        // leaves history and settings alone.
        sessionStartElapsedMs = if (shouldKeepRecording) SystemClock.elapsedRealtime() else 0L
        _uiState.value = _uiState.value.copy(
            rawTranscript = "",
            partialText = "",
            cleanedText = "",
            wordCount = 0,
            estimatedWpm = 0,
            removedFillersCount = 0,
            statusMessage = "Cleared. Ready to dictate."
        )
    }

    /**
     * 📋 Copy cleaned content to system clipboard so users can paste
     * it into any app.
     */
    fun copyToClipboard(text: String = _uiState.value.cleanedText): Boolean {
        val clean = text.trim()
        // If the text is blank after trimming, this returns false without touching the clipboard.
        if (clean.isBlank()) return false
        return try {
            val clipboard = context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                ?: return false
            clipboard.setPrimaryClip(ClipData.newPlainText("Neli Flow Dictation", clean))
            // The status changes only after setPrimaryClip succeeds. A missing service or any
            // exception returns false.
            _uiState.value = _uiState.value.copy(
                statusMessage = "Copied! Paste directly into WhatsApp, Gmail, or Notes."
            )
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 🔗 Opens the system share chooser with the text so it can be sent
     * to any other Android app.
     */
    fun shareAcrossApps(text: String = _uiState.value.cleanedText): Boolean {
        val clean = text.trim()
        if (clean.isBlank()) return false
        return try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, clean)
                // NEW_TASK is needed because context may not be an Activity. The chooser is the
                // intent actually started, so it carries the flag too.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(intent, "Send Dictated Text")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun wipeLocalHistory() {
        _uiState.value = _uiState.value.copy(
            recentHistory = emptyList(),
            statusMessage = "All local dictation history permanently wiped."
        )
        // Stores "[]", which loadInitialState parses back into an empty list.
        editPrefs { it.putString(KEY_HISTORY_JSON, "[]") }
    }

    /**
     * The screen is leaving: dictation ends as stopDictation ends it, so the text reaches the
     * history, and then the controller is released.
     */
    fun onDispose() {
        if (!isReleased) stopDictation()
        release()
    }

    fun release() {
        isReleased = true
        shouldKeepRecording = false
        // Drops pending segment restarts and unrun stop posts before the final teardown is queued.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.post {
            try { speechRecognizer?.stopListening() } catch (_: Throwable) {}
            try { speechRecognizer?.cancel() } catch (_: Throwable) {}
            try { speechRecognizer?.destroy() } catch (_: Throwable) {}
            // Nulling the field is final, because isReleased blocks launchRecognizerSegment from
            // creating another recognizer.
            speechRecognizer = null
        }
    }

    // ─── Internal Continuous Speech Loop ───

    private fun launchRecognizerSegment(component: ComponentName, preferOffline: Boolean) {
        // Checked again here because segments are launched from delayed posts that may run after a
        // stop or release.
        if (isReleased || !shouldKeepRecording) return
        try {
            // One recognizer is reused across segments. On reuse, any in-flight recognition is
            // cancelled, then a new listener is attached that captures this segment's offline
            // choice.
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context, component)
                speechRecognizer?.setRecognitionListener(createDictationListener(component, preferOffline))
            } else {
                speechRecognizer?.cancel()
                speechRecognizer?.setRecognitionListener(createDictationListener(component, preferOffline))
            }

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                // Encourage pure free-form dictation
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, _uiState.value.languageTag)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, _uiState.value.languageTag)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Only one hypothesis is requested, and the listener reads only the first entry.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                
                // Superwhisper privacy-first policy mapping
                putExtra("android.speech.extra.PREFER_OFFLINE", preferOffline)
                
                // Super long silence grace period so users can pause to think!
                putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1400L)
                putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 950L)
            }
            
            speechRecognizer?.startListening(intent)
        } catch (_: Throwable) {
            // If creating or starting the recognizer throws, the loop ends and the UI shows that
            // it stopped.
            shouldKeepRecording = false
            _uiState.value = _uiState.value.copy(
                statusMessage = "Could not start dictation microphone.",
                isRecording = false
            )
        }
    }

    private fun createDictationListener(component: ComponentName, attemptedOffline: Boolean): RecognitionListener {
        return object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {
                if (shouldKeepRecording) {
                    // RMS is clamped to 0..12, so -2 dB shows as 0 and 15 dB as 12. Once recording
                    // stops, the 0 volume that stopDictation sets isn't overwritten.
                    _uiState.value = _uiState.value.copy(rmsDb = rmsdB.coerceIn(0f, 12f))
                }
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onPartialResults(partialResults: Bundle?) {
                if (!shouldKeepRecording) return
                val parts = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                    .orEmpty()
                // Blank partials are ignored, so the previous partial text stays on screen.
                if (parts.isNotBlank()) {
                    _uiState.value = _uiState.value.copy(partialText = parts)
                }
            }

            override fun onResults(results: Bundle?) {
                // Only release blocks merging, so a final result that arrives after stopDictation
                // is still appended here.
                if (isReleased) return
                val clean = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                    .orEmpty()

                if (clean.isNotBlank()) {
                    val state = _uiState.value
                    // Segments are joined with one space, so "hello" followed by "world" becomes
                    // "hello world".
                    val mergedRaw = if (state.rawTranscript.isBlank()) {
                        clean
                    } else {
                        "${state.rawTranscript} $clean"
                    }
                    // Uses 1200 ms when no session clock is running. The whole merged transcript
                    // is reformatted on every result, not just the new segment.
                    val durationMs = if (sessionStartElapsedMs > 0) SystemClock.elapsedRealtime() - sessionStartElapsedMs else 1200L
                    
                    val formatted = NeliVoiceDictationFormatter.cleanDictatedText(
                        rawText = mergedRaw,
                        preset = state.stylePreset,
                        durationMs = durationMs
                    )
                    
                    _uiState.value = _uiState.value.copy(
                        rawTranscript = mergedRaw,
                        cleanedText = formatted.cleanedText,
                        wordCount = formatted.wordCount,
                        estimatedWpm = formatted.estimatedWpm,
                        removedFillersCount = formatted.removedFillersCount,
                        partialText = ""
                    )

                    // Copy the cleaned text right away when auto-copy is on
                    if (state.autoCopyEnabled && formatted.cleanedText.isNotBlank()) {
                        // With auto-copy on, every segment's result updates the clipboard, not
                        // only the one at stop.
                        copyToClipboard(formatted.cleanedText)
                    }
                }

                // Start the next segment while dictation is still running
                if (shouldKeepRecording) {
                    // Waits 140 ms before launching the next segment, and checks again before
                    // launching in case a stop or release happened during the delay.
                    mainHandler.postDelayed({
                        if (shouldKeepRecording && !isReleased) {
                            launchRecognizerSegment(component, _uiState.value.privacyOfflineOnly)
                        }
                    }, 140L)
                }
            }

            override fun onError(error: Int) {
                if (isReleased) return
                
                // Recover from offline engine block by gracefully falling back to online one if needed
                val looksUnsupported = attemptedOffline && (
                    error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                        error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ||
                        error == SpeechRecognizer.ERROR_NETWORK ||
                        error == SpeechRecognizer.ERROR_CLIENT
                    )
                
                if (looksUnsupported) {
                    if (shouldKeepRecording) {
                        mainHandler.postDelayed({
                            if (shouldKeepRecording && !isReleased) {
                                // Retries this one segment online after 180 ms. Later segments go
                                // back to reading the privacy flag.
                                launchRecognizerSegment(component, false)
                            }
                        }, 180L)
                    }
                    return
                }

                when {
                    // No-match and speech-timeout errors mean silence, so the segment restarts
                    // after 220 ms while the UI stays in listening mode.
                    shouldKeepRecording && (
                        error == SpeechRecognizer.ERROR_NO_MATCH ||
                            error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                        ) -> {
                        // Quiet down! Just restart silently
                        mainHandler.postDelayed({
                            if (shouldKeepRecording && !isReleased) {
                                launchRecognizerSegment(component, _uiState.value.privacyOfflineOnly)
                            }
                        }, 220L)
                    }
                    else -> {
                        // Any other error, or any error after a stop, ends the loop and resets the
                        // listening state.
                        shouldKeepRecording = false
                        _uiState.value = _uiState.value.copy(
                            isRecording = false,
                            rmsDb = 0f,
                            partialText = "",
                            statusMessage = "Dictation stopped (tap mic to resume)."
                        )
                    }
                }
            }

            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        }
    }

    private fun saveToLocalHistory(entry: String) {
        val state = _uiState.value
        val history = state.recentHistory
        val now = System.currentTimeMillis()
        val item = NeliDictationHistoryItem(now, entry, now, state.wordCount, state.languageTag)
        // Moves the entry to the front and removes duplicates, so saving B into [A, B] gives [B,
        // A]. The list is then capped at the 15 newest entries.
        val updated = listOf(item) + history.filter { it.text != entry }
        val limited = updated.take(15)
        
        _uiState.value = _uiState.value.copy(recentHistory = limited)
        storeHistory(limited)
    }

    private fun storeHistory(items: List<NeliDictationHistoryItem>) {
        val array = JSONArray(items.map {
            JSONObject()
                .put("id", it.id)
                .put("text", it.text)
                .put("createdAt", it.createdAt)
                .put("wordCount", it.wordCount)
                .put("languageTag", it.languageTag)
        })
        editPrefs { it.putString(KEY_HISTORY_JSON, array.toString()) }
    }

    /** Puts a saved dictation back into the editor, as if it had been typed. */
    fun loadHistoryItem(item: NeliDictationHistoryItem) {
        updateManualText(item.text)
    }

    fun deleteLocalTask(id: Long) {
        val remaining = _uiState.value.recentHistory.filter { it.id != id }
        _uiState.value = _uiState.value.copy(recentHistory = remaining)
        storeHistory(remaining)
    }

    /**
     * Opens the preferences fresh on every call, and errors are swallowed. apply writes to disk
     * asynchronously.
     */
    private fun editPrefs(block: (SharedPreferences.Editor) -> Unit) {
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            block(editor)
            editor.apply()
        } catch (_: Throwable) {}
    }
}
