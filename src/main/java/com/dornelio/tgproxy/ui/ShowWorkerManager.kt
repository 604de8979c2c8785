/*
 * Springs the worker manager's open progress up to 1 with the same damping and stiffness used to
 * hide it, suspending until the animation ends.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun showWorkerManager(workerManagerOpenProgress: Animatable<Float, AnimationVector1D>) {
    workerManagerOpenProgress.animateTo(
        1f,
        animationSpec = spring(
            dampingRatio = 0.84f,
            stiffness = 400f,
        ),
    )
}
