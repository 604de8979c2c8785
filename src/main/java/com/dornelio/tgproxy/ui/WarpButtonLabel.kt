/*
 * Provides the inner content of the WARP action button. While registration is running it shows a
 * small green spinner; otherwise it shows a bold label. The label offers refresh when a profile
 * already exists and create when none does. It is invoked with a `RowScope`, which lets a button's
 * row content call it directly.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.ui.theme.activeGreenLed

internal class WarpButtonLabel(
    private val isRegisteringWarp: Boolean,
    private val warpProfile: WarpProfile?,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Registration is checked first, so the spinner replaces the label even when a profile
        // already exists.
        if (isRegisteringWarp) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                color = activeGreenLed,
                strokeWidth = 2.dp
            )
        } else {
            // A null `warpProfile` selects the create label, and any non-null profile selects
            // refresh.
            Text(
                text = stringResource(
                    if (warpProfile != null) R.string.settings_btn_refresh else R.string.settings_btn_create
                ),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
