/*
 * Draws a warning panel from shared state: a bold red header, the current text of
 * unreachableWarning, and a row of two equal-width outlined buttons. The first button sends a name
 * and the normalized domain from formResult to onAdd with no further check. The second only sets
 * unreachableWarning to null. Both buttons fire a long-press haptic before they act.
 * unreachableWarning is the same state object that the warning text is read from.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.FormNormalizationResult
import com.dornelio.tgproxy.ui.theme.bloodRed
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textWhite

// Warning panel of the add-worker sheet shown when the worker did not answer:
// lets the user add the worker anyway or dismiss the warning.
internal class AddWorkerSheetContent(
    private val unreachableWarning: MutableState<String?>,
    private val activeAccentColor: Color,
    private val haptic: HapticFeedback,
    private val formResult: FormNormalizationResult,
    private val onAdd: (String, String) -> Unit,
    private val context: Context,
) {
    /**
     * The instance is called like a composable function. The panel reads unreachableWarning.value
     * while composing, so it shows whatever text the state holds at that time.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = stringResource(R.string.wm_conn_warning_header),
                color = bloodRed,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // A null warning becomes an empty string, so the body Text is still composed rather
            // than skipped.
            val warningText = unreachableWarning.value ?: ""
            Text(
                text = warningText,
                color = textWhite,
                fontSize = 11.5.sp,
                lineHeight = 15.sp
            )
            // fillMaxWidth, together with weight(1f) on each Surface, splits the row into two
            // equal halves with an 8.dp gap between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Add-anyway button. Example: with a blank normalizedName and a suggestedName of
                // "edge", onAdd receives "edge". If both are blank, it receives the
                // wm_default_custom_name string. The domain is always formResult.normalizedDomain
                // as given.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .springPress(
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // Name falls back to the domain's suggestion, then to the default custom name
                                onAdd(
                                    formResult.normalizedName.takeIf { it.isNotBlank() } ?: formResult.domainResult.suggestedName.takeIf { it.isNotBlank() } ?: context.getString(R.string.wm_default_custom_name),
                                    formResult.normalizedDomain
                                )
                            }
                        ),
                    shape = RoundedCornerShape(8.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, bloodRed)
                ) {
                    // The label uses bloodRed, the same colour as this button's border and the
                    // header, which marks it as the risky choice.
                    AddWorkerSheetLabel(stringResource(R.string.wm_err_title_mirror), bloodRed)
                }
                // Dismiss button. It writes null to the shared warning and does nothing else. It
                // does not call onAdd or change formResult.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .springPress(
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                unreachableWarning.value = null
                            }
                        ),
                    shape = RoundedCornerShape(8.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, activeAccentColor)
                ) {
                    // The label colour follows activeAccentColor, which matches this button's
                    // border.
                    AddWorkerSheetLabel(stringResource(R.string.wm_edit_cancel), activeAccentColor)
                }
            }
        }
    }
}
