/*
 * Renders one log tag as a compact monospace label whose text colour alone shows its state: the
 * theme's white when the tag is active, muted otherwise.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

@Composable
internal fun LogSettingsTagChip(
    isTagActive: Boolean,
    tag: String
) {
    // The 5dp by 1dp padding keeps the label tight, and it draws no background and handles no
    // clicks.
    Text(
        text = tag,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = if (isTagActive) textWhite else textMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace
    )
}
