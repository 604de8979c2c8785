/*
 * Holds the fifteen values needed to paint the VPN ring, among them several states, two lists, a
 * float array, protocol colors, density, the UI state and two strokes, so that any caller that
 * supplies only a DrawScope can run the drawing. Each call forwards them, with the scope added
 * last, to drawVpnRing and returns its result.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density

import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.VpnUiState

/**
 * Draw callback for the VPN ring; forwards the captured values and the draw scope to [drawVpnRing].
 */
class VpnModeScreenExternalSyntheticLambda1(
    @JvmField val firstState: State<*>,
    @JvmField val value: Float,
    @JvmField val firstList: List<*>,
    @JvmField val secondList: List<*>,
    @JvmField val colors: ProtocolColors,
    @JvmField val enabled: Boolean,
    @JvmField val density: Density,
    @JvmField val uiState: VpnUiState,
    @JvmField val secondState: State<*>,
    @JvmField val firstMutableState: MutableState<*>,
    @JvmField val secondMutableState: MutableState<*>,
    @JvmField val thirdMutableState: MutableState<*>,
    @JvmField val floats: FloatArray,
    @JvmField val stroke: Stroke,
    @JvmField val secondStroke: Stroke
) : Function1<DrawScope, Any?> {

    /**
     * The scope is new on each draw, while the captured fields are fixed for the life of this
     * object, so different captured values need a new instance.
     */
    override fun invoke(p1: DrawScope): Any? {
        return drawVpnRing(firstState, value, firstList, secondList, colors, enabled, density, uiState, secondState, firstMutableState, secondMutableState, thirdMutableState, floats, stroke, secondStroke, p1)
    }
}
