/*
 * Draws one row for a curated accent preset: a small circular swatch filled with the preset's
 * primary color, followed by its localized name. Selection changes only the label's styling, which
 * is white and bold when selected and muted and medium otherwise. The row takes no click callback,
 * so the caller must supply isSelected.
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
import com.dornelio.tgproxy.ui.theme.CuratedPreset
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

@Composable
fun SettingsThemeAccentOption(
    preset: CuratedPreset,
    isSelected: Boolean,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The 12 dp box is clipped to a circle before its background is drawn, so the color fills
        // only the circle; swapping clip and background would paint a square.
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(preset.primaryColor)
        )
        Text(
            stringResource(preset.nameResId),
            color = if (isSelected) textWhite else textMuted,
            fontSize = 11.5.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
