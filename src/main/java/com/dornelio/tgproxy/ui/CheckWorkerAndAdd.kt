package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.WorkerStatus
import com.dornelio.tgproxy.service.WorkerPingTester

// Pings the worker domain, then either adds the worker (if it is online, a 429
// response also counts as reachable) or shows the unreachable warning. Any
// previous warning is cleared before the check starts.
internal suspend fun checkWorkerAndAdd(
    context: Context,
    cleanDomain: String,
    onAdd: (String, String) -> Unit,
    finalName: String,
    isCheckingWorker: MutableState<Boolean>,
    checkStatusMessage: MutableState<String?>,
    unreachableWarning: MutableState<String?>
) {
    // Progress state is set before the suspending ping so the UI can show it while waiting.
    isCheckingWorker.value = true
    checkStatusMessage.value = context.getString(R.string.wm_checking_node_avail)
    unreachableWarning.value = null
    // Only the status is used; the second value of the result is ignored.
    val (probeStatus, _) = WorkerPingTester.pingWorker(cleanDomain)
    isCheckingWorker.value = false
    checkStatusMessage.value = null
    if (probeStatus == WorkerStatus.ONLINE || probeStatus == WorkerStatus.RATE_LIMITED_429) {
        onAdd(finalName, cleanDomain)
    } else {
        // The warning text includes the checked domain.
        unreachableWarning.value = context.getString(R.string.wm_unreachable_warning, cleanDomain)
    }
}
