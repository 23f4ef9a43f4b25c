/*
 * Reacts to a voice state change on the overlay service. For an active state it attaches the
 * floating ball and cancels any pending auto-hide. Every state is then passed to the ball, and a
 * colored caption bubble is shown when captions are on.
 */
package com.example.ai

internal suspend fun NeliAiSystemOverlayService.handleVoiceState(state: NeliAiVoiceState) {
    val showBall = state is NeliAiVoiceState.Listening ||
        state is NeliAiVoiceState.Thinking || state is NeliAiVoiceState.Speaking
    // The ball is attached only when Neli TV is not in the foreground and the app holds overlay
    // permission.
    if (showBall && !NeliAiSystemOverlayService.isNeliTvInForeground() &&
        android.provider.Settings.canDrawOverlays(this)
    ) {
        mainHandler.removeCallbacks(autoHideOverlayRunnable)
        attachFloatingBall()
    }
    ballView?.updateVoiceState(state)

    if (NeliAiMemoryStore.isCaptionsEnabled.value && !NeliAiSystemOverlayService.isNeliTvInForeground()) {
        when (state) {
            is NeliAiVoiceState.Listening -> showCaptionBubble("Listening...", state.partialText.ifBlank { "Speak your command..." }, android.graphics.Color.parseColor("#00D4FF"))
            is NeliAiVoiceState.Thinking -> showCaptionBubble("Thinking...", "Working on your request...", android.graphics.Color.parseColor("#FACC15"))
            is NeliAiVoiceState.Speaking -> showCaptionBubble("Neli AI", state.text, android.graphics.Color.parseColor("#FF2E93"))
            else -> {}
        }
    }
}
