package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recompose callback: passes the captured arguments on together with the composer.
class TelemetryIconLambda36(
    val type: DornelioTelemetryIconType,
    val modifier: Modifier,
    val color: Long,
    val scale: Float,
    val index: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only one Long and one Float here, but index and count are both Int, so keep their order.
     */
    override fun invoke(composer: Composer, changed: Int) {
        invokeTelemetryIconLambda36(type, modifier, color, scale, index, count, composer, changed)
    }
}
