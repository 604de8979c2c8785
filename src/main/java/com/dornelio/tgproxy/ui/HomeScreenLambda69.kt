/*
 * Groups two paths, three brushes, dash intervals and animation parameters into a DrawScope
 * callback for homeScreenLambda69.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

class HomeScreenLambda69(
    val pathA: Path,
    val pathB: Path,
    val brushA: Brush,
    val brushB: Brush,
    val width: Float,
    val steps: Int,
    val dashes: FloatArray,
    val brushC: Brush,
    val phase: Float,
    val flag: Boolean,
    val offset: Float,
    val color: Long,
    val speed: Float,
    val progress: State<Float>,
    val animatedPhase: MutableFloatState,
    val pulse: State<Float>
) : Function1<DrawScope, Unit> {
    /**
     * animatedPhase is a mutable holder shared with its creator, so a value stored during one draw
     * is still there on the next call. The dashes array is the same instance, not a copy.
     */
    override fun invoke(p1: DrawScope) = homeScreenLambda69(pathA, pathB, brushA, brushB, width, steps, dashes, brushC, phase, flag, offset, color, speed, progress, animatedPhase, pulse, p1)
}
