/*
 * Triggers the intro chime 170 ms after being called, suspending through the delay.
 */
package com.example.ui.screens

import kotlinx.coroutines.delay

// ── INTRO CHIME PLAYER ────────────────────────────────────────────────────────

internal suspend fun IntroChimePlayer() {
    delay(170)
    NeliIntroAudioSynthesizer.playIntroChime()
}
