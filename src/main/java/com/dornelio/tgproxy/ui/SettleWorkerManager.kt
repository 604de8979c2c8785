/*
 * Returns progress to 0 with the same spring (damping 0.84, stiffness 400). The visibility flag is
 * cleared unless "worker_manager" is the last stack entry.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun settleWorkerManager(
    progress: Animatable<Float, AnimationVector1D>,
    screenStack: SnapshotStateList<String>,
    isWmVisible: MutableState<Boolean>,
) {
    progress.animateTo(0f, spring(dampingRatio = 0.84f, stiffness = 400f))
    // If the animation is cancelled, animateTo throws and this line never runs.
    if (screenStack.lastOrNull() != "worker_manager") isWmVisible.value = false
}
