/*
 * Packs link metrics into an AdaptivePolicySnapshot, passes it to
 * AdaptiveNetworkPolicyController.evaluate and returns that decision.
 */
package com.dornelio.tgproxy.core

object NetworkConditionEvaluator {
    fun evaluate(
        throughputBps: Long,
        smoothedPingMs: Long,
        minRttMs: Long,
        jitterMs: Long,
        successRatePercent: Int,
        consecutiveFailures: Int = 0,
        mosScore: Double = 4.5,
        isCallRecommended: Boolean = true,
        qosThrottleLevel: QoSThrottleLevel = QoSThrottleLevel.NONE,
        isAutoSpeedPreset: Boolean = true,
        baseTcpNoDelay: Boolean = true
    ): NetworkEvaluationDecision {
        // A new controller is built on every call, so no state it keeps carries over between
        // evaluations.
        val controller = AdaptiveNetworkPolicyController()
        return controller.evaluate(
            AdaptivePolicySnapshot(
                nowMs = System.currentTimeMillis(),
                profile = NetworkProfile(metered = true, cellular = false),
                throughputBps = throughputBps,
                smoothedPingMs = smoothedPingMs,
                minRttMs = minRttMs,
                jitterMs = jitterMs,
                successRatePercent = successRatePercent,
                consecutiveFailures = consecutiveFailures,
                mosScore = mosScore,
                isCallRecommended = isCallRecommended,
                qosThrottleLevel = qosThrottleLevel,
                isAutoSpeedPreset = isAutoSpeedPreset,
                baseTcpNoDelay = baseTcpNoDelay
            ),
            true
        )
    }
}
