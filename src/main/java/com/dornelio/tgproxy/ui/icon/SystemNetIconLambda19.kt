package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: passes the captured arguments on together with the composer.
class SystemNetIconLambda19(
    val modifier: Modifier,
    val color: Long,
    val accent: Long,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The fields are vals, so every recomposition repeats this call with identical arguments; keep
     * same-typed pairs ordered.
     */
    override fun invoke(composer: Composer, changed: Int) {
        invokeSystemNetIconLambda19(modifier, color, accent, index, count, composer, changed)
    }
}
