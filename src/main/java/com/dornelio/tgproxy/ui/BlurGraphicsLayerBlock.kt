/*
 * Wraps the arguments of blurLayerBlock in a graphicsLayer block object. The values are captured
 * once at construction and forwarded, with the GraphicsLayerScope, on each invoke.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Implements the function type directly, so an instance can be passed wherever a
 * (GraphicsLayerScope) -> Unit is expected.
 */
private class BlurGraphicsLayerBlock(
    private val floatParam: Float,
    private val state1: State<*>,
    private val state2: State<*>,
    private val state3: State<*>,
    private val enabled: Boolean,
    private val blurCache: RenderEffectBlurCache,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(p1: GraphicsLayerScope) {
        blurLayerBlock(
            floatParam,
            state1,
            state2,
            state3,
            enabled,
            blurCache,
            state4,
            state5,
            p1,
        )
    }
}
