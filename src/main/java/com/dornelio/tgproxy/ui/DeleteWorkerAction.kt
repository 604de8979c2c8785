/*
 * Marks a worker for deletion after a long-press haptic; it only writes the worker into
 * workerToDelete, leaving the removal itself to whatever observes that state.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.dornelio.tgproxy.core.WorkerProfile

class DeleteWorkerAction(
    private val haptic: HapticFeedback,
    private val worker: WorkerProfile,
    private val workerToDelete: MutableState<WorkerProfile?>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        workerToDelete.value = worker
    }
}
