package com.dornelio.tgproxy.core

/** The link figures one policy evaluation works from. */
data class AdaptivePolicySnapshot(
    val nowMs: Long,
    val profile: NetworkProfile,
    val throughputBps: Long,
    val smoothedPingMs: Long,
    val minRttMs: Long,
    val jitterMs: Long,
    val successRatePercent: Int,
    val consecutiveFailures: Int,
    val mosScore: Double,
    val isCallRecommended: Boolean,
    val qosThrottleLevel: QoSThrottleLevel,
    val isAutoSpeedPreset: Boolean,
    val baseTcpNoDelay: Boolean
)

/** What the policy asks for: a speed preset (null while the user's own preset is set) and TCP_NODELAY. */
data class NetworkEvaluationDecision(
    val speedPreset: SpeedPreset?,
    val tcpNoDelay: Boolean
)

/**
 * Picks a speed preset from the link's health. A decision that differs from the last one waits
 * until HOLD_MS have passed since the last change, unless forced, so a flapping link does not
 * switch presets on every sample.
 */
class AdaptiveNetworkPolicyController {
    private var last: NetworkEvaluationDecision? = null
    private var lastChangeMs = 0L

    fun evaluate(snapshot: AdaptivePolicySnapshot, force: Boolean): NetworkEvaluationDecision {
        val preset = when {
            !snapshot.isAutoSpeedPreset -> null
            snapshot.consecutiveFailures > 0 || snapshot.successRatePercent < 80 -> SpeedPreset.ECO
            !snapshot.isCallRecommended || snapshot.profile.metered -> SpeedPreset.BALANCED
            else -> SpeedPreset.TURBO
        }
        val decision = NetworkEvaluationDecision(preset, snapshot.baseTcpNoDelay)
        val previous = last
        if (previous != null && previous != decision && !force && snapshot.nowMs - lastChangeMs < HOLD_MS) return previous
        if (previous != decision) lastChangeMs = snapshot.nowMs
        last = decision
        return decision
    }

    private companion object {
        const val HOLD_MS = 10_000L
    }
}
