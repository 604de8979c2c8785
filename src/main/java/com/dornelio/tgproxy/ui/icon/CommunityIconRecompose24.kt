/*
 * Stores seven arguments fixed at construction and exposes them as a (Composer, Int) -> Unit
 * function, so each call reruns communityIcon24 with them.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Calls communityIcon24 with the captured arguments and the given composer.
class CommunityIconRecompose24(
    val modifier: Modifier,
    val color: Long,
    val size: Float,
    val filled: Boolean,
    val label: String,
    val mask: Int,
    val extraMask: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changed come from the caller; the seven stored values are passed first, in
     * declared order.
     */
    override fun invoke(composer: Composer, changed: Int): Unit =
        communityIcon24(modifier, color, size, filled, label, mask, extraMask, composer, changed)
}
