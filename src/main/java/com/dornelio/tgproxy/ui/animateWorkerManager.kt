/*
 * Drives the open and close animation of the worker manager panel from a boolean request, keeping
 * a visibility flag in step with a shared progress value that runs from 0 (closed) to 1 (open).
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

suspend fun animateWorkerManager(
    isWorkerManager: Boolean,
    workerManagerOpenProgress: Animatable<Float, AnimationVector1D>,
    currentScreen: String,
    isWmVisible: MutableState<Boolean>,
) {
    if (isWorkerManager) {
        isWmVisible.value = true
        // Skips the spring when progress is already within 0.01 of fully open, so repeated calls
        // do not restart it.
        if (workerManagerOpenProgress.value < 0.99f) {
            workerManagerOpenProgress.animateTo(
                targetValue = 1f,
                animationSpec = spring(
                    dampingRatio = 0.84f,
                    stiffness = 400f,
                ),
            )
        }
    } else if (currentScreen == "home") {
        if (workerManagerOpenProgress.value > 0.01f) {
            workerManagerOpenProgress.animateTo(
                targetValue = 0f,
                animationSpec = spring(
                    dampingRatio = 0.84f,
                    stiffness = 400f,
                ),
            )
        }
        // Visibility is cleared only after the closing spring finishes, so the panel stays drawn
        // while it shrinks.
        isWmVisible.value = false
    } else {
        // Away from the home screen the panel is hidden at once and the progress value is left
        // unchanged.
        isWmVisible.value = false
    }
}
