/*
 * Captures the arguments of a worker list call so the runtime can call the list again through the
 * (Composer, Int) function type. Nothing is recomputed: all stored values are forwarded unchanged.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dornelio.tgproxy.core.WorkerProfile

// Re-runs the worker list composable with its captured arguments on recomposition.
class WorkerManagerLambda30(
    private val detail: List<WorkerProfile>,
    private val id: String,
    private val count: Long,
    private val list: WorkerProfile,
    private val tab: (WorkerProfile) -> Unit,
    private val color: (WorkerProfile) -> Unit,
    private val strip: () -> Unit,
    private val shape: Float,
    private val manager: Modifier,
    private val changed: Int,
    private val index: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // The two stored Int fields, changed and index, precede the composer and the flags of this
        // call, in restartWorkerList's positional order.
        restartWorkerList(detail, id, count, list, tab, color, strip, shape, manager, changed, index, composer, flags)
    }
}
