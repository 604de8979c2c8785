package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: passes the captured arguments on together with the composer.
class SystemNetIconLambda29(
    val modifier: Modifier,
    val color: Long,
    val accent: Long,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * color and accent are both Long, index and count both Int, so swapping either pair still
     * compiles.
     */
    override fun invoke(composer: Composer, changed: Int) {
        invokeSystemNetIconLambda29(modifier, color, accent, index, count, composer, changed)
    }
}
