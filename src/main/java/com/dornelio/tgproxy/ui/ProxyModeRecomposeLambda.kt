/*
 * Captures every argument of one proxyModeRecompose call, including the changed masks and
 * defaults, and replays that call as a two-argument function. Only a composer and an int are
 * supplied at call time, so the mode, flags, texts and callbacks are always the ones held when the
 * object was built.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import com.dornelio.tgproxy.core.ProxyMode

// Binds the captured arguments and forwards them together with the composer.
class ProxyModeRecomposeLambda(
    val mode: ProxyMode,
    val flag1: Boolean,
    val action1: () -> Unit,
    val text1: String,
    val listener1: (Any) -> Unit,
    val flag2: Boolean,
    val text2: String,
    val listener2: (Any) -> Unit,
    val flag3: Boolean,
    val text3: String,
    val listener3: (Any) -> Unit,
    val text4: String,
    val listener4: (Any) -> Unit,
    val flag4: Boolean,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val text5: String,
    val listener5: (Any) -> Unit,
    val flag5: Boolean,
    val action5: () -> Unit,
    val action6: () -> Unit,
    val flag6: Boolean,
    val listener6: (Any) -> Unit,
    val listener7: (Any) -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts throw ClassCastException unless p1 is a Composer and p2 an Int; p2 goes last,
     * after defaults.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        proxyModeRecompose(
            mode, flag1, action1, text1, listener1, flag2, text2, listener2, flag3, text3,
            listener3, text4, listener4, flag4, action2, action3, action4, text5, listener5, flag5, action5, action6,
            flag6, listener6, listener7, changed, changed1, changed2, defaults, p1 as Composer, p2 as Int
        )
}
