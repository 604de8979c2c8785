/*
 * Holds the arguments of a manager section call as a (Composer, Int) function that the Compose
 * runtime can call again. Each call forwards the stored values to restartManagerSection.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.service.PreferencesManager

// Re-runs the manager section composable with its captured arguments on recomposition.
class WorkerManagerLambda16(
    private val manager: PreferencesManager,
    private val onManage: () -> Unit,
    private val section: ManagerSection,
    private val mode: ProxyMode,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val index: Int,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // changed is fixed when the object is built, while flags is supplied fresh by the runtime
        // on every call. Both are passed on separately.
        restartManagerSection(manager, onManage, section, mode, onEdit, onDelete, index, changed, composer, flags)
    }
}
