/*
 * Captures the argument list of cyberEnergyCanvasContent7 and exposes it as a (Composer, Int) ->
 * Unit that reruns the composable with the composer and int it is given.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dornelio.tgproxy.service.ParticleStyle

// Calls cyberEnergyCanvasContent7 with the captured arguments and the composer it is given.
class CyberEnergyCanvasContent7(
    val modifier: Modifier,
    val style: ParticleStyle,
    val count: Int?,
    val firstValue: Float?,
    val secondValue: Float?,
    val thirdValue: Float,
    val fourthValue: Float,
    val fifthValue: Float,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // Five Float-typed values and two Boolean flags sit side by side, so this order must be
        // kept in step with the function's parameters by hand.
        cyberEnergyCanvasContent7(modifier, style, count, firstValue, secondValue, thirdValue, fourthValue, fifthValue, firstFlag, secondFlag, changed, defaults, composer, changedFlags)
    }
}
