/*
 * Neli AI outside the app: a foreground service that listens hands-free (and on a power-button
 * double press), draws a draggable floating ball and a caption bubble over other apps, runs each
 * command through NeliAiEngine and carries out phone actions itself; app actions open Neli TV.
 */
package com.example.ai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class NeliAiSystemOverlayService : Service() {

    companion object {
        private const val EXTRA_START_LISTENING = "neli_ai_overlay_start_listening"
        private const val CHANNEL_ID = "neli_ai_overlay"

        fun start(context: Context, startListening: Boolean = false) {
            val intent = Intent(context, NeliAiSystemOverlayService::class.java).putExtra(EXTRA_START_LISTENING, startListening)
            runCatching { androidx.core.content.ContextCompat.startForegroundService(context, intent) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NeliAiSystemOverlayService::class.java))
        }

        /** True while one of the app's screens is in front. */
        fun isNeliTvInForeground(): Boolean =
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var ballView: FloatingBallView? = null
    private var captionView: TextView? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private lateinit var voiceController: NeliAiVoiceController
    private val powerButtonDetector = NeliPowerButtonDoubleTapDetector { voiceController.startActiveCommandWindow() }

    // The ball and caption leave the screen a few seconds after Neli goes quiet.
    internal val autoHideOverlayRunnable = Runnable { detachOverlay() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NeliAiMemoryStore.initialize(this)
        startForegroundNotice()
        voiceController = NeliAiVoiceController(this, { query -> runQuery(query) })
        voiceController.handsFreeActive = NeliAiMemoryStore.isHandsFreeEnabled.value
        if (voiceController.handsFreeActive) voiceController.startPassiveWakeListening()
        powerButtonDetector.register(this)
        scope.launch {
            voiceController.voiceState.collect { state ->
                handleVoiceState(state)
                if (state is NeliAiVoiceState.Idle || state is NeliAiVoiceState.HandsFreeStandby) {
                    mainHandler.removeCallbacks(autoHideOverlayRunnable)
                    mainHandler.postDelayed(autoHideOverlayRunnable, 4000L)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra(EXTRA_START_LISTENING, false) == true) voiceController.startActiveCommandWindow()
        return START_STICKY
    }

    override fun onDestroy() {
        powerButtonDetector.unregister(this)
        voiceController.release()
        scope.cancel()
        detachOverlay()
        super.onDestroy()
    }

    private fun runQuery(query: String) {
        voiceController.setThinking()
        scope.launch {
            val snapshot = NeliAiContextSnapshot(
                liveChannels = ChannelRepository.getPrioritizedAllChannels(),
                mediaCatalog = MediaContentRepository.mediaCatalog.value,
                hourOfDay24 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                isOnline = isDeviceOnline(this@NeliAiSystemOverlayService),
                isOutsideApp = true,
                watchedWithin30DaysIds = NeliAiMemoryStore.getWatchedMovieIdsWithin30Days()
            )
            val response = NeliAiEngine.processCommand(query, snapshot, this@NeliAiSystemOverlayService, "voice")
            execute(response.action)
            voiceController.speak(response.replySpeech, response.expectsFollowUp, response.replyText)
        }
    }

    // Phone actions run here; an app action needs the app, which is opened in front.
    private fun execute(action: NeliAiAction) {
        when (action) {
            NeliAiAction.None, NeliAiAction.WakeGreeting -> {}
            is NeliAiAction.PlayChannel, is NeliAiAction.OpenMedia, is NeliAiAction.LockedChannelNeedsPayment,
            is NeliAiAction.SuggestMovies, is NeliAiAction.ShowMovieInfo, is NeliAiAction.NavigateTab,
            is NeliAiAction.OpenSearch, is NeliAiAction.FilterLiveCategory, NeliAiAction.OpenNeliTvApp -> runCatching {
                startActivity(packageManager.getLaunchIntentForPackage(packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
            NeliAiAction.LockDeviceScreen -> NeliDeviceAdminReceiver.lockDeviceNow(this)
            else -> NeliDeviceControlExecutor.execute(this, action, null)
        }
    }

    private fun overlayParams(width: Int, height: Int, y: Int) = WindowManager.LayoutParams(
        width, height,
        if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.END; this.y = y }

    internal fun attachFloatingBall() {
        if (ballView != null) return
        val size = (64 * resources.displayMetrics.density).toInt()
        val params = overlayParams(size, size, 300)
        val ball = FloatingBallView(this)
        ball.setOnTouchListener(object : View.OnTouchListener {
            private var startY = 0
            private var touchY = 0f
            private var moved = false
            override fun onTouch(v: View, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> { startY = params.y; touchY = e.rawY; moved = false }
                    MotionEvent.ACTION_MOVE -> {
                        params.y = startY + (e.rawY - touchY).toInt()
                        moved = moved || kotlin.math.abs(e.rawY - touchY) > 12
                        runCatching { windowManager.updateViewLayout(v, params) }
                    }
                    MotionEvent.ACTION_UP -> if (!moved) voiceController.startActiveCommandWindow()
                }
                return true
            }
        })
        if (runCatching { windowManager.addView(ball, params) }.isSuccess) ballView = ball
    }

    internal fun showCaptionBubble(title: String, text: String, color: Int) {
        val view = captionView ?: TextView(this).apply {
            setBackgroundColor(Color.argb(225, 12, 16, 32))
            setTextColor(Color.WHITE)
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            if (runCatching { windowManager.addView(this, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 420)) }.isSuccess) captionView = this
        }
        view.text = android.text.SpannableStringBuilder().append(title, android.text.style.ForegroundColorSpan(color), 0).append("\n").append(text)
    }

    private fun detachOverlay() {
        ballView?.let { runCatching { windowManager.removeView(it) } }
        captionView?.let { runCatching { windowManager.removeView(it) } }
        ballView = null
        captionView = null
    }

    private fun startForegroundNotice() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Neli AI", NotificationManager.IMPORTANCE_LOW))
        val notice = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_ID) else @Suppress("DEPRECATION") Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Neli AI is ready")
            .setContentText("Say \"Hey Neli\" or tap the ball.")
            .build()
        startForeground(7301, notice)
    }

    /** The floating ball: a disc whose glow follows the assistant's state and voice level. */
    class FloatingBallView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var level = 0.3f
        private var color = Color.parseColor("#FF2E93")

        fun updateVoiceState(state: NeliAiVoiceState) {
            when (state) {
                is NeliAiVoiceState.Listening -> { color = Color.parseColor("#00D4FF"); level = (state.rmsDb / 12f).coerceIn(0.2f, 1f) }
                is NeliAiVoiceState.Speaking -> { color = Color.parseColor("#FF2E93"); level = state.beatAmplitude }
                NeliAiVoiceState.Thinking -> { color = Color.parseColor("#FACC15"); level = 0.5f }
                else -> { color = Color.parseColor("#7C3AED"); level = 0.3f }
            }
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val r = width / 2f
            paint.color = color
            paint.alpha = 90
            canvas.drawCircle(r, r, r * (0.75f + 0.25f * level), paint)
            paint.alpha = 255
            canvas.drawCircle(r, r, r * 0.62f, paint)
        }
    }
}
