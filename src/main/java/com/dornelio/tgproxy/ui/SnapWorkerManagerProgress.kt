/*
 * Sets progress to the caller's fraction at once, with no clamping here, and stops any running
 * animation.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapWorkerManagerProgress(
    progress: Animatable<Float, AnimationVector1D>,
    fraction: Float,
) {
    progress.snapTo(fraction)
}
