/*
 * Springs the worker manager open progress to fully open.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateWorkerManagerOpen(workerManagerOpenProgress: Animatable<Float, AnimationVector1D>) {
    // Damping 0.84 is just under critical, giving a slight overshoot; stiffness 400 equals
    // StiffnessMediumLow.
    workerManagerOpenProgress.animateTo(1f, spring(0.84f, 400f))
}
