/*
 * Animates progress down to 0, then drops the worker-manager flag unless that screen is on top.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun settleWorkerManagerHidden(
    progress: Animatable<Float, AnimationVector1D>,
    screenStack: SnapshotStateList<String>,
    isWmVisible: MutableState<Boolean>,
) {
    // Suspends until the spring settles; if it is cancelled, this throws and isWmVisible stays
    // unchanged.
    progress.animateTo(0f, spring(dampingRatio = 0.84f, stiffness = 400f))
    // Покрытие не видно — убираем Compose-саб
    if (screenStack.lastOrNull() != "worker_manager") isWmVisible.value = false
}
