/*
 * Springs the worker-manager progress back to 0, then hides the worker manager, but only if
 * "worker_manager" is no longer the top screen.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun navigateBackAndHideWorkerManager(
    progress: Animatable<Float, AnimationVector1D>,
    screenStack: SnapshotStateList<String>,
    isWmVisible: MutableState<Boolean>,
) {
    progress.animateTo(0f, spring(dampingRatio = 0.84f, stiffness = 400f))
    // This runs after the animation ends, so a screen pushed during it is still seen; an empty
    // stack gives null and hides.
    if (screenStack.lastOrNull() != "worker_manager") isWmVisible.value = false
}
