/*
 * Holds every argument of one sleepTimerRecompose call, including the timer state, flag, callbacks
 * and change masks, and replays that call when invoked with a composer and an int.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import com.dornelio.tgproxy.service.SleepTimerState

// Binds the captured arguments and forwards them together with the composer.
class SleepTimerRecomposeLambda(
    val flag: Boolean,
    val listener1: (Any) -> Unit,
    val sleepTimerState: SleepTimerState,
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val action6: () -> Unit,
    val listener2: (Any) -> Unit,
    val listener3: (Any) -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts throw ClassCastException unless p1 is a Composer and p2 an Int.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        sleepTimerRecompose(
            flag, listener1, sleepTimerState, action1, action2, action3, action4, action5, action6, listener2,
            listener3, changed, changed1, defaults, p1 as Composer, p2 as Int
        )
}
