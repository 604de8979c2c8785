/*
 * Shows a small reset label tinted with the caller's activeColor. Pressing it plays a long-press
 * haptic and calls prefs.resetThemeAdjustments().
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.springPress

@Composable
internal fun SettingsThemeAccentCardResetText(
    activeColor: Color,
    haptic: HapticFeedback,
    prefs: PreferencesManager
) {
    Text(
        text = stringResource(R.string.settings_theme_adjustments_reset),
        fontSize = 11.sp, color = activeColor, fontWeight = FontWeight.Medium,
        modifier = Modifier.springPress({
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            prefs.resetThemeAdjustments()
        }).padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
