package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: passes the captured arguments on together with the composer.
class SystemNetIconLambda8(
    val modifier: Modifier,
    val color: Long,
    val accent: Long,
    val weight: Float,
    val scale: Float,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Three same-typed pairs here (Long, Float, Int): order must match the target, since swaps
     * still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        invokeSystemNetIconLambda8(modifier, color, accent, weight, scale, index, count, composer, changed)
    }
}
