/*
 * Renders a labelled slider that edits the wallpaper parallax amplitude. A float state supplied by
 * the caller drives what is shown: both the numeric readout and the slider read it. Each drag
 * event writes the new value into that state, then passes it to the preferences manager with a
 * false flag. When the drag ends, a haptic tick fires and the current state value is sent again
 * with a true flag.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import java.util.Locale

/**
 * Owns no state itself; the caller passes in the float state, so the caller sets its starting
 * value and sees every change the slider writes.
 */
internal class SettingsWallpaperCardContent(
    private val accentColor: Color,
    private val sliderParallaxDepth: MutableFloatState,
    private val prefs: PreferencesManager,
    private val haptic: HapticFeedback
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Амплитуда параллакса", color = textMuted, fontSize = 11.sp)
                // Locale.US fixes the decimal separator regardless of device locale, so a depth of
                // 1.2 reads as "1.2x" rather than "1,2x".
                Text(
                    "${String.format(Locale.US, "%.1f", readParallaxDepth(sliderParallaxDepth))}x",
                    color = accentColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The 22 intermediate steps plus the two ends give 24 stops, so across the 2.3-wide
            // range each stop is 0.1 apart: 0.2, 0.3, and so on up to 2.5.
            Slider(
                value = readParallaxDepth(sliderParallaxDepth),
                onValueChange = { newValue ->
                    writeParallaxDepth(sliderParallaxDepth,newValue)
                    // Live update while dragging; persisted once the drag ends
                    prefs.setWallpaperParallaxDepth(newValue, false)
                },
                modifier = Modifier.fillMaxWidth(),
                valueRange = 0.2f..2.5f,
                steps = 22,
                onValueChangeFinished = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    prefs.setWallpaperParallaxDepth(readParallaxDepth(sliderParallaxDepth), true)
                },
                colors = SliderDefaults.colors(
                    thumbColor = accentColor,
                    activeTrackColor = accentColor,
                    inactiveTrackColor = amoledBorder
                )
            )
        }
        }
    }
}

/**
 * Reading floatValue inside the composable lets Compose recompose the readout and slider when the
 * value changes.
 */
private fun readParallaxDepth(state: MutableFloatState): Float = state.floatValue
private fun writeParallaxDepth(state: MutableFloatState, value: Float) { state.floatValue = value }
