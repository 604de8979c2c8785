/*
 * Stores all arguments of one settingsCategoryRecompose call and replays that call when given a
 * composer and an int, so the category, its int value, both flags and every callback are the ones
 * captured at construction.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer

// Binds the captured arguments and forwards them together with the composer.
class SettingsCategoryRecomposeLambda(
    val action1: () -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val action5: () -> Unit,
    val listener1: (Any) -> Unit,
    val action6: () -> Unit,
    val action7: () -> Unit,
    val action8: () -> Unit,
    val action9: () -> Unit,
    val action10: () -> Unit,
    val listener2: (Any) -> Unit,
    val flag1: Boolean,
    val category: SettingsCategory,
    val value: Int,
    val flag2: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, otherwise the casts throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        settingsCategoryRecompose(
            action1, action2, action3, action4, action5, listener1, action6, action7, action8, action9,
            action10, listener2, flag1, category, value, flag2, changed, changed1, defaults, p1 as Composer, p2 as Int
        )
}
