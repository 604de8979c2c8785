/*
 * Bundles start and end coordinates, amplitude, frequency and a list of points with animated
 * values, hover and press flags and two paths into one DrawScope callback. It forwards all of them
 * to homeScreenLambda60 with the current DrawScope.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

class HomeScreenLambda60(
    val progress: State<Float>,
    val startX: Float,
    val startY: Float,
    val endX: Float,
    val endY: Float,
    val amplitude: Float,
    val frequency: Float,
    val points: List<Offset>,
    val uiState: ProxyUiState,
    val radius: Float,
    val inset: Float,
    val pulse: State<Float>,
    val glow: State<Float>,
    val hovered: MutableState<Boolean>,
    val pressed: MutableState<Boolean>,
    val linePath: Path,
    val sparkle: State<Float>,
    val orbit: State<Float>,
    val wakePath: Path
) : Function1<DrawScope, Unit> {
    /**
     * hovered and pressed are mutable holders shared with their creator, so drawing reads their
     * live values on each call rather than values fixed at construction.
     */
    override fun invoke(p1: DrawScope) = homeScreenLambda60(progress, startX, startY, endX, endY, amplitude, frequency, points, uiState, radius, inset, pulse, glow, hovered, pressed, linePath, sparkle, orbit, wakePath, p1)
}
