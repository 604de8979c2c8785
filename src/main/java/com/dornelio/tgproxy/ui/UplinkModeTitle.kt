/*
 * Shows a protocol mode title as small bold text in the theme's active green LED colour, with 6 dp
 * horizontal and 2 dp vertical padding.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.ui.theme.activeGreenLed

@Composable
private fun UplinkModeTitle(modeTitle: String) {
    Text(
        text = modeTitle,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = activeGreenLed,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
    )
}
