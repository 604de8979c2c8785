/*
 * Stores one system-net icon call's arguments, including the icon type and a nullable size, so
 * that Compose can rerun the call by invoking this object.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Recompose callback: passes the captured arguments on together with the composer.
class SystemNetIconLambda30(
    val type: DornelioSystemNetIconType,
    val modifier: Modifier,
    val color: Long,
    val accent: Long,
    val size: Dp?,
    val scale: Float,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The captured fields are forwarded in their stored order, followed by the composer and
        // changed values that Compose supplies.
        invokeSystemNetIconLambda30(type, modifier, color, accent, size, scale, index, count, composer, changed)
    }
}
