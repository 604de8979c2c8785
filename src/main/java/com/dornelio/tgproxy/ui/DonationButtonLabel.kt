/*
 * Draws the donation button's text. It shows a selection prompt until a donation method is chosen,
 * then a proceed label. Because it reads the shared selection state while composing, the label
 * updates as soon as that state changes.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R

internal class DonationButtonLabel(
    private val selectedMethod: MutableState<DonationMethod?>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (selectedMethod.value != null) {
                stringResource(R.string.donate_action_proceed)
            } else {
                stringResource(R.string.donate_action_select_prompt)
            },
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
