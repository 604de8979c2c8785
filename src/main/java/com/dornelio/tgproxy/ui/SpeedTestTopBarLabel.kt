/*
 * Shows a small bold tag naming the proxy protocol in the accent color, chosen from the
 * constructor's flag each time it is invoked as a composable.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SpeedTestTopBarLabel(
    private val isSocks5: Boolean,
    private val accentColor: Color,
) {
    @Composable
    operator fun invoke() {
        // Only two labels are possible: true gives SOCKS5 and false gives MTPROTO.
        Text(
            text = if (isSocks5) "SOCKS5" else "MTPROTO",
            color = accentColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
