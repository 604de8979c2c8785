/*
 * Renders the fixed "SOCKS5" tag as small, heavy text in a colour the caller passes in.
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

@Composable
internal fun Socks5Badge(s5BadgeColor: Color) {
    // The size, weight, spacing and padding match MtProtoBadge exactly, so both badges have the
    // same text height. The literal label is not translated.
    Text(
        "SOCKS5",
        color = s5BadgeColor,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 0.4.sp,
        modifier = Modifier.padding(horizontal = 4.5.dp, vertical = 1.5.dp),
    )
}
