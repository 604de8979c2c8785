/*
 * Renders the corner-radius setting as a label, a live numeric readout and a Material 3 slider,
 * all driven by the shared `sliderCornerRadius` state. While the thumb is dragged, each new value
 * updates that state and is passed to `PreferencesManager` with `persist = false`. When the drag
 * ends, the code gives haptic feedback and passes the final value with `persist = true`.
 */
package com.dornelio.tgproxy.ui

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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textWhite

/** «Радиус углов» + Material 3 Slider. */
@Composable
internal fun CornerRadiusAnimatedContent(
    accentColor: Color,
    sliderCornerRadius: MutableFloatState,
    prefs: PreferencesManager,
    haptic: HapticFeedback,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header row pairs a localized label on the left with the current value on the
                // right.
                Text(
                    stringResource(R.string.settings_customization_corner_radius),
                    color = textWhite,
                    fontSize = 11.5.sp,
                )
                // `%.0f` rounds to a whole number, so 12.6 shows as "13dp". `Locale.US` fixes the
                // number formatting regardless of the device locale, and the monospace font keeps
                // the readout's width steady as digits change.
                Text(
                    String.format(java.util.Locale.US, "%.0fdp", sliderCornerRadius.floatValue),
                    color = accentColor,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // With `steps = 0` the slider is continuous across 8 to 24, so fractional radii reach
            // both the state and prefs. `onValueChangeFinished` receives no value, so it reads the
            // final radius back from `sliderCornerRadius`.
            Slider(
                value = sliderCornerRadius.floatValue,
                onValueChange = {
                    sliderCornerRadius.floatValue = it
                    prefs.setCardCornerRadiusDp(it, persist = false)
                },
                onValueChangeFinished = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    prefs.setCardCornerRadiusDp(sliderCornerRadius.floatValue, persist = true)
                },
                valueRange = 8f..24f,
                steps = 0,
                colors = SliderDefaults.colors(
                    thumbColor = accentColor,
                    activeTrackColor = accentColor,
                    inactiveTrackColor = amoledBorder,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
