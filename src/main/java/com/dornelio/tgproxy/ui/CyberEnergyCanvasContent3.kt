/*
 * Captures the full argument list of cyberEnergyCanvasContent3 as fields and exposes it as a
 * (Composer, Int) -> Unit, so the composable can be run again with a composer and int supplied at
 * call time.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.service.ParticleStyle
import com.dornelio.tgproxy.ui.theme.ProtocolColors

// Calls cyberEnergyCanvasContent3 with the captured arguments and the composer it is given.
class CyberEnergyCanvasContent3(
    val uiState: ProxyUiState,
    val mode: ProxyMode,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val colors: ProtocolColors,
    val touchPoint: Offset?,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val style: ParticleStyle,
    val count: Int?,
    val firstValue: Float?,
    val secondValue: Float?,
    val thirdValue: Float,
    val fourthValue: Float,
    val action: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // Many parameters share a type (four Boolean flags, the nullable and non-null Floats), so
        // the compiler would not catch a reordering; changed, changed1 and defaults go through as
        // captured, while changedFlags comes from the caller.
        cyberEnergyCanvasContent3(uiState, mode, firstFlag, secondFlag, colors, touchPoint, thirdFlag, fourthFlag, style, count, firstValue, secondValue, thirdValue, fourthValue, action, modifier, changed, changed1, defaults, composer, changedFlags)
    }
}
