/*
 * Displays a worker status string as a monospace, SemiBold 10.5.sp label in a colour the caller
 * chooses.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WorkerStatusText(
    statusText: String,
    statusColor: Color,
) {
    // The text and colour come straight from the parameters with no mapping, so the caller picks
    // both the wording and the colour for each status. The padding adds 6.dp on each side and 2.dp
    // above and below.
    Text(
        statusText,
        color = statusColor,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
