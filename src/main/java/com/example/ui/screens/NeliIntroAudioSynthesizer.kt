package com.example.ui.screens

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NeliIntroAudioSynthesizer {
    private const val TAG = "NeliIntroAudio"
    private const val SAMPLE_RATE = 44100

    suspend fun playIntroChime() = withContext(Dispatchers.Default) {
        try {
            val durationSec = 1.6f
            val numSamples = (SAMPLE_RATE * durationSec).toInt()
            val buffer = ShortArray(numSamples)

            for (i in 0 until numSamples) {
                val t = i.toFloat() / SAMPLE_RATE
                var sample = (0.0)
                
                // Short decaying opening tone (75 Hz with a 320 Hz overtone)
                if (t < 0.25f) {
                    val env = exp(-14.0 * t)
                    val s = (sin(2.0 * PI * 75.0 * t) + 0.4 * sin(2.0 * PI * 320.0 * t))
                    sample += s * env * 0.55
                }

                // Cinematic low-bass thud & phase-delayed landing frequency (hit onset at ~0.18s)
                if (i >= (SAMPLE_RATE * 0.18f).toInt()) {
                    val localT = (i - (SAMPLE_RATE * 0.18f).toInt()).toFloat() / SAMPLE_RATE
                    
                    // Glide frequency fast for impactful Hollywood low bass rumble
                    val freq = 60.0 - (8.0 * localT).coerceAtMost(12.0)
                    val envLow = sin(2.0 * PI * freq * localT)
                    
                    // Low harmonics layered over the bass glide
                    val harm1 = sin(2.0 * PI * 120.0 * localT) * 0.5
                    val harm2 = sin(2.0 * PI * 240.0 * localT) * 0.25
                    val bassWave = (envLow * 0.65 + harm1 + harm2) * 0.35
                    
                    val expEnv = exp(-2.6 * localT)
                    
                    // High glass sparkle ring on impact (tail)
                    val h1 = sin(2.0 * PI * 440.0 * localT) * 0.25  // A4
                    val h2 = sin(2.0 * PI * 880.0 * localT) * 0.15 // A5
                    val h3 = sin(2.0 * PI * 1320.0 * localT) * 0.08 // E6 bright overhang
                    val heroTail = (h1 + h2 + h3) * exp(-4.0 * localT) // Faster decay than the bass

                    sample += (bassWave + heroTail) * expEnv
                }

                // Clamp to the valid range before converting to 16-bit PCM
                val clamped = sample.coerceIn(-1.0, 1.0)
                buffer[i] = (clamped * Short.MAX_VALUE).toInt().toShort()
            }

            // Ensure playback completes cleanly by allocating a large enough buffer
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val minimumBufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            val calculatedBufferSize = (numSamples * 2).coerceAtLeast(minimumBufferSize)

            val audioTrack = AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(format)
                .setBufferSizeInBytes(calculatedBufferSize)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()

            audioTrack.write(buffer, 0, numSamples)
            audioTrack.play()

            // Cleanly release audio track resource after playing ends
            withContext(Dispatchers.IO) {
                Thread.sleep((durationSec * 1000).toLong() + 100)
                try {
                    audioTrack.stop()
                    audioTrack.release()
                } catch (e: Exception) {
                    // Ignore
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Intro audio playback skipped: ${e.message}")
        }
    }
}
