/*
 * Bundles the values one canvas drawing needs into a single object that can go wherever a
 * DrawScope callback is expected. These are animated State holders, prebuilt paths, colours and
 * sizes. Each call hands them unchanged, in constructor order, to homeScreenLambda20 along with
 * the current DrawScope.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import com.dornelio.tgproxy.ui.theme.ProtocolColors

class HomeScreenLambda20(
    val progress: State<Float>,
    val uiState: ProxyUiState,
    val pulse: State<Float>,
    val glow: State<Float>,
    val strokeWidth: Float,
    val colors: ProtocolColors,
    val trackPath: Path,
    val wakePath: Path,
    val leftWingPath: Path,
    val rightWingPath: Path,
    val bodyPath: Path,
    val tailPath: Path,
    val glowPath: Path,
    val shadowPath: Path,
    val radius: Float,
    val inset: Float,
    val density: Density,
    val sparkle: State<Float>,
    val orbit: State<Float>
) : Function1<DrawScope, Unit> {
    /**
     * The State holders are passed rather than their values, so each invocation sees the animation
     * values current at that moment, not those from construction.
     */
    override fun invoke(p1: DrawScope) = homeScreenLambda20(progress, uiState, pulse, glow, strokeWidth, colors, trackPath, wakePath, leftWingPath, rightWingPath, bodyPath, tailPath, glowPath, shadowPath, radius, inset, density, sparkle, orbit, p1)
}
