/*
 * Shows the settings screen's current mode as a small round dot followed by a label. When advanced
 * mode is on, the dot and text are both green and the expert-mode string is shown. Otherwise the
 * dot is gray, the text is muted and the simple-mode string is shown. Like other slot content
 * here, the class is itself a `@Composable () -> Unit`.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.inactiveGrayLed
import com.dornelio.tgproxy.ui.theme.textMuted

internal class SettingsTopBarModeIndicator(
    private val isAdvancedMode: Boolean,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // When advanced mode is off, the dot and the text take different colors (inactive gray
            // and muted), so a change to one leaves the other unchanged.
            val ledColor = if (isAdvancedMode) activeGreenLed else inactiveGrayLed
            // `clip` comes before `background`, so the fill is painted inside the circle; in the
            // reverse order the whole 6 dp square would be filled.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(ledColor)
            )
            // The text is resolved through `stringResource`, so it follows the device language,
            // and both branches use the same size and spacing so switching modes keeps the same
            // width rhythm.
            Text(
                text = stringResource(
                    if (isAdvancedMode) R.string.settings_mode_expert else R.string.settings_mode_simple
                ),
                color = if (isAdvancedMode) activeGreenLed else textMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 0.8.sp
            )
        }
    }
}
