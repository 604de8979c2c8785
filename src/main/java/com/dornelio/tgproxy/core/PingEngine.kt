/*
 * Keeps rolling windows of RTT samples and probe outcomes under one lock. Each record, refresh or
 * reset call updates them and then replaces one immutable Snapshot, which readers take through the
 * volatile field without locking. recordSample feeds the ping average, jitter, history and min
 * window. recordFailure adds only a failed outcome, so the ping figures keep their last values
 * while the success rate falls. The companion's helpers run one TCP connect through the native
 * engine and turn its JSON into a PingProbeResult.
 */
package com.dornelio.tgproxy.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Turns RTT samples and probe outcomes into the connection picture the stats show: an EWMA of the
 * ping, RFC 3550 jitter, a min-RTT window, bufferbloat, a success rate over the last 20 probes and
 * an E-model MOS for calls.
 */
class PingEngine {

    data class HealthReport(
        val score: Int = 0,
        val verdict: String = "",
        val detail: String = "",
        val successRate: Int = 100,
        val isLiveTrafficActive: Boolean = false,
        val chatScore: Int = 0,
        val chatVerdict: String = "",
        val callScore: Int = 0,
        val mosScore: Double = 0.0,
        val mosGrade: String = "",
        val isCallRecommended: Boolean = false
    )

    data class Snapshot(
        val smoothedPingMs: Long = 0L,
        val jitterMs: Long = 0L,
        val quality: String = "UNKNOWN",
        val lastFailureType: FailureType = FailureType.NONE,
        val isCalibrating: Boolean = true,
        val minRttMs: Long = 0L,
        val bufferbloatMs: Long = 0L,
        val bufferbloatGrade: String = "",
        val currentAlpha: Double = CALIBRATION_ALPHA,
        val rttHistory: List<Long> = emptyList(),
        val healthReport: HealthReport = HealthReport()
    )

    private val lock = Any()
    private val history = ArrayDeque<Long>()
    private val outcomes = ArrayDeque<Boolean>()
    /**
     * A var so that resetMinRttWindow can swap in a fresh deque.
     */
    private var minWindow = ArrayDeque<Long>()
    private var smoothed = 0.0
    private var jitter = 0.0
    /**
     * -1 means no previous sample, so the first sample adds no jitter.
     */
    private var lastRtt = -1L
    private var lastFailure = FailureType.NONE
    private var liveTraffic = false

    @Volatile
    var currentSnapshot: Snapshot = Snapshot()
        private set

    fun recordSample(rttMs: Long) = synchronized(lock) {
        // The first three samples use alpha 0.3 and later ones 0.125; the very first sample seeds
        // the average directly. Example: smoothed 100, sample 140, steady alpha gives 100 +
        // 0.125·40 = 105.
        val alpha = if (history.size < CALIBRATION_SAMPLES) CALIBRATION_ALPHA else STEADY_ALPHA
        smoothed = if (history.isEmpty()) rttMs.toDouble() else smoothed + alpha * (rttMs - smoothed)
        // Jitter moves 1/16 of the way toward the latest RTT difference; e.g. jitter 0 and RTTs
        // 100 then 132 give 2.
        if (lastRtt >= 0) jitter += (kotlin.math.abs(rttMs - lastRtt) - jitter) / 16.0
        lastRtt = rttMs
        push(history, rttMs, HISTORY_SIZE)
        push(minWindow, rttMs, MIN_WINDOW_SIZE)
        push(outcomes, true, OUTCOME_WINDOW)
        lastFailure = FailureType.NONE
        publish(alpha)
    }

    fun recordFailure(type: FailureType) = synchronized(lock) {
        push(outcomes, false, OUTCOME_WINDOW)
        lastFailure = type
        publish(currentSnapshot.currentAlpha)
    }

    /** Forgets the minimum RTT, as when the uplink moved to another edge. */
    fun resetMinRttWindow() = synchronized(lock) {
        minWindow = ArrayDeque()
        publish(currentSnapshot.currentAlpha)
    }

    fun refreshFromSli(sli: EngineSliSnapshot) = synchronized(lock) {
        liveTraffic = sli.hasFreshLiveTraffic()
        publish(currentSnapshot.currentAlpha)
    }

    fun reset() = synchronized(lock) {
        // Installs the default Snapshot without calling publish, so it reads as calibrating with
        // no data.
        history.clear(); outcomes.clear(); minWindow.clear()
        smoothed = 0.0; jitter = 0.0; lastRtt = -1L
        lastFailure = FailureType.NONE; liveTraffic = false
        currentSnapshot = Snapshot()
    }

    private fun <T> push(q: ArrayDeque<T>, v: T, max: Int) {
        q.addLast(v)
        while (q.size > max) q.removeFirst()
    }

