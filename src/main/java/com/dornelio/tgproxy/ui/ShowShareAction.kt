/*
 * Selects a worker for sharing and switches the manager to the SHARE section; the worker is set
 * before the section changes.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState

import com.dornelio.tgproxy.core.WorkerProfile

class ShowShareAction(
    private val worker: WorkerProfile,
    private val selectedShareWorker: MutableState<WorkerProfile?>,
    private val currentSection: MutableState<ManagerSection>
) : () -> Unit {
    override fun invoke() {
        selectedShareWorker.value = worker
        currentSection.value = ManagerSection.SHARE
    }
}
