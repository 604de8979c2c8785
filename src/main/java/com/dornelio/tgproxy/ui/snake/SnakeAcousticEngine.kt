package com.dornelio.tgproxy.ui.snake

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Game sounds through the platform ToneGenerator, plus short vibrations. Sound and haptics are
 * switched separately by the screen's toggles.
 */
class SnakeAcousticEngine(context: Context) {
    private val vibrator: Vibrator? = context.getSystemService(Vibrator::class.java)
    private var tones: ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, 70)
    } catch (e: RuntimeException) {
        // The platform refuses a generator when no audio output is free; the game stays silent.
        null
    }
    private var soundEnabled = true
    private var hapticEnabled = true

    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
    }

    fun setHapticEnabled(enabled: Boolean) {
        hapticEnabled = enabled
    }

    fun playEat() {
        if (soundEnabled) tones?.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
        vibrate(18L)
    }

    fun playDie() {
        if (soundEnabled) tones?.startTone(ToneGenerator.TONE_SUP_ERROR, 320)
        vibrate(140L)
    }

    private fun vibrate(millis: Long) {
        if (!hapticEnabled || vibrator?.hasVibrator() != true) return
        vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    fun release() {
        tones?.release()
        tones = null
    }
}
