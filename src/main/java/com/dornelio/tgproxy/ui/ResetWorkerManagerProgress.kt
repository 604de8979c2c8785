/*
 * Sets the progress to 0 at once, with no animation, and stops any running animation.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetWorkerManagerProgress(progress: Animatable<Float, AnimationVector1D>) {
    progress.snapTo(0f)
}
