/*
 * Renders a card row for setting the theme alpha, shown as a percentage and adjusted by a slider.
 * The class keeps no state of its own: it reads the current value from the injected State and
 * writes changes through PreferencesManager. The label and slider position therefore follow that
 * State, not the drag itself. The accent colour tints the percentage and the slider.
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

// Строка прозрачности темы: заголовок с описанием, текущее значение
// в процентах и слайдер, который сохраняет значение в настройки.
internal class AccentCardContent(
    private val activeColor: Color,
    private val alpha: State<Float>,
    private val prefs: PreferencesManager,
    private val haptic: HapticFeedback
) {
    /**
     * Reading alpha.value here subscribes this composable to the State, so any change recomposes
     * both the percentage label and the slider.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the title and description the remaining width, keeping the
                // percentage label at its natural size on the right.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.settings_theme_alpha),
                        color = textWhite,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = stringResource(R.string.settings_theme_alpha_desc),
                        color = textMuted,
                        fontSize = 10.sp
                    )
                }
                // Multiplying by 100 and truncating means 0.555 shows as 55%. The slider range
                // keeps the label between 20% and 100%.
                Text(
                    text = "${(alpha.value * 100).toInt()}%",
                    color = activeColor,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
            // Each change passes a value in 0.2..1 to setThemeAlpha, but the thumb moves only when
            // alpha reflects it. Haptics use onValueChangeFinished, so they fire once per gesture,
            // not on every step.
            Slider(
                value = alpha.value,
                onValueChange = { prefs.setThemeAlpha(it) },
                modifier = Modifier.fillMaxWidth(),
                valueRange = 0.2f..1f,
                onValueChangeFinished = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
                colors = SliderDefaults.colors(
                    thumbColor = activeColor,
                    activeTrackColor = activeColor,
                    inactiveTrackColor = amoledBorder
                )
            )
        }
    }
}
