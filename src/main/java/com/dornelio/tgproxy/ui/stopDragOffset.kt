/*
 * Halts any running drag-offset animation, leaving the value where it is.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun stopDragOffset(dragOffsetX: Animatable<Float, AnimationVector1D>) {
    dragOffsetX.stop()
}
