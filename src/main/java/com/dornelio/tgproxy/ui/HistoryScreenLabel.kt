/*
 * Draws a small bold "ИСТОРИЯ" tag in bloodRed at 10.5 sp, with 1 sp letter spacing.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.ui.theme.bloodRed

@Composable
internal fun HistoryScreenLabel() {
    // Pads the tag by 12 dp on the sides but only 5 dp above and below, so it stays short and its
    // width follows the text.
    Text(
        text = "ИСТОРИЯ",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        color = bloodRed,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}
