/*
 * Captures text, a modifier, three Long colour values, a font weight and integer flags, and
 * replays them to homeScreenLambda33 on every Composer call.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

class HomeScreenLambda33(
    val text: String,
    val modifier: Modifier,
    val color1: Long,
    val color2: Long,
    val fontWeight: FontWeight,
    val fontStyle: Int,
    val color3: Long,
    val flags1: Int,
    val flags2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The argument order must match the callee exactly, because neighbouring Long and Int
     * arguments can be swapped without a type error.
     */
    override fun invoke(p1: Composer, p2: Int) = homeScreenLambda33(text, modifier, color1, color2, fontWeight, fontStyle, color3, flags1, flags2, p1, p2)
}
