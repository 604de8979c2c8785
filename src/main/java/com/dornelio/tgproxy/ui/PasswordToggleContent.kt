/*
 * Draws a small icon button that flips a shared show-password flag on each tap, gives haptic
 * feedback, and crossfades between two eye icons to match the new state.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted

private class PasswordToggleContent(
    private val haptic: HapticFeedback,
    private val showPassword: MutableState<Boolean>,
    private val s5Accent: Color,
) {
    @Composable
    operator fun invoke() {
        // Writing the caller's MutableState triggers recomposition, which moves the Crossfade
        // below to its new target.
        IconButton(
            onClick = {
                showPassword.value = !showPassword.value
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            },
            modifier = Modifier.size(32.dp),
        ) {
            // Fades over 180 ms; when the password is visible it shows the slashed eye tinted with
            // the accent color, otherwise the plain eye in the muted tint.
            Crossfade(
                targetState = showPassword.value,
                animationSpec = tween(180),
                label = "dlgEyeFade",
            ) { visible ->
                DornelioIcon(
                    if (visible) R.drawable.ic_eye_slash else R.drawable.ic_eye,
                    modifier = Modifier.size(18.dp),
                    tint = if (visible) s5Accent else textMuted,
                )
            }
        }
    }
}
