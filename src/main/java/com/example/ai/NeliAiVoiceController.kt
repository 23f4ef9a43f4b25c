/*
 * Runs an Android voice assistant loop: it speaks replies through the platform TextToSpeech
 * engine, takes spoken commands with a SpeechRecognizer bound to an external recognition service,
 * and in hands-free mode watches raw microphone loudness on a background thread before waking the
 * recognizer. Public calls, TTS progress callbacks and the loudness thread all post their work
 * onto one main-thread Handler, where voiceState, the command-window flag and the caption flags
 * change. A command window is bounded by a deadline field plus a posted timeout runnable.
 * Hands-free standby is re-armed by posting relistenRunnable after each reply, error or expiry.
 * Audio focus is taken only when pauseExternalAppsOnWake is set. Every posted block and callback
 * checks isReleased first, so release must be the last call.
 */
package com.example.ai

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Neli AI voice stack: system TTS for replies, SpeechRecognizer for commands and
 * a low-cost RMS gate for passive hands-free wake listening.
 */
class NeliAiVoiceController(
    private val context: Context,
    private val onRecognizedQuery: (String) -> Unit,
    /** Wake word heard; receives the command part after the wake word, or null when there is none. */
    private val onWakeWordDetected: (String?) -> Unit = {},
    /** Command window ended without a query (silence / timeout). */
    private val onCommandWindowExpired: () -> Unit = {},
    /**
     * Fired on the main thread when Neli's spoken reply begins (or, if speech is
     * skipped or fails, when its caption should be shown). [displayCaption] is the
     * text to caption.
     */
    private val onSpeechStarted: (String) -> Unit = {},
    /**
     * Fired when a spoken reply ends without a follow-up listen window, or when
     * [speak] skips speech entirely.
     */
    private val onSpeechFinished: () -> Unit = {}
) {
    // Recognizer, TTS and state-flow updates that start from callbacks are posted here, so they
    // run on the main looper in the order they were posted.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Created lazily on the first listen and reused for every later session; only release destroys
    // it and sets it back to null.
    private var speechRecognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    // Set only by the TTS init callback, after language, voice, pitch, rate and listener are
    // configured. Until then speak takes the path that shows the caption without speaking.
    private var isTtsReady = false
    // Once true it never goes back to false. Runnables and callbacks that were already queued see
    // it and do nothing.
    private var isReleased = false

    /** Open a command window once the current utterance finishes. */
    @Volatile
    private var pendingListenFollowUpAfterSpeech = false

    // The caption for the single utterance currently queued. speak writes it on the main thread,
    // and onStart, onDone or onError reads it to fire onSpeechStarted. Only one caption is held,
    // which matches speak flushing the TTS queue each time.
    @Volatile
    private var pendingDisplayCaption = ""

    // The cast is null-safe, and both focus methods do nothing when no AudioManager is returned.
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    // Tracks whether a request was granted. A second acquire then does nothing, and abandon is a
    // no-op when nothing is held. A denied request leaves it false, so the next acquire tries
    // again.
    private var hasTransientAudioFocus = false
    // Kept so the same request object can be handed to abandonAudioFocusRequest on API 26 and
    // above.
    private var audioFocusRequest: AudioFocusRequest? = null

    // --- PUBLIC API ---

    private val _isSpeechAvailable = MutableStateFlow(
        resolveExternalSpeechComponent(context) != null ||
            runCatching { SpeechRecognizer.isRecognitionAvailable(context) }.getOrDefault(false)
    )
    // The starting value is true if an external recognition service resolves or the platform
    // reports recognition as available. Each listen attempt later overwrites it with whether the
    // external component resolves.
    val isSpeechAvailable: StateFlow<Boolean> = _isSpeechAvailable.asStateFlow()

    /** Current voice UI state. */
    private val _voiceState = MutableStateFlow<NeliAiVoiceState>(NeliAiVoiceState.Idle)
    // Collectors observe Idle, HandsFreeStandby, Listening, Thinking, Speaking and Notice as the
    // controller moves between them. Listening and Speaking also carry levels for visual
    // animation.
    val voiceState: StateFlow<NeliAiVoiceState> = _voiceState.asStateFlow()

    /** True after wake word until command finishes, times out, or fails. */
    @Volatile
    var isInActiveCommandWindow: Boolean = false
        // Only the controller changes this flag. startActiveCommandWindow sets it, and so does
        // speak when a follow-up is requested. Timeout, results, recognizer errors, setThinking,
        // stopListening, startPassiveWakeListening, release, and speak or stopSpeaking replacing a
        // follow-up reply clear it.
        private set

    // Runs when the posted timeout elapses. The guard makes a stale post do nothing if the window
    // already closed another way. Example: a 30 000 ms window with no speech closes at 30 s, fires
    // onCommandWindowExpired and, in hands-free mode, re-arms standby 700 ms later.
    private val commandWindowTimeoutRunnable = Runnable {
        if (!isReleased && isInActiveCommandWindow) {
            isInActiveCommandWindow = false
            shutdownActiveMicNow()
            abandonTransientAudioFocus()
            _voiceState.value = if (handsFreeActive) NeliAiVoiceState.HandsFreeStandby else NeliAiVoiceState.Idle
            onCommandWindowExpired()
            if (handsFreeActive) {
                // Re-arming goes through relistenRunnable, which checks again that hands-free is
                // still on and no new window opened during the delay.
                scheduleHandsFreeStandby(700L)
            }
        }
    }

    // When false, speak skips TTS but still fires the caption and either opens the follow-up
    // window or finishes.
    var voiceReplyEnabled = true

    // When on, the wake gate enables hardware noise suppression / echo cancellation
    // and the recognizer is asked not to prefer offline recognition.
    var voiceCancellationEnabled = true

    /** Take transient audio focus (pausing other apps) on wake and while speaking. */
    var pauseExternalAppsOnWake = false

    /**
     * When true, passive results only count if they contain the wake phrase.
     * When false, any passive phrase is treated as a command.
     */
    @Volatile
    var passiveWakeWordGateEnabled: Boolean = false

    /**
     * Hands-free / always-listening mode. While true, the controller returns to
     * a passive standby state after each utterance and keeps re-arming the
     * wake listener.
     */
    var handsFreeActive: Boolean = false
        set(value) {
            // Turning hands-free off stops the loudness gate, the pending re-arm and the command
            // timeout. The state is reset only if it was HandsFreeStandby, so Listening, Speaking
            // or Thinking stay untouched. Turning it on does nothing here;
            // startPassiveWakeListening starts the standby.
            field = value
            if (!value) {
                stopQuietVadMonitor()
                cancelPendingRelisten()
                cancelCommandTimeout()
                if (_voiceState.value is NeliAiVoiceState.HandsFreeStandby) {
                    _voiceState.value = NeliAiVoiceState.Idle
                }
            }
        }

    /**
     * Time of the last passive listen that heard no wake word; the RMS gate
     * ignores the mic for a short cooldown after it.
     */
    @Volatile
    private var lastFalseWakeElapsedMs: Long = 0L

    // Holds the gate thread only as a reference. stopQuietVadMonitor clears it without waiting;
    // the thread exits by itself once its loop sees vadRunning false.
    @Volatile
    private var vadThread: Thread? = null
    // One flag guards against starting a second gate and also drives the gate loop. It is set
    // before the thread starts and cleared by stopQuietVadMonitor, by the loop when it triggers,
    // or by an exception.
    private val vadRunning = AtomicBoolean(false)

    // The only re-arm runnable. scheduleHandsFreeStandby removes any earlier copy first, so at
    // most one is pending. It checks its conditions again when it runs because hands-free may have
    // been turned off or a window opened during the delay.
    private val relistenRunnable = Runnable {
        if (!isReleased && handsFreeActive && !isInActiveCommandWindow) {
            enterQuietStandbyOrFallback()
        }
    }

    // Engine creation is asynchronous, and the configuration happens in the status callback. Any
    // construction failure is swallowed, which leaves isTtsReady false for the controller's
    // lifetime.
    private fun initTts() {
        runCatching {
            tts = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS && !isReleased) {
                    // The engine is read back from the field. If it is null at this point the
                    // setup is skipped and TTS never becomes ready.
                    val engine = tts ?: return@TextToSpeech
                    engine.language = Locale.US
                    runCatching {
                        // Choosing a voice may throw or return null; either way the engine keeps
                        // its default voice for Locale.US.
                        val female = pickBestEnergeticFemaleVoice(engine.voices)
                        if (female != null) {
                            engine.voice = female
                        }
                    }
                    engine.setPitch(NELI_VOICE_PITCH)
                    engine.setSpeechRate(NELI_VOICE_SPEECH_RATE)
                    engine.setOnUtteranceProgressListener(createUnifiedTtsListener())
                    isTtsReady = true
                    // A 1 ms silent utterance warms the engine. Its own id is filtered out in
                    // every listener callback, so it never changes the state or fires captions.
                    runCatching { engine.playSilentUtterance(1L, TextToSpeech.QUEUE_FLUSH, PREWARM_UTTERANCE_ID) }
                }
            }
        }
    }

    /**
     * Flip to true once Neli has *actually begun* speaking and we have fired
     * [onSpeechStarted] for [pendingDisplayCaption]. Reset to false on each new
     * [speak]. This lets the error paths fire the caption callback exactly once
     * (only if it hasn't already fired from onStart) so a reply is never left with
     * no spoken-text caption recorded — without double-logging the common case.
     */
    @Volatile
    private var speechCaptionDispatched = false

    /**
     * Pulses the Speaking level every 65 ms while Neli talks; stops once the
     * state leaves Speaking or the controller is released.
     */
    private val speakingBeatRunnable: Runnable = object : Runnable {
        // Stops the pulse chain by returning without reposting once the state is no longer
        // Speaking or the controller is released.
        override fun run() {
            if (isReleased) return
            val current = _voiceState.value
            if (current !is NeliAiVoiceState.Speaking) return
            // The level is 0.55 + 0.45·sin(tick·0.85), clamped to 0.18..1. Tick 1 gives about
            // 0.888 and tick 4 about 0.435. The lowest raw value, 0.10, is lifted to 0.18.
            speakingBeatTick++
            val beat = (0.55f + 0.45f * sin(speakingBeatTick * 0.85).toFloat()).coerceIn(0.18f, 1f)
            _voiceState.value = current.copy(beatAmplitude = beat)
            // Reposts itself every 65 ms. onDone, onError, stopSpeaking and release also remove it
            // directly.
            mainHandler.postDelayed(this, 65L)
        }
    }
    // Never reset; only the phase of the sine depends on it.
    private var speakingBeatTick = 0

    /**
     * TTS progress callbacks arrive on a binder thread; each is handed to the main
     * thread, where the Speaking state, captions and follow-up listening are driven.
     */
    private fun createUnifiedTtsListener(): UtteranceProgressListener {
        // Each callback ignores the prewarm id, then does its work in a post to mainHandler, so
        // the state changes never race with speak or the recognizer callbacks.
        return object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                // The silent prewarm utterance must not show Speaking or fire a caption.
                if (utteranceId == PREWARM_UTTERANCE_ID) return
                mainHandler.post {
                    if (isReleased) return@post
                    val caption = pendingDisplayCaption
                    // Set before the callback so the fallbacks in onDone and onError, and in
                    // speak's failure path, do not caption the same reply a second time.
                    speechCaptionDispatched = true
                    // Speaking starts at level 0.76 until the first beat replaces it.
                    _voiceState.value = NeliAiVoiceState.Speaking(caption, 0.76f)
                    if (caption.isNotBlank()) {
                        onSpeechStarted(caption)
                    }
                    // Removing before posting keeps a single beat chain even if onStart arrives
                    // twice.
                    mainHandler.removeCallbacks(speakingBeatRunnable)
                    mainHandler.post(speakingBeatRunnable)
                }
            }

            /**
             * Ends a reply. With a follow-up it opens a listen window. Otherwise it releases focus
             * when no window is open, fires onSpeechFinished, and then either returns to
             * hands-free standby or goes Idle.
             */
            override fun onDone(utteranceId: String?) {
                if (utteranceId == PREWARM_UTTERANCE_ID) return
                mainHandler.post {
                    mainHandler.removeCallbacks(speakingBeatRunnable)
                    if (!isReleased) {
                        // Read and cleared together, so a later reply without a follow-up does not
                        // inherit the request.
                        val followUp = pendingListenFollowUpAfterSpeech
                        pendingListenFollowUpAfterSpeech = false
                        // Safety: never leave a spoken reply with no recorded spoken-text caption
                        // (covers an utterance id mismatch that skipped onStart). No-op if
                        // onStart already captioned it.
                        if (!speechCaptionDispatched && pendingDisplayCaption.isNotBlank()) {
                            speechCaptionDispatched = true
                            onSpeechStarted(pendingDisplayCaption)
                        }
                        // The follow-up skips onSpeechFinished and keeps audio focus, which then
                        // covers the listen window that startActiveCommandWindow opens.
                        if (followUp) {
                            startActiveCommandWindow(DEFAULT_COMMAND_WINDOW_MS)
                        } else if (handsFreeActive) {
                            // Focus is kept if a command window is already open, so listening
                            // continues to hold it.
                            if (!isInActiveCommandWindow) abandonTransientAudioFocus()
                            onSpeechFinished()
                            _voiceState.value = NeliAiVoiceState.HandsFreeStandby
                            // Standby is re-armed 500 ms after speech ends.
                            scheduleHandsFreeStandby(500L)
                        } else {
                            if (!isInActiveCommandWindow) abandonTransientAudioFocus()
                            onSpeechFinished()
                            if (!isInActiveCommandWindow) {
                                _voiceState.value = NeliAiVoiceState.Idle
                            }
                        }
                    }
                }
            }

            @Deprecated(message = "Deprecated in Java")
            override fun onError(utteranceId: String?) {
                // Mirrors onDone, except that focus is always abandoned on the no-follow-up path
                // and the hands-free re-arm waits 700 ms.
                if (utteranceId == PREWARM_UTTERANCE_ID) return
                mainHandler.post {
                    mainHandler.removeCallbacks(speakingBeatRunnable)
                    if (!isReleased) {
                        val followUp = pendingListenFollowUpAfterSpeech
                        pendingListenFollowUpAfterSpeech = false
                        // Safety: if the error path lost the utterance id match for the real
                        // reply, still record the spoken-text caption (no-op if already fired).
                        if (!speechCaptionDispatched && pendingDisplayCaption.isNotBlank()) {
                            speechCaptionDispatched = true
                            onSpeechStarted(pendingDisplayCaption)
                        }
                        if (followUp) {
                            startActiveCommandWindow(DEFAULT_COMMAND_WINDOW_MS)
                        } else {
                            abandonTransientAudioFocus()
                            onSpeechFinished()
                            if (handsFreeActive) {
                                _voiceState.value = NeliAiVoiceState.HandsFreeStandby
                                scheduleHandsFreeStandby(700L)
                            } else {
                                _voiceState.value = NeliAiVoiceState.Idle
                            }
                        }
                    }
                }
            }
        }
    }

    // Exceptions are swallowed, and the flag records only whether the request was granted.
    fun acquireTransientAudioFocus() {
        if (hasTransientAudioFocus) return
        runCatching {
            val manager = audioManager ?: return@runCatching
            // API 26 and above use an AudioFocusRequest tagged as assistant speech. Older releases
            // use the stream-based request with no listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                // Exclusive transient focus: other apps pause while Neli listens or speaks.
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener { }
                    .build()
                audioFocusRequest = request
                // The request is stored even when it is denied. It is only passed to abandon after
                // a grant, because abandon returns early otherwise.
                hasTransientAudioFocus = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            } else {
                // The pre-26 request is tied to the music stream and a null listener, and
                // abandonAudioFocus(null) releases it.
                @Suppress("DEPRECATION")
                hasTransientAudioFocus = manager.requestAudioFocus(
                    null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
        }
    }

    // The flag is cleared before the system call, so an exception inside runCatching still leaves
    // the controller believing focus is free.
    fun abandonTransientAudioFocus() {
        if (!hasTransientAudioFocus) return
        hasTransientAudioFocus = false
        runCatching {
            val manager = audioManager ?: return@runCatching
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The stored request is released and dropped, so the next acquire builds a fresh
                // one.
                audioFocusRequest?.let { manager.abandonAudioFocusRequest(it) }
                audioFocusRequest = null
            } else {
                @Suppress("DEPRECATION")
                manager.abandonAudioFocus(null)
            }
        }
    }

    /**
     * Open a wake -> command window: SpeechRecognizer listens for one utterance.
     * [timeoutMs] controls how long we keep the mic open for free-form queries.
     */
    fun startActiveCommandWindow(timeoutMs: Long = DEFAULT_COMMAND_WINDOW_MS) {
        // The flag, deadline and timeout are all set synchronously. The gate thread and
        // relistenRunnable therefore see the open window before the posted recognizer start runs.
        consecutiveSilentErrors = 0
        // Signals the loudness gate to exit and cancels a pending re-arm, so neither opens a
        // passive scan during the window.
        stopQuietVadMonitor()
        cancelPendingRelisten()
        isInActiveCommandWindow = true
        // onBeginningOfSpeech reads this deadline to extend the window, and onError reads it to
        // decide whether to restart the recognizer.
        activeCommandWindowDeadlineElapsedMs = SystemClock.elapsedRealtime() + timeoutMs
        if (pauseExternalAppsOnWake) acquireTransientAudioFocus()
        // The timeout counts from this call, not from when the recognizer actually starts
        // listening.
        scheduleCommandTimeout(timeoutMs)
        mainHandler.post {
            // The follow-up request is cleared before speech stops, so a reply that is cut off
            // does not open a second window and this window stays open.
            pendingListenFollowUpAfterSpeech = false
            stopSpeaking()
            listenForResultsOnlyWindow(false)
        }
    }

    /**
     * Switch into passive hands-free wake listening: the wake-word gate is
     * enabled, any open command window is closed and the quiet standby starts.
     */
    fun startPassiveWakeListening() {
        // The wake gate and hands-free flags are set before the window is cleared. Setting
        // handsFreeActive to true runs the setter without tearing anything down.
        passiveWakeWordGateEnabled = true
        handsFreeActive = true
        isInActiveCommandWindow = false
        activeCommandWindowDeadlineElapsedMs = 0L
        cancelCommandTimeout()
        mainHandler.post {
            if (!isReleased) {
                // Any command session still on the recognizer is cancelled on the main thread
                // before standby starts the gate.
                shutdownActiveMicNow()
                _voiceState.value = NeliAiVoiceState.HandsFreeStandby
                enterQuietStandbyOrFallback()
            }
        }
    }

    /** Open a fresh command window with the default 30s timeout. */
    fun startListening() {
        // The default is 30 000 ms, the same length as a window opened by a wake word.
        startActiveCommandWindow(DEFAULT_COMMAND_WINDOW_MS)
    }

    // Tears down the gate, pending re-arm, timeout, window and focus immediately. Only a Listening
    // state is moved back to standby or Idle; Speaking, Thinking and Notice stay as they are.
    fun stopListening() {
        stopQuietVadMonitor()
        cancelPendingRelisten()
        cancelCommandTimeout()
        isInActiveCommandWindow = false
        activeCommandWindowDeadlineElapsedMs = 0L
        abandonTransientAudioFocus()
        mainHandler.post {
            shutdownActiveMicNow()
            if (_voiceState.value is NeliAiVoiceState.Listening) {
                _voiceState.value = if (handsFreeActive) {
                    NeliAiVoiceState.HandsFreeStandby
                } else {
                    NeliAiVoiceState.Idle
                }
            }
        }
    }

    /**
     * Speaks [text] with the system TTS and captions it with [displayCaption].
     * With [listenForFollowUpAfter] a command window opens once speech ends;
     * otherwise hands-free mode returns to standby.
     */
    fun speak(text: String, listenForFollowUpAfter: Boolean = false, displayCaption: String = text) {
        // Blank text after trimming counts as nothing to speak.
        val clean = text.trim()
        // The caption falls back to the spoken text. speak("Hi", displayCaption = " ") captions
        // "Hi".
        val caption = displayCaption.trim().ifBlank { clean }
        // A new reply cancels any command timeout and stops the loudness gate before either path
        // runs.
        cancelCommandTimeout()
        stopQuietVadMonitor()
        // When there is nothing to speak, replies are off, TTS is not ready or the controller is
        // released, the reply finishes at once without TTS.
        if (clean.isBlank() || !voiceReplyEnabled || !isTtsReady || isReleased) {
            if (caption.isNotBlank() && !isReleased) {
                // The caption is still posted so the reply is recorded even though nothing is
                // spoken.
                mainHandler.post { onSpeechStarted(caption) }
            }
            // A requested follow-up still opens the listen window without any speech.
            if (listenForFollowUpAfter && !isReleased) {
                startActiveCommandWindow(DEFAULT_COMMAND_WINDOW_MS)
            } else {
                abandonTransientAudioFocus()
                // On this path onSpeechFinished runs on the caller's thread, not through
                // mainHandler.
                onSpeechFinished()
                if (handsFreeActive && !isReleased) {
                    _voiceState.value = NeliAiVoiceState.HandsFreeStandby
                    // Standby is re-armed after 600 ms.
                    scheduleHandsFreeStandby(600L)
                } else {
                    _voiceState.value = NeliAiVoiceState.Idle
                }
            }
            return
        }
        // Touch TTS and the caption/utterance state only on the main thread.
        mainHandler.post {
            // Checked again because release may run between the post and this block.
            if (isReleased) return@post
            cancelPendingRelisten()
            // Tear down any half-open mic first so the recognizer and TTS don't
            // compete for audio.
            shutdownActiveMicNow()
            if (pauseExternalAppsOnWake) {
                acquireTransientAudioFocus()
            }
            // Caption, follow-up request and dispatched flag are reset before TTS is called, so
            // this utterance's callbacks read this reply's values.
            pendingDisplayCaption = caption
            // A newer reply without a follow-up also closes the window an earlier reply marked open.
            if (pendingListenFollowUpAfterSpeech && !listenForFollowUpAfter) isInActiveCommandWindow = false
            pendingListenFollowUpAfterSpeech = listenForFollowUpAfter
            speechCaptionDispatched = false
            if (listenForFollowUpAfter) {
                // Marking the window open while speaking keeps the gate and relistenRunnable from
                // starting a passive scan over the reply.
                isInActiveCommandWindow = true
            }
            // The caption is fired from UtteranceProgressListener.onStart via
            // [onSpeechStarted], so voice and caption start together.
            runCatching {
                val engine = tts ?: error("TTS unavailable")
                engine.setPitch(NELI_VOICE_PITCH)
                engine.setSpeechRate(NELI_VOICE_SPEECH_RATE)
                // QUEUE_FLUSH drops any earlier queued reply. Every reply shares
                // NELI_UTTERANCE_ID, so the callbacks cannot tell replies apart.
                engine.speak(clean, TextToSpeech.QUEUE_FLUSH, null, NELI_UTTERANCE_ID)
            }.onFailure {
                // Speech failed to start — still show the caption once and return to rest.
                mainHandler.removeCallbacks(speakingBeatRunnable)
                // The caption fires only if it has not already fired, so the reply is captioned
                // once.
                if (!speechCaptionDispatched && caption.isNotBlank()) {
                    speechCaptionDispatched = true
                    onSpeechStarted(caption)
                }
                pendingListenFollowUpAfterSpeech = false
                if (listenForFollowUpAfter) isInActiveCommandWindow = false
                abandonTransientAudioFocus()
                onSpeechFinished()
                _voiceState.value = if (handsFreeActive) {
                    NeliAiVoiceState.HandsFreeStandby
                } else {
                    NeliAiVoiceState.Idle
                }
                if (handsFreeActive) scheduleHandsFreeStandby(700L)
            }
        }
    }

    /** Instantly silence Neli's voice. */
    fun stopSpeaking() {
        // Clears the follow-up request first, then cuts the beat and the audio. Only a Speaking
        // state is reset, and it always goes to Idle; with no window open the reply ends there,
        // and hands-free mode re-arms standby 500 ms later.
        if (pendingListenFollowUpAfterSpeech) isInActiveCommandWindow = false
        pendingListenFollowUpAfterSpeech = false
        mainHandler.removeCallbacks(speakingBeatRunnable)
        runCatching { tts?.stop() }
        if (_voiceState.value is NeliAiVoiceState.Speaking) {
            _voiceState.value = NeliAiVoiceState.Idle
            if (!isInActiveCommandWindow) {
                abandonTransientAudioFocus()
                onSpeechFinished()
                if (handsFreeActive) scheduleHandsFreeStandby(500L)
            }
        }
    }

    // Closes the window and the mic for processing without firing onCommandWindowExpired and
    // without abandoning focus, so focus can last until the reply ends.
    fun setThinking() {
        cancelCommandTimeout()
        stopQuietVadMonitor()
        isInActiveCommandWindow = false
        shutdownActiveMicNow()
        _voiceState.value = NeliAiVoiceState.Thinking
    }

    /** Permanent teardown. */
    fun release() {
        // The flag is set first so queued callbacks stop before the teardown below. Setting
        // handsFreeActive through its setter also stops the gate and pending posts.
        isReleased = true
        handsFreeActive = false
        isInActiveCommandWindow = false
        stopQuietVadMonitor()
        cancelPendingRelisten()
        cancelCommandTimeout()
        mainHandler.removeCallbacks(speakingBeatRunnable)
        abandonTransientAudioFocus()
        // The recognizer and TTS are destroyed on the main thread, after anything already posted
        // there has run.
        mainHandler.post {
            runCatching { speechRecognizer?.stopListening() }
            runCatching { speechRecognizer?.cancel() }
            runCatching { speechRecognizer?.destroy() }
            speechRecognizer = null
            runCatching { tts?.stop() }
            runCatching { tts?.shutdown() }
            tts = null
        }
    }

    /** Stops and cancels the current SpeechRecognizer session. */
    private fun shutdownActiveMicNow() {
        // Stops the session and then cancels it. The recognizer object stays alive for reuse.
        runCatching { speechRecognizer?.stopListening() }
        runCatching { speechRecognizer?.cancel() }
    }

    /**
     * Passive hands-free standby: needs mic permission and a speech engine. Starts
     * the RMS gate, or a passive recognizer scan if the gate can't open the mic.
     */
    private fun enterQuietStandbyOrFallback() {
        // Returns without changing state when hands-free is off, a window is open, the mic
        // permission is missing or no external engine resolves.
        if (isReleased || !handsFreeActive || isInActiveCommandWindow) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (resolveExternalSpeechComponent(context) == null) {
            return
        }
        _voiceState.value = NeliAiVoiceState.HandsFreeStandby
        // startQuietVadMonitor also returns true when a gate is already running, so the one-shot
        // recognizer fallback only runs when the mic could not be opened.
        if (!startQuietVadMonitor()) {
            // VAD mic unavailable → one passive recognizer scan instead
            listenForResultsOnlyWindow(true)
        }
    }

    /**
     * Starts a low-cost RMS gate on the mic that opens a passive recognizer scan
     * after two consecutive loud frames. Returns false if the mic can't be opened.
     */
    private fun startQuietVadMonitor(): Boolean {
        // An early true means there is nothing to start, not that the mic opened, so the caller
        // will not fall back.
        if (vadRunning.get() || isReleased || !handsFreeActive || isInActiveCommandWindow) return true
        val minBuf = AudioRecord.getMinBufferSize(VAD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive minimum buffer size means this format cannot be recorded, and the caller
        // falls back.
        if (minBuf <= 0) return false
        // The buffer is at least 3200 bytes, which is 1600 16-bit mono samples, or 100 ms at 16
        // kHz.
        val bufferSize = maxOf(minBuf, 3200)
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                VAD_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
        }.getOrNull() ?: return false
        // A record that fails to initialize is released at once and reported as unavailable.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { record.release() }
            return false
        }
        // Set before the thread starts, so a concurrent start sees the gate as running.
        vadRunning.set(true)
        vadThread = thread(
            isDaemon = true,
            name = "NeliQuietWakeGate"
        ) {
            // Each read takes up to 1024 samples, about 64 ms at 16 kHz. streak counts consecutive
            // loud reads.
            val buf = ShortArray(1024)
            var streak = 0
            var noiseSuppressor: NoiseSuppressor? = null
            var aec: AcousticEchoCanceler? = null
            try {
                // The effects are attached to this record's session only if
                // voiceCancellationEnabled is true when the thread starts. Creation failures are
                // ignored.
                if (voiceCancellationEnabled) {
                    runCatching {
                        if (NoiseSuppressor.isAvailable()) {
                            noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) }
                        }
                    }
                    runCatching {
                        if (AcousticEchoCanceler.isAvailable()) {
                            aec = AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) }
                        }
                    }
                }
                record.startRecording()
                // The loop stops as soon as the flag clears, the controller is released,
                // hands-free turns off or a window opens.
                while (vadRunning.get() && !isReleased && handsFreeActive && !isInActiveCommandWindow) {
                    val read = record.read(buf, 0, buf.size)
                    // A zero or error read waits 40 ms and tries again.
                    if (read <= 0) { Thread.sleep(40); continue }
                    val now = SystemClock.elapsedRealtime()
                    // For 1400 ms after a false wake, frames are read and thrown away and the
                    // streak resets, so the same noise cannot retrigger at once.
                    if (now - lastFalseWakeElapsedMs < VAD_COOLDOWN_AFTER_FALSE_WAKE_MS) {
                        streak = 0
                        continue
                    }
                    // Root mean square of the signed 16-bit samples. Samples alternating ±1500
                    // give an RMS of 1500, which passes the 1450 threshold.
                    var sum = 0.0
                    for (i in 0 until read) {
                        val v = buf[i].toDouble()
                        sum += v * v
                    }
                    val rms = sqrt(sum / read)
                    if (rms >= VAD_RMS_THRESHOLD) {
                        // Only consecutive loud frames count; one quiet frame resets the streak to
                        // zero.
                        streak++
                        if (streak >= VAD_REQUIRED_CONSECUTIVE_FRAMES) {
                            // Reaching two loud frames ends the gate itself, so the mic is free
                            // before the recognizer takes it.
                            vadRunning.set(false)
                            break
                        }
                    } else {
                        streak = 0
                    }
                }
            } catch (t: Throwable) {
                // Any failure while recording ends the gate. streak stays below the trigger, so no
                // scan opens.
                vadRunning.set(false)
            } finally {
                // Effects and the record are released on every exit path.
                runCatching { noiseSuppressor?.release() }
                runCatching { aec?.release() }
                runCatching { record.stop() }
                runCatching { record.release() }
            }
            // The streak reaches 2 only through the trigger break, so a scan follows only a real
            // trigger and only if the controller still wants standby.
            val shouldOpen = !isReleased && handsFreeActive && !isInActiveCommandWindow && streak >= 2
            if (shouldOpen) {
                mainHandler.post {
                    // Checked again on the main thread because the state may change between the
                    // post and this block.
                    if (!isReleased && handsFreeActive && !isInActiveCommandWindow) {
                        listenForResultsOnlyWindow(true)
                    }
                }
            }
        }
        return true
    }

    // Only signals the thread. It exits after its current read, of up to about 64 ms, and then
    // releases the mic.
    private fun stopQuietVadMonitor() {
        vadRunning.set(false)
        vadThread = null
    }

    // --- Internal State ---

    @Volatile
    private var activeCommandWindowDeadlineElapsedMs: Long = 0L

    /** Consecutive silent recognizer errors during passive standby. */
    private var consecutiveSilentErrors = 0

    // Starts TTS setup at construction; the engine becomes ready later in its callback.
    init {
        initTts()
    }

    /**
     * Opens a SpeechRecognizer session: a command listen, or a passive wake scan
     * when [isPassiveWakeScan] is true (shown only as standby in the UI).
     */
    private fun listenForResultsOnlyWindow(isPassiveWakeScan: Boolean) {
        // A missing external engine fails a passive scan quietly. For a command listen it closes
        // the window, gives back focus and shows a Notice.
        if (isReleased) return
        val external = resolveExternalSpeechComponent(context)
        if (external == null) {
            _isSpeechAvailable.value = false
            if (!isPassiveWakeScan) {
                isInActiveCommandWindow = false
                cancelCommandTimeout()
                abandonTransientAudioFocus()
                _voiceState.value = NeliAiVoiceState.Notice(
                    "No microphone speech engine detected here (common in emulators). Install on a real phone/TV or tap a quick command."
                )
            }
            return
        }
        _isSpeechAvailable.value = true

        runCatching {
            // The recognizer is bound to the component resolved on first use. Later sessions
            // cancel the previous session and reuse the same instance.
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context, external).apply {
                    setRecognitionListener(createListener())
                }
            } else {
                speechRecognizer?.cancel()
            }

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.US.toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false)
                // Partial results are requested so the wake word can be spotted before the final
                // results arrive. Up to three alternatives come back.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                // Faster end-of-speech on short wake phrases
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, if (isPassiveWakeScan) 600L else 700L)
                // Passive scans use shorter end-of-speech silences, 600 and 420 ms, and a shorter
                // 650 ms minimum than command listens, which use 700, 500 and 900 ms.
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, if (isPassiveWakeScan) 420L else 500L)
                // Ignore very short blips
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, if (isPassiveWakeScan) 650L else 900L)
                // With voice cancellation on, don't ask for the offline recognizer
                if (voiceCancellationEnabled) {
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
                }
            }
            // The state is set before startListening, so a passive scan shows only standby and a
            // command listen shows Listening at once.
            if (!isPassiveWakeScan) {
                _voiceState.value = NeliAiVoiceState.Listening(2f, "")
            } else {
                // Passive scan shows standby only — no visible levels until wake.
                _voiceState.value = NeliAiVoiceState.HandsFreeStandby
            }
            speechRecognizer?.startListening(intent)
        }.onFailure {
            // Any exception while creating or starting the recognizer shows this Notice.
            _voiceState.value = NeliAiVoiceState.Notice("Could not start microphone listening.")
        }
    }

    // The recognizer delivers these callbacks on the main thread, where they change the window
    // flag, state and timers directly.
    private fun createListener() = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            // Listening is shown for command windows, or for any session when the wake gate is
            // off.
            if (isInActiveCommandWindow || !passiveWakeWordGateEnabled) {
                _voiceState.value = NeliAiVoiceState.Listening(2f, "")
            }
        }
        override fun onBeginningOfSpeech() {
            // Speech began, so the run of silent errors is over.
            consecutiveSilentErrors = 0
            if (isInActiveCommandWindow) {
                // User started talking — keep the window open at least 8s more.
                val now = SystemClock.elapsedRealtime()
                // If less than 8 s remain, the deadline moves to now + 8 s and the timeout is
                // rescheduled. Speech at 25 s of a 30 s window moves the close to 33 s; speech at
                // 10 s leaves it at 30 s.
                if (activeCommandWindowDeadlineElapsedMs - now < 8_000L) {
                    activeCommandWindowDeadlineElapsedMs = now + 8_000L
                    scheduleCommandTimeout(8_000L)
                }
            }
        }
        override fun onRmsChanged(rmsdB: Float) {
            // Visual-only frequency bars.
            val current = _voiceState.value
            if (current is NeliAiVoiceState.Listening) {
                // The dB level is clamped to 0..12 for the bars.
                _voiceState.value = current.copy(rmsDb = rmsdB.coerceIn(0f, 12f))
            }
        }
        override fun onEndOfSpeech() {
            // Show thinking only for command windows or when the wake gate is off.
            if (isInActiveCommandWindow || !passiveWakeWordGateEnabled) {
                _voiceState.value = NeliAiVoiceState.Thinking
            }
            // Passive background end-of-speech: stay silent in the UI.
        }
        // Silence errors either count as a false wake or retry within the window. A permission
        // error disables hands-free. Other errors close the window and fall back to standby, Idle
        // or a Notice.
        override fun onError(error: Int) {
            if (isReleased) return
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
                    val wasActiveCommandWindow = isInActiveCommandWindow
                    if (!wasActiveCommandWindow) {
                        if (handsFreeActive) {
                            // A silent passive scan in hands-free records a false wake time, which
                            // mutes the gate for 1400 ms, and re-arms standby after 600 ms.
                            consecutiveSilentErrors++
                            lastFalseWakeElapsedMs = SystemClock.elapsedRealtime()
                            shutdownActiveMicNow()
                            _voiceState.value = NeliAiVoiceState.HandsFreeStandby
                            scheduleHandsFreeStandby(600L)
                            return
                        }
                        _voiceState.value = NeliAiVoiceState.Idle
                        return
                    } else {
                        // With a deadline at 30 s, a no-match at 20 s leaves 10 s, so the
                        // recognizer restarts after 180 ms. A no-match at 29.5 s leaves 0.5 s, so
                        // the window closes.
                        val remaining = activeCommandWindowDeadlineElapsedMs - SystemClock.elapsedRealtime()
                        if (remaining > 1_200L) {
                            _voiceState.value = NeliAiVoiceState.Listening(2f, "")
                            mainHandler.postDelayed(
                                {
                                    if (!isReleased && isInActiveCommandWindow) {
                                        listenForResultsOnlyWindow(false)
                                    }
                                },
                                180L
                            )
                            return
                        }
                        // Time's up — close the command window.
                        cancelCommandTimeout()
                        isInActiveCommandWindow = false
                        activeCommandWindowDeadlineElapsedMs = 0L
                        shutdownActiveMicNow()
                        abandonTransientAudioFocus()
                        _voiceState.value = if (handsFreeActive) {
                            NeliAiVoiceState.HandsFreeStandby
                        } else {
                            NeliAiVoiceState.Idle
                        }
                        onCommandWindowExpired()
                        if (handsFreeActive) {
                            scheduleHandsFreeStandby(700L)
                        }
                    }
                }

                // Missing mic permission turns hands-free off through its setter and leaves a
                // Notice until the user acts.
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    handsFreeActive = false
                    isInActiveCommandWindow = false
                    stopQuietVadMonitor()
                    cancelCommandTimeout()
                    abandonTransientAudioFocus()
                    _voiceState.value = NeliAiVoiceState.Notice(
                        "Please allow Microphone permission in NeliTv AI Settings."
                    )
                }

                else -> {
                    // Any other error closes an open window, firing the expiry callback, and stops
                    // the mic.
                    val wasActiveCommandWindow = isInActiveCommandWindow
                    if (isInActiveCommandWindow) {
                        isInActiveCommandWindow = false
                        cancelCommandTimeout()
                        abandonTransientAudioFocus()
                        onCommandWindowExpired()
                    }
                    shutdownActiveMicNow()
                    // When hands-free is live, mic errors return to standby instead of a notice.
                    if (!wasActiveCommandWindow || handsFreeActive) {
                        if (handsFreeActive) {
                            lastFalseWakeElapsedMs = SystemClock.elapsedRealtime()
                            _voiceState.value = NeliAiVoiceState.HandsFreeStandby
                            // Hands-free waits 1200 ms before re-arming and marks a false wake so
                            // the gate stays muted.
                            scheduleHandsFreeStandby(1200L)
                            return
                        }
                        _voiceState.value = NeliAiVoiceState.Idle
                        return
                    }
                    val msg = when (error) {
                        SpeechRecognizer.ERROR_AUDIO -> "Microphone audio unavailable on this device/emulator."
                        SpeechRecognizer.ERROR_CLIENT -> "Couldn't reach voice engine — test on a real device or tap a quick command."
                        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                            "Voice recognition needs an internet connection."
                        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Microphone is busy — tap again in a second."
                        else -> "Couldn't reach voice engine — test on a real device or tap a quick command."
                    }
                    _voiceState.value = NeliAiVoiceState.Notice(msg)
                }
            }
        }
        // Handles the final results of a session, either as a passive wake scan or as a command,
        // and stops the recognizer first.
        override fun onResults(results: Bundle?) {
            if (isReleased) return
            consecutiveSilentErrors = 0
            shutdownActiveMicNow()

            // A missing bundle or list gives an empty match list. The top-ranked match, trimmed,
            // decides blank versus spoken.
            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList()
            val text = matches.firstOrNull()?.trim() ?: ""

            if (text.isNotBlank()) {
                if (passiveWakeWordGateEnabled && !isInActiveCommandWindow) {
                    // The wake word is looked for in every alternative, not only the top one.
                    val wakeCandidate = matches.firstOrNull { NeliAiEngine.containsWakeWord(it) }
                    if (wakeCandidate == null) {
                        // No wake word means a false wake, which mutes the gate and re-arms
                        // standby after 400 ms.
                        lastFalseWakeElapsedMs = SystemClock.elapsedRealtime()
                        abandonTransientAudioFocus()
                        _voiceState.value = NeliAiVoiceState.HandsFreeStandby
                        if (handsFreeActive) {
                            scheduleHandsFreeStandby(400L)
                        }
                        return
                    }
                    // Only onWakeWordDetected gets the stripped command part. Both branches pass
                    // the whole wake phrase to onRecognizedQuery.
                    val commandPart = NeliAiEngine.stripWakeWord(wakeCandidate)
                    if (pauseExternalAppsOnWake) acquireTransientAudioFocus()
                    if (commandPart.isBlank()) {
                        onWakeWordDetected(null)
                        // Wake phrase alone — hand it over as the query without re-arming the recognizer here.
                        onRecognizedQuery(wakeCandidate)
                    } else {
                        onWakeWordDetected(commandPart)
                        // Wake phrase with a command: send the whole phrase as the query and show Thinking.
                        _voiceState.value = NeliAiVoiceState.Thinking
                        onRecognizedQuery(wakeCandidate)
                    }
                    return
                }
                // Active command window: the user's utterance is in — close the window
                // and hand the query over.
                cancelCommandTimeout()
                // The window closes but focus stays, so it can cover the spoken reply.
                isInActiveCommandWindow = false
                _voiceState.value = NeliAiVoiceState.Thinking
                onRecognizedQuery(text)
            } else {
                // A blank final result ends an open window as an expiry and re-arms standby after
                // 700 ms in hands-free mode.
                if (isInActiveCommandWindow) {
                    isInActiveCommandWindow = false
                    cancelCommandTimeout()
                    abandonTransientAudioFocus()
                    onCommandWindowExpired()
                }
                _voiceState.value = if (handsFreeActive) {
                    NeliAiVoiceState.HandsFreeStandby
                } else {
                    NeliAiVoiceState.Idle
                }
                if (handsFreeActive) {
                    scheduleHandsFreeStandby(700L)
                }
            }
        }
        // Partial results can fire onWakeWordDetected before onResults fires it again for the same
        // utterance.
        override fun onPartialResults(partialResults: Bundle?) {
            val partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
            if (partial.isBlank()) return

            // Only passive wake-gated sessions look for the wake word in partials.
            // Otherwise every partial is user speech and updates the live transcript
            // of the Listening state.
            if (passiveWakeWordGateEnabled && !isInActiveCommandWindow && NeliAiEngine.containsWakeWord(partial)) {
                // Focus is taken as soon as the wake word appears in a partial, pausing other apps
                // before the final result.
                if (pauseExternalAppsOnWake) {
                    acquireTransientAudioFocus()
                }
                val commandStart = NeliAiEngine.stripWakeWord(partial)
                // Surface the wake word immediately, before the final results arrive.
                onWakeWordDetected(commandStart.takeIf { it.isNotBlank() })
                // Level 6 marks that a wake was heard, and the partial becomes the live
                // transcript.
                _voiceState.value = NeliAiVoiceState.Listening(6f, partial)
            } else {
                // Outside the wake path, partials only update a Listening state's transcript.
                val current = _voiceState.value
                if (current is NeliAiVoiceState.Listening) {
                    _voiceState.value = current.copy(partialText = partial)
                }
            }
        }
        // These events are not used.
        override fun onEvent(eventType: Int, params: Bundle?) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
    }

    /** Re-enters hands-free standby after [delayMs]. */
    private fun scheduleHandsFreeStandby(delayMs: Long) {
        // Replaces any pending re-arm, so only the latest delay counts.
        cancelPendingRelisten()
        mainHandler.postDelayed(relistenRunnable, delayMs)
    }

    private fun cancelPendingRelisten() {
        mainHandler.removeCallbacks(relistenRunnable)
    }

    // Replaces any pending timeout, which is what lets onBeginningOfSpeech extend the window.
    private fun scheduleCommandTimeout(delayMs: Long) {
        cancelCommandTimeout()
        mainHandler.postDelayed(commandWindowTimeoutRunnable, delayMs)
    }

    private fun cancelCommandTimeout() {
        mainHandler.removeCallbacks(commandWindowTimeoutRunnable)
    }

    // Shared tuning and helpers that need no controller instance.
    companion object {
        /** Shared Neli voice tuning for TTS. */
        const val NELI_VOICE_PITCH: Float = 1.22f
        /**
         * Applied at init and again before every reply, in case the engine settings changed.
         */
        const val NELI_VOICE_SPEECH_RATE: Float = 1.28f
        /**
         * Every reply uses this one id, and only the prewarm id is told apart in the callbacks.
         */
        const val NELI_UTTERANCE_ID: String = "neli"
        /** Length of one command listen session after wake or manual tap. */
        const val DEFAULT_COMMAND_WINDOW_MS: Long = 30_000L
        /** Manual tap opens the same 30s command window as wake. */
        const val MANUAL_TAP_COMMAND_WINDOW_MS: Long = DEFAULT_COMMAND_WINDOW_MS
        /**
         * The gate records 16 kHz mono 16-bit PCM.
         */
        private const val VAD_SAMPLE_RATE = 16_000
        // RMS level a mic frame must reach to count as possible speech.
        private const val VAD_RMS_THRESHOLD = 1450.0
        // Require two consecutive loud frames.
        private const val VAD_REQUIRED_CONSECUTIVE_FRAMES = 2
        /**
         * How long the gate ignores the mic after a false wake.
         */
        private const val VAD_COOLDOWN_AFTER_FALSE_WAKE_MS = 1400L
        /**
         * Listener callbacks skip this id.
         */
        private const val PREWARM_UTTERANCE_ID = "neli_prewarm"

        /** True when device exposes [AcousticEchoCanceler] / noise suppressor caps. */
        fun isHardwareVoiceCancellationAvailable(): Boolean =
            runCatching { AcousticEchoCanceler.isAvailable() || NoiseSuppressor.isAvailable() }.getOrDefault(false)

        /**
         * Finds recognition services and drops this app's own package. It prefers a package name
         * containing one of three keywords and otherwise takes the first. Returns null when none
         * is found or the query throws.
         */
        fun resolveExternalSpeechComponent(context: Context): ComponentName? =
            runCatching {
                val speechIntent = Intent(RecognitionService.SERVICE_INTERFACE)
                // Entries without service info are filtered out, so the later non-null access
                // holds.
                val services = context.packageManager.queryIntentServices(speechIntent, 0)
                    .filter { it.serviceInfo != null && it.serviceInfo.packageName != context.packageName }
                // Favor google/tts/speech engines when present; fall back to any non-self engine.
                val picked = services.firstOrNull { info ->
                    val pkg = info.serviceInfo.packageName.lowercase(Locale.US)
                    // Package names are lowercased before the keyword match.
                    pkg.contains("google") || pkg.contains("tts") || pkg.contains("speech")
                } ?: services.firstOrNull()
                // The component is built from the service's package and class name.
                picked?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
            }.getOrNull()

        /**
         * Pick the best-scoring offline English voice, preferring US, high quality,
         * low latency and known female voice names; male voices are demoted.
         */
        internal fun pickBestEnergeticFemaleVoice(voices: Set<Voice>?): Voice? {
            // Returns null for null or empty input, and when no English voice works without a
            // network.
            if (voices.isNullOrEmpty()) return null
            val candidates = voices.filter { v ->
                val lang = v.locale?.language ?: ""
                // Only English voices that need no network connection are candidates.
                lang.equals("en", ignoreCase = true) && !v.isNetworkConnectionRequired
            }.ifEmpty { return null }
            // The highest score wins; maxByOrNull keeps the first on a tie.
            return candidates.maxByOrNull { voiceScore(it) }
        }

        /**
         * Adds locale, quality and latency points, then one name bonus, then penalties. A US,
         * high-quality, normal-latency voice whose name contains "tpf" scores 30+25+10+62 = 127.
         */
        private fun voiceScore(voice: Voice): Int {
            val name = voice.name.lowercase(Locale.ROOT)
            var score = 0
            when {
                // A US locale earns more than GB, and other countries earn nothing.
                voice.locale?.country.equals("US", ignoreCase = true) -> score += 30
                voice.locale?.country.equals("GB", ignoreCase = true) -> score += 18
            }
            // High or better quality earns 25, and normal or lower latency earns 10.
            if (voice.quality >= Voice.QUALITY_HIGH) score += 25
            if (voice.latency <= Voice.LATENCY_NORMAL) score += 10
            when {
                // The when takes only the first matching branch, so a name matching several
                // substrings gets one bonus.
                name.contains("en-us-x-tpc") || name.contains("tpc") -> score += 65
                name.contains("en-us-x-tpf") || name.contains("tpf") -> score += 62
                name.contains("en-us-x-iob") || name.contains("iob") -> score += 56
                name.contains("en-us-x-sfg") || name.contains("sfg") -> score += 52
                name.contains("en-us-x-iog") || name.contains("iog") -> score += 48
                name.contains("en-gb-x-gba") || name.contains("gba") -> score += 44
                name.contains("female") -> score += 40
            }
            // Penalize male voices and a few specific voice names.
            if (name.contains("male") && !name.contains("female")) score -= 80
            // The male check excludes names containing "female", since "female" itself contains
            // "male". Each penalty applies on its own.
            if (name.contains("iom") || name.contains("tpd") || name.contains("iol") || name.contains("gbb")) score -= 75
            return score
        }
    }
}
