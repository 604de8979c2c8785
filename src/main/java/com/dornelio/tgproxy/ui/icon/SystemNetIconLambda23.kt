package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: passes the captured arguments on together with the composer.
class SystemNetIconLambda23(
    val modifier: Modifier,
    val color: Long,
    val accent: Long,
    val weight: Float,
    val scale: Float,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The fields are vals, so each call repeats identical arguments; color/accent, weight/scale,
     * index/count must not be swapped.
     */
    override fun invoke(composer: Composer, changed: Int) {
        invokeSystemNetIconLambda23(modifier, color, accent, weight, scale, index, count, composer, changed)
    }
}
