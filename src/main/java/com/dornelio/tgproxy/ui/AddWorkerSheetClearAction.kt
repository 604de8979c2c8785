/*
 * Renders the trailing clear button of a domain text field as an invokable object. It holds the
 * field text, a haptic handle and a warning state, and resets the text and the warning together.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon

// Кнопка "очистить" для поля домена — показывается, только если поле не пустое.
internal class AddWorkerSheetClearAction(
    private val domainText: MutableState<String>,
    private val haptic: HapticFeedback,
    private val unreachableWarning: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The check uses isNotBlank, so a field holding only spaces also hides the button.
        if (domainText.value.isNotBlank()) {
            // On click it gives haptic feedback, empties the text and then drops any unreachable
            // warning. This keeps a message about a domain that is no longer typed from lingering.
            IconButton(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    domainText.value = ""
                    unreachableWarning.value = null
                }
            ) {
                DornelioIcon(
                    R.drawable.ic_close_small,
                    modifier = Modifier.size(13.dp),
                    null,
                    tint = PulseTextSecondary
                )
            }
        }
    }
}
