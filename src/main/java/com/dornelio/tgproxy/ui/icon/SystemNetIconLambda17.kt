package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: passes the captured arguments on together with the composer.
class SystemNetIconLambda17(
    val modifier: Modifier,
    val color: Long,
    val accent: Long,
    val weight: Float,
    val scale: Float,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * color/accent, weight/scale and index/count share types, so a swapped pair compiles silently;
     * keep the target's order.
     */
    override fun invoke(composer: Composer, changed: Int) {
        invokeSystemNetIconLambda17(modifier, color, accent, weight, scale, index, count, composer, changed)
    }
}
