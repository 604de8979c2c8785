/*
 * Springs the worker manager's open progress down to 0, then clears its visibility flag.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

private suspend fun hideWorkerManager(
    workerManagerOpenProgress: Animatable<Float, AnimationVector1D>,
    isWmVisible: MutableState<Boolean>,
) {
    workerManagerOpenProgress.animateTo(
        0f,
        animationSpec = spring(
            dampingRatio = 0.84f,
            stiffness = 400f,
        ),
    )
    // Reached only after animateTo returns normally; if the animation is cancelled it throws, and
    // the flag stays true.
    isWmVisible.value = false
}