    private fun publish(alpha: Double) {
        val calibrating = history.size < CALIBRATION_SAMPLES
        val ping = smoothed.toLong()
        val jit = jitter.toLong()
        val minRtt = minWindow.minOrNull() ?: 0L
        // How far the smoothed ping sits above the window's lowest RTT; e.g. 180 ms over a 120 ms
        // minimum is 60 ms, grade C.
        val bloat = if (minRtt > 0) (ping - minRtt).coerceAtLeast(0) else 0L
        // With no outcomes the rate reads 100; integer division truncates, e.g. 2 of 3 gives 66.
        val successRate = if (outcomes.isEmpty()) 100 else outcomes.count { it } * 100 / outcomes.size
        val loss = 100 - successRate

        // Starts from the success rate and loses a point per 10 ms of ping above 100 (at most 40)
        // and per 5 ms of jitter (at most 20); e.g. 100%, ping 250, jitter 30 gives 100 − 15 − 6 =
        // 79.
        val score = (successRate - ((ping - 100) / 10).coerceIn(0, 40) - (jit / 5).coerceIn(0, 20)).toInt().coerceIn(0, 100)
        val chat = (successRate - (ping / 20).coerceAtMost(100)).toInt().coerceIn(0, 100)
        // ITU-T G.107 E-model, simplified: delay costs four times as much past 160 ms, loss costs 2.5 R per %.
        val effLatency = ping + 2 * jit + 10
        // Both delay branches give 4 at 160 ms, so R has no jump there. Example: ping 100, jitter
        // 10, no loss gives an effective latency of 130, R = 93.2 − 3.25 = 89.95, and MOS ≈ 4.34,
        // grade A.
        val r = (93.2 - (if (effLatency < 160) effLatency / 40.0 else (effLatency - 120) / 10.0) - 2.5 * loss).coerceIn(0.0, 100.0)
        val mos = (1 + 0.035 * r + 7e-6 * r * (r - 60) * (100 - r)).coerceIn(1.0, 4.5)
        // Only successful samples count as data; failures alone leave every grade blank and every
        // score 0.
        val hasData = history.isNotEmpty()

        currentSnapshot = Snapshot(
            smoothedPingMs = ping,
            jitterMs = jit,
            quality = when {
                !hasData -> "UNKNOWN"
                ping < 80 -> "EXCELLENT"
                ping < 150 -> "GOOD"
                ping < 300 -> "FAIR"
                else -> "POOR"
            },
            lastFailureType = lastFailure,
            isCalibrating = calibrating,
            minRttMs = minRtt,
            bufferbloatMs = bloat,
            bufferbloatGrade = when {
                !hasData -> ""
                bloat < 30 -> "A"
                bloat < 60 -> "B"
                bloat < 150 -> "C"
                else -> "D"
            },
            currentAlpha = alpha,
            rttHistory = history.toList(),
            healthReport = HealthReport(
                score = if (hasData) score else 0,
                verdict = verdict(if (hasData) score else -1),
                detail = if (hasData) "RTT $ping мс, джиттер $jit мс, успех $successRate%" else "",
                successRate = successRate,
                isLiveTrafficActive = liveTraffic,
                chatScore = if (hasData) chat else 0,
                chatVerdict = verdict(if (hasData) chat else -1),
                callScore = if (hasData) ((mos - 1) / 3.5 * 100).toInt() else 0,
                mosScore = if (hasData) mos else 0.0,
                mosGrade = when {
                    !hasData -> ""
                    mos >= 4.0 -> "A"
                    mos >= 3.6 -> "B"
                    mos >= 3.1 -> "C"
                    mos >= 2.6 -> "D"
                    else -> "F"
                },
                isCallRecommended = hasData && mos >= 3.6
            )
        )
    }

    /**
     * A negative score is the no-data signal from publish and gives an empty verdict.
     */
    private fun verdict(score: Int): String = when {
        score < 0 -> ""
        score >= 80 -> "Отлично"
        score >= 60 -> "Хорошо"
        score >= 40 -> "Удовлетворительно"
        else -> "Плохо"
    }

    companion object {
        private const val CALIBRATION_SAMPLES = 3
        private const val CALIBRATION_ALPHA = 0.3
        private const val STEADY_ALPHA = 0.125
        private const val HISTORY_SIZE = 30
        private const val MIN_WINDOW_SIZE = 60
        private const val OUTCOME_WINDOW = 20

        /** Times one TCP connect to "host:port" ("[v6]:port"; 443 when no port) through the engine. */
        suspend fun executeDirectProbe(endpoint: String, timeoutMs: Long): PingProbeResult =
            withContext(Dispatchers.IO) {
                val (host, port) = splitEndpoint(endpoint)
                try {
                    parseProbe(NativeProxy.pingHost(host, port, timeoutMs.toInt()))
                } catch (t: Throwable) {
                    PingProbeResult(false, -1L, FailureType.HOST_UNREACHABLE, t.message ?: "")
                }
            }

        /**
         * A bracketed IPv6 host is taken from between the brackets. A single colon splits host and
         * port. Any other colon count, as in a bare IPv6 address, keeps the whole string with port
         * 443. A port that does not parse also becomes 443; e.g. "[::1]:8443" gives ("::1", 8443).
         */
        internal fun splitEndpoint(endpoint: String): Pair<String, Int> {
            val e = endpoint.trim()
            if (e.startsWith("[")) {
                val host = e.substringAfter("[").substringBefore("]")
                return host to (e.substringAfter("]:", "").toIntOrNull() ?: 443)
            }
            if (e.count { it == ':' } == 1) return e.substringBefore(":") to (e.substringAfter(":").toIntOrNull() ?: 443)
            return e to 443
        }

        /** Reads the engine's ping JSON {success, rtt_ms, error}. */
        internal fun parseProbe(json: String?): PingProbeResult {
            // Null or blank engine output counts as unreachable.
            if (json.isNullOrBlank()) return PingProbeResult(false, -1L, FailureType.HOST_UNREACHABLE)
            val obj = JSONObject(json)
            val error = obj.optString("error", "")
            return if (obj.optBoolean("success", false)) {
                // A success without rtt_ms gives -1 as the RTT.
                PingProbeResult(true, obj.optLong("rtt_ms", -1L))
            } else {
                // Only an error containing "timed out" (in any case) maps to a timeout, and only
                // one starting with lower-case "dns" maps to a DNS failure; anything else is
                // unreachable.
                val type = when {
                    error.contains("timed out", true) -> FailureType.CONNECT_TIMEOUT
                    error.startsWith("dns") -> FailureType.DNS_FAILURE
                    else -> FailureType.HOST_UNREACHABLE
                }
                PingProbeResult(false, -1L, type, error)
            }
        }
    }
}
