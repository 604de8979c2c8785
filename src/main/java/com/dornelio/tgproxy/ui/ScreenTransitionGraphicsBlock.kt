/*
 * Holds the arguments for screenTransitionLayerBlock as a graphicsLayer block. The values are
 * fixed when the object is constructed, and each invoke passes them to that function with the
 * GraphicsLayerScope last.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class ScreenTransitionGraphicsBlock(
    private val animatable: Animatable<*, *>,
    private val screenName: String,
    private val enabled: Boolean,
    private val state3: State<*>,
    private val state4: State<*>,
    private val progress: Float,
    private val state6: State<*>,
    private val blurCache: RenderEffectBlurCache,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
) : (GraphicsLayerScope) -> Unit {

    /**
     * The argument order must match screenTransitionLayerBlock's parameters. The State fields are
     * passed as holders and are not read here.
     */
    override fun invoke(p1: GraphicsLayerScope) {
        screenTransitionLayerBlock(
            animatable,
            screenName,
            enabled,
            state3,
            state4,
            progress,
            state6,
            blurCache,
            state8,
            state9,
            p1,
        )
    }
}
