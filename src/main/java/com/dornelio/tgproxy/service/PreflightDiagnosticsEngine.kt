/*
 * Runs a three-phase startup sequence for the local proxy and publishes its progress through state
 * flows that the UI or other observers can collect. runPreflight optionally starts the server
 * through a caller-supplied starter and returns a failed result if that starter reports false.
 * Otherwise, in WSS mode it pauses briefly, while in SOCKS5 mode it polls the native warm pool
 * until a readiness rule or time budget is met. It then records hot reserve routes and returns a
 * successful PreflightResult with a route summary. The stage, status message and warm pool status
 * are shared singleton state, and only reset clears all three.
 */
package com.dornelio.tgproxy.service

import android.content.Context
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.core.StartFailureKind
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarmPoolStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PreflightDiagnosticsEngine {
    private const val TAG = "PreflightDiagnostics"

    /**
     * On success the stage moves through PHASE_1_START_SERVER, PHASE_2_WARMUP_STREAMS,
     * PHASE_3_SOCKS5_READY and then COMPLETED; a failed start ends at FAILED right after phase 1.
     */
    private val _preflightStage = MutableStateFlow(PreflightStage.IDLE)
    val preflightStage: StateFlow<PreflightStage> = _preflightStage.asStateFlow()

    private val _preflightStatusMessage = MutableStateFlow("")
    val preflightStatusMessage: StateFlow<String> = _preflightStatusMessage.asStateFlow()

    /**
     * Stays null until the SOCKS5 warmup loop gets its first non-null snapshot, and keeps the last
     * snapshot after runPreflight returns.
     */
    private val _warmPoolStatus = MutableStateFlow<WarmPoolStatus?>(null)
    val warmPoolStatus: StateFlow<WarmPoolStatus?> = _warmPoolStatus.asStateFlow()

    const val NORMAL_MAX_TIMEOUT_MS = 2500L
    const val DEGRADED_MAX_TIMEOUT_MS = 3500L

    /**
     * runPreflight never calls this, so the stage, message and pool snapshot from an earlier run
     * stay visible until this is called or a new run overwrites them.
     */
    fun reset() {
        _preflightStage.value = PreflightStage.IDLE
        _preflightStatusMessage.value = ""
        _warmPoolStatus.value = null
    }

    suspend fun runPreflight(
        context: Context,
        config: ProxyConfig,
        prefsManager: PreferencesManager,
        serverStarter: (suspend () -> Boolean)? = null,
        isDegraded: Boolean = false
    ): PreflightResult = withContext(Dispatchers.IO) {
        // Make sure the user's primary worker is still in effect before routing.
        prefsManager.restoreUserPrimaryWorkerIfNeeded()

        // Resolve routing — no ping, no measurements
        val workerDomain = config.effectiveCfDomain
        // No measurement is taken, so -1 is what gets reported as rttMs.
        val targetRtt = -1L

        // Phase 1: Start local server
        _preflightStage.value = PreflightStage.PHASE_1_START_SERVER
        // The reported address uses activePort, which is the port the status text and any
        // port-conflict message refer to.
        val bindAddr = "${config.bindHost}:${config.activePort}"
        _preflightStatusMessage.value = "Запуск локального сервиса ($bindAddr)"
        AppLogger.i(TAG, "Фаза 1/3: Запуск локального сервиса...")

        // When no starter is passed, phase 1 only updates the stage and message and proceeds as if
        // the server were already listening.
        if (serverStarter != null) {
            val started = serverStarter()
            if (!started) {
                // Server failed to start — stop here and surface feedback
                val failure = DornelioApplication.instance.proxyServer.lastStartFailure.value
                _preflightStage.value = PreflightStage.FAILED
                val statusMsg =
                    if (failure?.kind == StartFailureKind.ADDR_IN_USE) {
                        context.getString(
                            com.dornelio.tgproxy.R.string.port_conflict_preflight_status,
                            failure.port,
                        )
                    } else {
                        "Ошибка запуска локального сервиса"
                    }
                _preflightStatusMessage.value = statusMsg
                // Returning here skips every delay and the hot reserve update, leaving the stage
                // at FAILED.
                return@withContext PreflightResult(
                    isSuccess = false,
                    selectedRouteSummary = "Server startup failed",
                )
            }
        }

        // Give socket a tiny bit of time to be fully ready to accept new connections
        delay(60)

        // Phase 2: Warmup live tunnels for SOCKS5 mode, or brief tuning for WSS
        _preflightStage.value = PreflightStage.PHASE_2_WARMUP_STREAMS
        AppLogger.i(TAG, "Фаза 2/3: Прогрев WSS-туннелей и пула потоков...")

        if (!config.isSocks5Mode) {
            _preflightStatusMessage.value = "Прогрев туннеля завершен"
            delay(120)
        } else {
            val socks5Mode = config.socks5UplinkMode
            // Mode 1 or a blank effective domain only changes the description written to the log.
            val isCf = socks5Mode == 1 || config.effectiveCfDomain.isBlank()
            
            // Mobile networks are detected from the effective network profile, or forced by the user.
            val isMobile = if (prefsManager.isForceMobileModeEnabled) true else {
                DornelioApplication.instance.proxyServer.effectiveNetworkProfile.let {
                    (it.cellular || it.metered || it.isMobile)
                }
            }
            // isDegraded only lengthens the time budget; the early-exit rules below check isMobile
            // alone.
            val useLongWarmup = isMobile || isDegraded

            // Longer warmup budget on mobile or degraded networks, shorter on Wi-Fi
            val maxWarmupMs = if (useLongWarmup) 6000L else 3500L
            val pollIntervalMs = 60L
            val startWaitTime = System.currentTimeMillis()
            var lastStatus: WarmPoolStatus? = null

            val modeDesc = if (isCf) "Anycast CDN Flowseal" else "Cloudflare Worker"
            AppLogger.i(TAG, "Фаза 2/3: Прогрев пула WSS-потоков ($modeDesc)...")

            // The loop ends on a readiness rule or once the budget elapses, so polling every 60 ms
            // allows at most about 100 polls within 6000 ms.
            while (System.currentTimeMillis() - startWaitTime < maxWarmupMs) {
                val status = NativeProxy.getWarmPoolStatus()
                if (status != null) {
                    lastStatus = status
                    _warmPoolStatus.value = status
                    _preflightStatusMessage.value =
                        "Прогрев потоков: ${status.ready_total}/${status.target_total} (осталось ${status.remaining})"

                    val elapsed = System.currentTimeMillis() - startWaitTime

                    // Fully done
                    if (status.target_total > 0 && status.ready_total >= status.target_total) {
                        AppLogger.i(TAG, "Фаза 2/3: Прогрев пула завершен на 100%: ${status.ready_total}/${status.target_total} готовы (${elapsed} мс)")
                        break
                    }

                    // Mobile: continue once the DC2 chat stream and at least two streams are ready,
                    // letting the rest of the pool warm up in the background.
                    if (isMobile && status.dc2_chat_ready >= 1 && status.ready_total >= 2 && elapsed >= 1200) {
                        AppLogger.i(TAG, "Фаза 2/3: Базовый сотовый прогрев готов: ${status.ready_total}/${status.target_total} (${elapsed} мс)")
                        break
                    }

                    // Wi-Fi: continue once four streams are ready and at least 800 ms have passed
                    if (!isMobile && status.ready_total >= 4 && elapsed >= 800) {
                        AppLogger.i(TAG, "Фаза 2/3: Быстрый Wi-Fi прогрев готов: ${status.ready_total}/${status.target_total} (${elapsed} мс)")
                        break
                    }
                } else {
                    _preflightStatusMessage.value = "Прогрев пула WSS-потоков..."
                }
                delay(pollIntervalMs)
            }

            // If the native call returned null on every poll, the generic warmup text stays until
            // phase 3 replaces it.
            if (lastStatus != null) {
                _preflightStatusMessage.value = "Прогрето потоков: ${lastStatus.ready_total}/${lastStatus.target_total}"
                delay(120)
            }
        }

        // Phase 3: proxy ready
        _preflightStage.value = PreflightStage.PHASE_3_SOCKS5_READY
        _preflightStatusMessage.value = "Прокси активен и готов к работе"
        AppLogger.i(TAG, "Фаза 3/3: Служба активна и готова к работе")
        delay(150)

        // In WSS mode, a blank worker name falls back to the domain. In SOCKS5 mode, the summary
        // depends on uplinkMode, and any mode other than WORKER is described as WARP.
        val routeDesc =
            if (!config.isSocks5Mode) {
                if (workerDomain.isNotBlank()) {
                    val workerName = prefsManager.getActiveWorker().name
                    "Worker: ${workerName.ifBlank { workerDomain }}"
                } else {
                    "Flowseal Anycast CDN"
                }
            } else {
                when (config.uplinkMode) {
                    UplinkMode.WORKER -> "Worker: ${prefsManager.getActiveWorker().name}"
                    else -> {
                        "WARP: ${config.warpPeerEndpoint.ifBlank { "Anycast" }}"
                    }
                }
            }

        // Reserve route types into predictive prewarm hot reserve manager
        PredictivePreWarmManager.updateHotReserve(
            HotReserveRoutes(
                validatedAtTimestampMs = System.currentTimeMillis(),
                bestMtprotoDc = if (!config.isSocks5Mode) "kws2.web.telegram.org:443" else null,
                bestWorkerId = if (config.isSocks5Mode) prefsManager.getActiveWorkerId() else null,
                bestWarpEndpoint = if (config.isSocks5Mode) config.warpPeerEndpoint else null,
            ),
        )

        // COMPLETED is published only after the hot reserve update, and the message is then
        // cleared so observers show no inline text once the proxy is up.
        _preflightStage.value = PreflightStage.COMPLETED
        // Clear inline status text once the proxy is up
        _preflightStatusMessage.value = ""
        AppLogger.i(TAG, "Поэтапный запуск успешно завершен: $routeDesc")
        // rttMs is always -1 because nothing is measured, and isDegradedMode is always false
        // regardless of the isDegraded argument.
        PreflightResult(
            isSuccess = true,
            selectedRouteSummary = routeDesc,
            rttMs = targetRtt,
            isDegradedMode = false,
        )
    }
}
