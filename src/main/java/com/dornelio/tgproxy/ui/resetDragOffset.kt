/*
 * Animates a horizontal drag offset back to zero with a lightly underdamped spring, suspending
 * while it runs.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetDragOffset(dragOffsetX: Animatable<Float, AnimationVector1D>) {
    dragOffsetX.animateTo(
        0f,
        spring(dampingRatio = 0.9f, stiffness = 380f),
    )
}
