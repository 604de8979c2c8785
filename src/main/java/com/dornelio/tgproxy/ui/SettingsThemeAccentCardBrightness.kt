/*
 * Renders a brightness control driven entirely by a Compose State supplied by the caller. The
 * slider keeps no value of its own: each drag step goes to PreferencesManager, and the thumb and
 * percentage move only as the passed State changes. The caller builds the instance with the accent
 * color, that State, the preferences and a haptic handle, then calls it inside composition.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

// Brightness section of the theme accent card: label, current percentage and a slider
// that writes the value to the preferences.

internal class SettingsThemeAccentCardBrightness(
    private val activeColor: Color,
    private val brightness: State<Float>,
    private val prefs: PreferencesManager,
    private val haptic: HapticFeedback,
) {
    /**
     * As an operator, invoke lets a caller draw the section with an instance call such as
     * section() inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight of 1f gives the label column all remaining width, so the percentage
                // text keeps its natural width at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.settings_theme_brightness), color = textWhite, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                    Text(stringResource(R.string.settings_theme_brightness_desc), color = textMuted, fontSize = 10.sp)
                }
                // The stored fraction is scaled and truncated toward zero, so 0.875 shows as 87%
                // and the slider range 0.3 to 1.5 shows as 30% to 150%.
                Text(
                    "${(brightness.value * 100).toInt()}%",
                    color = activeColor,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
            // Every intermediate drag value is written to preferences, not only the final one,
            // while the haptic tick fires once when the drag ends.
            Slider(
                value = brightness.value,
                onValueChange = { prefs.setThemeBrightness(it) },
                valueRange = 0.3f..1.5f,
                onValueChangeFinished = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
                modifier = Modifier.fillMaxWidth(),
                colors = SliderDefaults.colors(
                    thumbColor = activeColor,
                    activeTrackColor = activeColor,
                    inactiveTrackColor = amoledBorder
                )
            )
        }
    }
}
