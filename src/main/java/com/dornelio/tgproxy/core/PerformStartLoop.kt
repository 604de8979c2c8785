/*
 * Runs a once-per-second loop that copies native engine and ping engine state into server.stats
 * and the server's status values. It stops when the coroutine is cancelled or the server stops.
 * Native polling runs only while the native engine is running. Each native call has its own try
 * block, so one failure does not skip the others. Speed, the ping snapshot and auto-tuning are
 * then handled on every tick.
 */
package com.dornelio.tgproxy.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The cancellation and running flags are checked only at the top of the loop, so shutdown is
 * noticed within at most one pass plus one delay.
 */
internal suspend fun CoroutineScope.runStatsLoop(server: LocalProxyServer) {
    while (isActive && server.isRunning) {
        if (server.isNativeRunning) {
            try {
                val nativeStats = NativeProxy.getStats()
                // Null or empty stats are skipped, so the values parsed last time stay in place.
                if (!nativeStats.isNullOrEmpty()) {
                    server.stats.parseNativeStats(nativeStats)
                }
            } catch (e: Exception) {
                // ignore
            }

            // Poll active cascade stage from the native engine
            try {
                val rawStage = NativeProxy.getActiveCascadeStage()
                // Only positive codes are stored, and zero or negative leaves the last code. The
                // label changes only for code 2. Any other positive code updates the code but
                // keeps the existing label.
                if (rawStage > 0) {
                    server.stats.activeTransportStageCode = rawStage
                    server.stats.activeTransportStage =
                        if (rawStage == 2) "WARP AmneziaWG" else server.stats.activeTransportStage
                }
            } catch (e: Exception) {
                // ignore
            }

            try {
                val warm = NativeProxy.getWarmPoolStatus()
                server._warmPoolStatus.value = warm
            } catch (e: Exception) {
                // ignore
            }

            try {
                val rawSli = NativeProxy.getUsefulRxSli()
                if (rawSli != null) {
                    val previous = server.lastSliSnapshot
                    // Per-tick deltas are computed against the previous snapshot, which is null on
                    // the first tick.
                    val sli = rawSli.withDeltaFrom(previous)
                    // The min-RTT window is reset only when the active domain changes between two
                    // non-empty values. For example, "a" to "b" resets it, but "" to "b" does not.
                    // This keeps the old domain's baseline out of the new one.
                    if (
                        previous != null &&
                        previous.balancerActiveDomain.isNotEmpty() &&
                        sli.balancerActiveDomain.isNotEmpty() &&
                        previous.balancerActiveDomain != sli.balancerActiveDomain
                    ) {
                        server.pingEngine.resetMinRttWindow()
                    }
                    // Stored before the fields are mapped, so the next tick computes its deltas
                    // and domain check against this snapshot.
                    server.lastSliSnapshot = sli

                    // Map SLI snapshot to debug stats
                    server.stats.warmReady = sli.warmReady
                    server.stats.warmTarget = sli.warmTarget
                    server.stats.poolHits = sli.poolHits
                    server.stats.poolMisses = sli.poolMisses
                    server.stats.wsErrors = sli.wsErrors
                    server.stats.quota429Hits = sli.total429Hits
                    server.stats.activeEdgeDomain = sli.balancerActiveDomain
                    server.stats.healthyDomainsCount = sli.balancerHealthyDomains
                    server.stats.totalDomainsCount = sli.balancerTotalDomains
                    server.stats.usefulSuccessCount = sli.balancerUsefulSuccessCount
                    // This value is later ORed with the ping engine's view below.
                    server.stats.isLiveTrafficActive = sli.hasFreshLiveTraffic()
                    server.pingEngine.refreshFromSli(sli)
                }
            } catch (e: Exception) {
                // ignore
            }

            // A metered network counts as mobile even when it is not cellular.
            val isMob = server.effectiveNetworkProfile.cellular || server.effectiveNetworkProfile.metered
            server._transportPoolStatus.value = server.config.getTransportPoolStatus(
                isMob,
                server.isRunning,
                server.stats.activeConnections.get()
            )
        }

        // Runs every tick, even when the native engine is not running.
        server.stats.updateSpeed()

        val snapshot = server.pingEngine.currentSnapshot
        server.stats.smoothedPingMs = snapshot.smoothedPingMs
        server.stats.jitterMs = snapshot.jitterMs
        server.stats.connectionQuality = snapshot.quality
        server.stats.lastFailureType = snapshot.lastFailureType
        server.stats.isCalibrating = snapshot.isCalibrating
        server.stats.healthScore = snapshot.healthReport.score
        server.stats.healthVerdict = snapshot.healthReport.verdict
        server.stats.healthDetail = snapshot.healthReport.detail
        server.stats.healthSuccessRate = snapshot.healthReport.successRate
        // True if either the ping engine's health report or the SLI value set earlier reports live
        // traffic.
        server.stats.isLiveTrafficActive = snapshot.healthReport.isLiveTrafficActive || server.stats.isLiveTrafficActive
        server.stats.chatScore = snapshot.healthReport.chatScore
        server.stats.chatVerdict = snapshot.healthReport.chatVerdict
        server.stats.callScore = snapshot.healthReport.callScore
        server.stats.mosScore = snapshot.healthReport.mosScore
        server.stats.mosGrade = snapshot.healthReport.mosGrade
        server.stats.callRecommended = snapshot.healthReport.isCallRecommended
        server.stats.minRttMs = snapshot.minRttMs
        server.stats.bufferbloatMs = snapshot.bufferbloatMs
        server.stats.bufferbloatGrade = snapshot.bufferbloatGrade
        server.stats.currentAlpha = snapshot.currentAlpha
        server.stats.rttHistory = snapshot.rttHistory

        // Auto-Speed: apply tuning while the auto preset is active
        if (server.config.isAutoSpeedPreset && server.isNativeRunning) {
            server.updateAutoTuning()
        }

        // Sets the one-second polling period for all the stats above.
        delay(1000)
    }
}
