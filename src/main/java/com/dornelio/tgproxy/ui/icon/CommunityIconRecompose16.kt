/*
 * Stores eight arguments, with iconType ahead of the modifier, and exposes them as a (Composer,
 * Int) -> Unit function that reruns communityIcon16 with them.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Calls communityIcon16 with the captured arguments and the given composer.
class CommunityIconRecompose16(
    val iconType: DornelioCommunityIconType,
    val modifier: Modifier,
    val color: Long,
    val size: Float,
    val filled: Boolean,
    val label: String,
    val mask: Int,
    val extraMask: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * iconType leads the argument list, unlike the sibling classes; composer and changed from the
     * caller are appended last.
     */
    override fun invoke(composer: Composer, changed: Int): Unit =
        communityIcon16(iconType, modifier, color, size, filled, label, mask, extraMask, composer, changed)
}
