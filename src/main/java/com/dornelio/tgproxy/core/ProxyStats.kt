/*
 * Keeps the proxy's live traffic counters and the health and transport figures that screens read.
 * parseNativeStats overwrites the four atomic counters with the totals from a JSON snapshot.
 * updateSpeed turns the change in the two byte totals between calls into per-second rates. reset
 * clears the counters, speeds and speed baseline, but leaves the volatile health and transport
 * fields as they are. This class never assigns those volatile fields itself, so their values come
 * from whoever writes them.
 */
package com.dornelio.tgproxy.core

import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Live counters of the running proxy: filled from the engine's GetStats JSON and the SLI snapshot
 * by the stats loop (runStatsLoop), with speeds computed between two updateSpeed calls.
 */
class ProxyStats {
    /**
     * Each of these holds a running total that the engine reports. This class never increments
     * them: each parseNativeStats call replaces the value outright.
     */
    val activeConnections = AtomicInteger(0)
    val totalConnections = AtomicLong(0)
    val totalBytesReceived = AtomicLong(0)
    val totalBytesSent = AtomicLong(0)

    @Volatile var downloadSpeedBps: Long = 0L
    @Volatile var uploadSpeedBps: Long = 0L
    private var lastRx = 0L
    private var lastTx = 0L
    private var lastSpeedAtMs = 0L

    @Volatile var activeTransportStageCode: Int = 0
    @Volatile var activeTransportStage: String = ""
    @Volatile var warmReady: Int = 0
    @Volatile var warmTarget: Int = 0
    @Volatile var poolHits: Long = 0L
    @Volatile var poolMisses: Long = 0L
    @Volatile var wsErrors: Long = 0L
    @Volatile var quota429Hits: Long = 0L
    @Volatile var activeEdgeDomain: String = ""
    @Volatile var healthyDomainsCount: Int = 0
    @Volatile var totalDomainsCount: Int = 0
    @Volatile var usefulSuccessCount: Long = 0L
    @Volatile var isLiveTrafficActive: Boolean = false

    @Volatile var smoothedPingMs: Long = 0L
    @Volatile var jitterMs: Long = 0L
    @Volatile var connectionQuality: String = ""
    @Volatile var lastFailureType: FailureType = FailureType.NONE
    @Volatile var isCalibrating: Boolean = true
    @Volatile var healthScore: Int = 0
    @Volatile var healthVerdict: String = ""
    @Volatile var healthDetail: String = ""
    @Volatile var healthSuccessRate: Int = 100
    @Volatile var chatScore: Int = 0
    @Volatile var chatVerdict: String = ""
    @Volatile var callScore: Int = 0
    @Volatile var mosScore: Double = 0.0
    @Volatile var mosGrade: String = ""
    @Volatile var callRecommended: Boolean = false
    @Volatile var minRttMs: Long = 0L
    @Volatile var bufferbloatMs: Long = 0L
    @Volatile var bufferbloatGrade: String = ""
    @Volatile var currentAlpha: Double = 0.0
    @Volatile var rttHistory: List<Long> = emptyList()

    /** Reads the engine's GetStats JSON; keys it lacks leave the counters as they are. */
    fun parseNativeStats(json: String) {
        // Malformed JSON returns quietly, so a bad snapshot leaves all four counters unchanged.
        val obj = try { JSONObject(json) } catch (e: Exception) { return }
        // has() is checked first because optInt and optLong return 0 for a missing key, which
        // would otherwise zero the counter.
        if (obj.has("active_connections")) activeConnections.set(obj.optInt("active_connections"))
        if (obj.has("total_connections")) totalConnections.set(obj.optLong("total_connections"))
        if (obj.has("bytes_received")) totalBytesReceived.set(obj.optLong("bytes_received"))
        if (obj.has("bytes_sent")) totalBytesSent.set(obj.optLong("bytes_sent"))
    }

    /** Bytes per second since the previous call; the first call only sets the baseline. */
    @Synchronized
    fun updateSpeed(nowMs: Long = System.currentTimeMillis()) {
        val rx = totalBytesReceived.get()
        val tx = totalBytesSent.get()
        // No rate is computed when there is no baseline yet or the clock did not move forward.
        // This also keeps dt above zero for the divisions below.
        if (lastSpeedAtMs > 0 && nowMs > lastSpeedAtMs) {
            val dt = nowMs - lastSpeedAtMs
            // For example, 5,000,000 more bytes over 2000 ms gives 5,000,000 * 1000 / 2000 =
            // 2,500,000 B/s. A total that went down is clamped to 0 rather than giving a negative
            // speed.
            downloadSpeedBps = ((rx - lastRx).coerceAtLeast(0) * 1000) / dt
            uploadSpeedBps = ((tx - lastTx).coerceAtLeast(0) * 1000) / dt
        }
        // The baseline moves on every call, even when no rate was computed, so the next call
        // measures from here.
        lastRx = rx
        lastTx = tx
        lastSpeedAtMs = nowMs
    }

    /**
     * Runs under the same monitor as updateSpeed, so an update cannot mix an old baseline with the
     * zeroed counters.
     */
    @Synchronized
    fun reset() {
        activeConnections.set(0)
        totalConnections.set(0)
        totalBytesReceived.set(0)
        totalBytesSent.set(0)
        downloadSpeedBps = 0L
        uploadSpeedBps = 0L
        lastRx = 0L
        lastTx = 0L
        lastSpeedAtMs = 0L
    }
}
