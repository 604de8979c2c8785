/*
 * Keeps six values fixed at construction as plain Java fields and passes them into DrawIcon28 on
 * each call.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recomposition callback: redraws the icon with the captured arguments.
public class DornelioAiDocsIconsKtExternalSyntheticLambda28(
    @JvmField val modifier: Modifier,
    @JvmField val color: Long,
    @JvmField val size: Float,
    @JvmField val animated: Boolean,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The caller supplies only the composer and the int; a wrong type, or a null obj2, makes the
     * cast throw.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return DrawIcon28(modifier, color, size, animated, changed, defaults, obj as Composer, obj2 as Int)
    }
}
