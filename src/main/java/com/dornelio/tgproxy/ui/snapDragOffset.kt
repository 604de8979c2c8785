/*
 * Adds a damped drag delta to the current offset and jumps there without animation, clamped to
 * ±maxDragPx.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapDragOffset(
    dragOffsetX: Animatable<Float, AnimationVector1D>,
    current: Float,
    damped: Float,
    maxDragPx: Float,
) {
    // With current 90, damped 20 and maxDragPx 100, the offset becomes 100.
    dragOffsetX.snapTo((current + damped).coerceIn(-maxDragPx, maxDragPx))
}
