/*
 * Draws a small, bold label in the given accent colour that puts "+ " in front of the localized
 * "save current" preset text.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R

@Composable
internal fun SettingsWallpaperCardSaveLabel(
    accentColor: Color
) {
    // The "+ " prefix is added in code, not in the string resource, so every locale shows it
    // before the translated words.
    Text(
        text = "+ ${stringResource(R.string.settings_customization_preset_save_current)}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = accentColor,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold
    )
}
