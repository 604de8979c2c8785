/*
 * Renders a bordered, press-animated button that plays a haptic tick, empties the shared code
 * input and saves an empty custom icon code for the protocol held in selectedProtocol. Both states
 * come from the caller, so every other reader of them sees the cleared value. Content extends
 * AnimatedVisibilityScope, so it can only be called inside an AnimatedVisibility content block.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress

class ClearCodeButtonContent(
    private val haptic: HapticFeedback,
    private val prefs: PreferencesManager,
    private val codeInput: MutableState<String>,
    private val selectedProtocol: MutableState<String>,
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Transparent)
                .border(1.dp, amoledBorder, RoundedCornerShape(8.dp))
                .springPress({
                    // The haptic tick runs before the state is cleared, within the same press
                    // callback.
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // Clears the input and the stored code for the selected protocol
                    codeInput.value = ""
                    // selectedProtocol is read at press time, so the stored code cleared is the
                    // one for the protocol selected when the button is tapped.
                    prefs.setCustomIconCode(selectedProtocol.value, "")
                })
                .padding(horizontal = 14.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label uses the theme's error color rather than the border color.
            Text(
                stringResource(R.string.settings_customization_buttons_code_clear),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
        }
    }
}
