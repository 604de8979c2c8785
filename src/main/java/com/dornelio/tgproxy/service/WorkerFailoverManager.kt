/*
 * Publishes the failover state as a StateFlow and, on request, runs a recovery loop in its own IO
 * scope. startRecoveryWatchdogIfNeeded launches a loop only while a failover is active and the
 * original primary worker is known, and not while a previous loop is still running. Each minute
 * the loop pings that worker. When the worker answers ONLINE, the loop restores it in the
 * preferences and records the switch back as a FailoverEvent.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.WorkerStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the failover state. While a failover is active, the recovery watchdog pings the user's
 * original primary worker and goes back to it once it answers.
 */
object WorkerFailoverManager {
    private const val RECOVERY_INTERVAL_MS = 60_000L

    private val _failoverState = MutableStateFlow(FailoverState())
    val failoverState: StateFlow<FailoverState> = _failoverState.asStateFlow()

    /**
     * SupervisorJob keeps one failed loop from cancelling the scope, so a later call can launch
     * again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var recoveryJob: Job? = null

    fun startRecoveryWatchdogIfNeeded() {
        val state = _failoverState.value
        val primaryId = state.originalPrimaryWorkerId ?: return
        if (!state.isFailoverActive || recoveryJob?.isActive == true) return
        recoveryJob = scope.launch {
            while (isActive && _failoverState.value.isFailoverActive) {
                // The first ping comes a full interval after the start, not at once.
                delay(RECOVERY_INTERVAL_MS)
                val prefs = DornelioApplication.instance.prefsManager
                // The loop ends when the primary is no longer among the custom workers, or when
                // the failover state turns inactive.
                val primary = prefs.getCustomWorkers().find { it.id == primaryId } ?: break
                // Only ONLINE counts; a 429 or an error keeps the loop waiting.
                if (WorkerPingTester.pingWorker(primary.domain).first == WorkerStatus.ONLINE) {
                    prefs.restoreUserPrimaryWorkerIfNeeded()
                    // The new state keeps only the active worker and the event. The event runs
                    // from the worker that was active until now to the primary.
                    _failoverState.value = FailoverState(
                        activeWorkerId = primaryId,
                        lastEvent = FailoverEvent(_failoverState.value.activeWorkerId, primaryId, System.currentTimeMillis()),
                    )
                }
            }
        }
    }
}
