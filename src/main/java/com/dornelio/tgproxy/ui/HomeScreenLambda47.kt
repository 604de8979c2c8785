/*
 * Carries a large set of action and change callbacks, two flags and three counts as one
 * Composer-driven function. Callers can pass a whole group of handlers as a single value, and
 * every call reaches homeScreenLambda47 with the same handler instances.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import com.dornelio.tgproxy.core.UplinkMode

class HomeScreenLambda47(
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onChange1: (Boolean) -> Unit,
    val onChange2: (Boolean) -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: () -> Unit,
    val onChange3: (UplinkMode) -> Unit,
    val onChange4: (Boolean) -> Unit,
    val flag1: Boolean,
    val onChange5: (String) -> Unit,
    val onAction11: () -> Unit,
    val flag2: Boolean,
    val count1: Int,
    val count2: Int,
    val count3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Eleven handlers share the type () -> Unit and three share (Boolean) -> Unit, so only this
     * fixed order keeps each handler wired to its intended parameter.
     */
    override fun invoke(p1: Composer, p2: Int) = homeScreenLambda47(onAction1, onAction2, onAction3, onAction4, onAction5, onChange1, onChange2, onAction6, onAction7, onAction8, onAction9, onAction10, onChange3, onChange4, flag1, onChange5, onAction11, flag2, count1, count2, count3, p1, p2)
}
