/*
 * Renders the saturation part of the theme accent card: a title and description on the left, a
 * live percentage on the right, and a full-width slider below. The slider and the percentage both
 * read the injected saturation State, while each drag step writes to prefs.themeSaturation. As a
 * result, the slider and readout only move if that State follows the preference. A haptic tick is
 * sent once, when a drag ends, not on every step.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.service.PreferencesManager

/** Saturation label, percentage and slider of the theme accent settings card. */
internal class SettingsThemeAccentSaturationContent(
    private val activeColor: Color,
    private val saturation: State<Float>,
    private val prefs: PreferencesManager,
    private val haptic: HapticFeedback
) {
    /**
     * The invoke operator lets a holder call an instance like a composable function, so all four
     * constructor values stay fixed for that call.
     */
    @Composable
    operator fun invoke() {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The weight of 1f gives the text column all the width the percentage does not
                // need, so the percentage stays at the right edge even if the description wraps.
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start
                ) {
                    androidx.compose.material3.Text(
                        text = androidx.compose.ui.res.stringResource(com.dornelio.tgproxy.R.string.settings_theme_saturation),
                        color = com.dornelio.tgproxy.ui.theme.textWhite,
                        fontSize = 11.5.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                    )
                    androidx.compose.material3.Text(
                        text = androidx.compose.ui.res.stringResource(com.dornelio.tgproxy.R.string.settings_theme_saturation_desc),
                        color = com.dornelio.tgproxy.ui.theme.textMuted,
                        fontSize = 10.sp
                    )
                }
                // The fraction is scaled by 100 and truncated by toInt rather than rounded, so
                // 0.756 shows 75%. Because the slider runs to 1.5, the readout can reach 150%.
                androidx.compose.material3.Text(
                    text = "${(saturation.value * 100).toInt()}%",
                    color = activeColor,
                    fontSize = 11.5.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            }
            // onValueChange stores every intermediate value during a drag, not just the final one.
            // The 0 to 1.5 range lets saturation go above 1.
            androidx.compose.material3.Slider(
                value = saturation.value,
                onValueChange = { prefs.themeSaturation = it },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                valueRange = 0f..1.5f,
                onValueChangeFinished = {
                    haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
                },
                colors = androidx.compose.material3.SliderDefaults.colors(
                    thumbColor = activeColor,
                    activeTrackColor = activeColor,
                    inactiveTrackColor = com.dornelio.tgproxy.ui.theme.amoledBorder,
                )
            )
        }
    }

}
