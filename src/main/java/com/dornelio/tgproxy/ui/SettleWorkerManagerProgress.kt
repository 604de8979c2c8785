/*
 * Springs progress up to 1, the opposite end from the settle-to-0 helpers, and suspends until it
 * finishes.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun settleWorkerManagerProgress(progress: Animatable<Float, AnimationVector1D>) {
    progress.animateTo(1f, spring(dampingRatio = 0.84f, stiffness = 400f))
}
