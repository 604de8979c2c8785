/*
 * Keeps every argument of a worker card call and implements the (Composer, Int) function type.
 * Each invoke hands the stored values to restartWorkerCard along with the composer and flags of
 * that call.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dornelio.tgproxy.core.WorkerProfile
import kotlin.Pair

// Re-runs the worker card composable with its captured arguments on recomposition.
class WorkerManagerLambda28(
    private val list: Modifier,
    private val count: WorkerProfile,
    private val size: Boolean,
    private val title: Boolean,
    private val id: Boolean,
    private val factory: Long,
    private val manager: Pair<*, *>,
    private val changed: () -> Unit,
    private val index: () -> Unit,
    private val itemRef: () -> Unit,
    private val changed1: Boolean,
    private val function2: () -> Unit,
    private val changed2: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // Arguments are passed by position. Several fields share a type (five () -> Unit, four
        // Boolean), so swapping any two would still compile. The three Int fields from
        // construction go before the runtime's composer and flags.
        restartWorkerCard(list, count, size, title, id, factory, manager, changed, index, itemRef, changed1, function2, changed2, changedFlags, changedFlags1, defaultFlags, composer, flags)
    }
}
