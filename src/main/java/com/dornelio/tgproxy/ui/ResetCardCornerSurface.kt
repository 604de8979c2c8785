/*
 * Draws a full-width, transparent, outlined surface that acts as a reset button for UI dimensions.
 * When `springPress` triggers, it resets the dimensions in prefs, sets the corner style to ROUNDED
 * and the radius to 16 dp. It also writes 16 into the `sliderCornerRadius` state shared with the
 * slider, so the slider and readout match the reset value.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.service.CardCornerStyle
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress

/** Кнопка сброса UI-параметров (Surface + springPress). */
@Composable
internal fun ResetCardCornerSurface(
    haptic: HapticFeedback,
    prefs: PreferencesManager,
    sliderCornerRadius: MutableFloatState,
) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, amoledBorder),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .springPress {
                // The style and radius are set after `resetAllUiDimensions()`, so these two
                // explicit values win over whatever that reset wrote.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                prefs.resetAllUiDimensions()
                prefs.setCardCornerStyle(CardCornerStyle.ROUNDED)
                // No `persist` argument is passed, so the call uses that parameter's default.
                prefs.setCardCornerRadiusDp(16f)
                // The slider and its readout read this state, not prefs, so without this line they
                // would keep showing the old radius.
                sliderCornerRadius.floatValue = 16f
            },
    ) {}
}
