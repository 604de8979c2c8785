package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: passes the captured arguments on together with the composer.
class SystemNetIconLambda20(
    val modifier: Modifier,
    val color: Long,
    val accent: Long,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Keep argument order: same-typed color/accent and index/count would still compile if swapped;
     * changed passes through unaltered.
     */
    override fun invoke(composer: Composer, changed: Int) {
        invokeSystemNetIconLambda20(modifier, color, accent, index, count, composer, changed)
    }
}
