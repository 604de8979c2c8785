/*
 * Draws a labelled, horizontally scrolling row of chips, one for each preset returned by
 * ThemePresets.getAll(), so the user can pick the active theme preset. Each chip works out whether
 * it is selected by comparing its id with currentPresetId, and uses that to choose its animated
 * border, tinted fill and label style. Tapping a chip plays a haptic and stores the preset id
 * through prefs.setThemePresetId. The highlight only moves when the caller's currentPresetId state
 * changes, because the tap does not change any local state.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.ThemePresets
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The function reads currentPresetId.value while composing, so any change to that State recomposes
 * the row and moves the highlight.
 */
@Composable
internal fun SettingsThemeAccentCardPresetContent(
    currentPresetId: State<String>,
    haptic: HapticFeedback,
    prefs: PreferencesManager
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = stringResource(R.string.settings_theme_status_preset),
            fontSize = 11.5.sp, color = textWhite, fontWeight = FontWeight.SemiBold
        )
        // Scrolls horizontally so every preset stays reachable when the
        // row is wider than the screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            ThemePresets.getAll().forEach { preset ->
                val isSelected = currentPresetId.value.equals(preset.id, ignoreCase = true)
                // Each loop position keeps its own animation state, so the border fades between
                // the preset colour and amoledBorder instead of jumping. This relies on getAll
                // returning presets in a stable order.
                val borderCol by animateColorAsState(
                    targetValue = if (isSelected) preset.primaryColor else amoledBorder,
                    label = "preset_border"
                )
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = if (isSelected) preset.primaryColor.copy(alpha = 0.12f) else Color.Transparent,
                    border = BorderStroke(1.dp, borderCol),
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .springPress({
                            // The haptic comes before the write. Nothing checks for the current
                            // selection, so tapping the chip that is already selected stores the
                            // same id again.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            prefs.setThemePresetId(preset.id)
                        })
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The 10dp swatch always shows the preset colour, so unselected chips
                        // still preview their accent.
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(preset.primaryColor)
                        )
                        // maxLines = 1 keeps each chip on one line, so long names cannot make
                        // chips taller than their neighbours.
                        Text(
                            text = preset.name,
                            color = if (isSelected) preset.primaryColor else textMuted,
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
