/*
 * Draws one row of a lazy list of installed apps, marked when its package is in a shared selection
 * set. invoke takes the app at the given index, works out checked from the current set, and draws
 * a Surface whose press handler flips that package in or out of the MutableState.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.springPress

internal class SplitTunnelAppItemContent(
    private val filteredApps: List<InstalledAppItem>,
    private val vpnColors: ProtocolColors,
    private val currentSelection: MutableState<Set<String>>,
    private val haptic: HapticFeedback,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within filteredApps, or the list lookup throws.
        val app = filteredApps[index]
        val checked = currentSelection.value.contains(app.packageName)
        val shape = RoundedCornerShape(10.dp)
        // Checked rows get a faint primary fill and border, while unchecked rows keep a
        // transparent 1 dp border so the row size does not change.
        Surface(
            modifier = Modifier.fillMaxWidth().springPress(
                onClick = { onRowClick(haptic, checked, app, currentSelection) },
            ),
            shape = shape,
            color = if (checked) vpnColors.primary.copy(alpha = 0.08f) else Color.Transparent,
            border = BorderStroke(1.dp, if (checked) vpnColors.primary.copy(alpha = 0.35f) else Color.Transparent),
        ) {
            SplitTunnelAppRowContent(app, checked, vpnColors, haptic, currentSelection)
        }
    }

    // Toggles the app's package in the split-tunnel selection.
    private fun onRowClick(
        haptic: HapticFeedback,
        checked: Boolean,
        app: InstalledAppItem,
        currentSelection: MutableState<Set<String>>,
    ) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // A new set is assigned rather than changed in place, so the state sees the write, e.g.
        // {a, b} with b checked becomes {a}.
        currentSelection.value = if (checked) currentSelection.value - app.packageName else currentSelection.value + app.packageName
    }
}
