/*
 * Holds one reading of the proxy engine's metrics, built by fromJson from a JSON object with
 * snake_case keys. Missing counters become 0, and missing RTTs become -1. The delta fields and
 * lastLiveTrafficAtMs are never read from JSON; withDeltaFrom fills them by comparing this
 * snapshot with the previous one and returns a copy. hasFreshLiveTraffic and
 * liveSessionSuccessFloorPercent read those deltas, so they are meaningful only on a snapshot that
 * has gone through withDeltaFrom. Each result should then be passed in as the next call's
 * previous.
 */
package com.dornelio.tgproxy.core

import org.json.JSONObject

/**
 * Снимок метрик движка прокси.
 * Помимо хранения данных умеет разбирать JSON и считать дельты
 * относительно предыдущего снимка.
 */
data class EngineSliSnapshot(
    val transport: String = "",
    val tlsEnabled: Boolean = false,
    val activeConns: Int = 0,
    val connectionsTotal: Long = 0,
    val connectionsWs: Long = 0,
    val connectionsCfproxy: Long = 0,
    val connectionsAwg: Long = 0,
    val socks5V2Sessions: Long = 0,
    val socks5V1Downgrades: Long = 0,
    val socks5FastpathHits: Long = 0,
    val socks5FallbackTriggers: Long = 0,
    val connectionsBad: Long = 0,
    val wsErrors: Long = 0,
    val poolHits: Long = 0,
    val poolMisses: Long = 0,
    val warmReady: Int = 0,
    val warmTarget: Int = 0,
    val warmInflight: Int = 0,
    val mtproto429Hits: Long = 0,
    val socks5429Hits: Long = 0,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val tlsFailures: Long = 0,
    val balancerActiveDomain: String = "",
    val balancerHealthyDomains: Int = 0,
    val balancerTotalDomains: Int = 0,
    val balancerMinRttMs: Long = -1,
    val balancerMedianRttMs: Long = -1,
    val balancerUsefulSuccessCount: Long = 0,
    val balancerFailureCount: Long = 0,
    val vpnEstablished: Boolean = false,
    val deltaRxBytes: Long = 0,
    val deltaUsefulSuccess: Long = 0,
    val deltaWsErrors: Long = 0,
    val deltaTlsFailures: Long = 0,
    val delta429Hits: Long = 0,
    val lastLiveTrafficAtMs: Long = 0,
) {
    val total429Hits: Long get() = mtproto429Hits + socks5429Hits
    /**
     * The median is preferred while positive; otherwise the minimum is used, so median 0 and min
     * 40 gives 40, and -1 means neither RTT was known.
     */
    val effectiveBalancerRttMs: Long get() = if (balancerMedianRttMs > 0) balancerMedianRttMs else balancerMinRttMs

    fun hasFreshLiveTraffic(nowMs: Long = System.currentTimeMillis()): Boolean {
        // This is a 20-second window: a last-live mark at 100_000 with now at 119_000 gives
        // 19_000, which passes. A mark of 0 means no live traffic was ever recorded.
        val recentActivity = lastLiveTrafficAtMs > 0 && (nowMs - lastLiveTrafficAtMs) <= 20_000L
        val healthyVpn = vpnEstablished && (connectionsAwg > 0L || rxBytes > 0L)
        // Any single signal is enough; deltaRxBytes must exceed 256 bytes, so 256 itself does not
        // count.
        return recentActivity || deltaUsefulSuccess > 0L || deltaRxBytes > 256L || healthyVpn
    }

    /**
     * New 429 hits take precedence over WS errors. One new 429 hit with three WS errors gives 55,
     * WS errors alone give 68, and neither gives 86.
     */
    val liveSessionSuccessFloorPercent: Int get() = when {
        delta429Hits > 0 -> 55
        deltaWsErrors == 0L && delta429Hits == 0L -> 86
        else -> 68
    }

    fun withDeltaFrom(previous: EngineSliSnapshot?, nowMs: Long = System.currentTimeMillis()): EngineSliSnapshot {
        // Every delta is 0 when there is no previous snapshot or when the counter is now lower
        // than before, so deltas are never negative.
        val dRx = if (previous != null && rxBytes >= previous.rxBytes) rxBytes - previous.rxBytes else 0L
        val dUseful = if (previous != null && balancerUsefulSuccessCount >= previous.balancerUsefulSuccessCount) balancerUsefulSuccessCount - previous.balancerUsefulSuccessCount else 0L
        val dErr = if (previous != null && wsErrors >= previous.wsErrors) wsErrors - previous.wsErrors else 0L
        val dTlsErr = if (previous != null && tlsFailures >= previous.tlsFailures) tlsFailures - previous.tlsFailures else 0L
        val d429 = if (previous != null && total429Hits >= previous.total429Hits) total429Hits - previous.total429Hits else 0L
        // Traffic counts as current if rx grew by more than 128 bytes, useful successes grew, the
        // WS connection count rose with no new WS errors, or the VPN is up and rx grew at all. For
        // example, with the VPN down and rx up by only 100 bytes, this is false.
        val trafficNow = dRx > 128L || dUseful > 0L || (previous != null && connectionsWs > previous.connectionsWs && dErr == 0L) || (vpnEstablished && dRx > 0L)
        // Без нового трафика сохраняем прежнюю отметку; для первого снимка ориентируемся на накопленные счётчики
        val lastLive = when {
            trafficNow -> nowMs
            previous != null -> previous.lastLiveTrafficAtMs
            // For the first snapshot there are no deltas, so the cumulative counts decide instead,
            // with a higher rx threshold of 1024 bytes.
            balancerUsefulSuccessCount > 0L || rxBytes > 1024L || vpnEstablished -> nowMs
            else -> 0L
        }
        // copy keeps every parsed field and replaces only the derived ones.
        return copy(deltaRxBytes = dRx, deltaUsefulSuccess = dUseful, deltaWsErrors = dErr, deltaTlsFailures = dTlsErr, delta429Hits = d429, lastLiveTrafficAtMs = lastLive)
    }

    companion object {
        fun fromJson(json: String?): EngineSliSnapshot? {
            // Null or blank input returns null without logging.
            if (json.isNullOrBlank()) return null
            return try {
                val obj = JSONObject(json)
                // An empty object such as {} gives null rather than an all-default snapshot; this
                // return exits fromJson itself.
                if (obj.length() == 0) return null
                // The opt getters fall back to the given default when a key is missing or its
                // value cannot be converted. Explicit JSON nulls for the active domain and both
                // RTTs are checked first and mapped to "" and -1.
                EngineSliSnapshot(
                    transport = obj.optString("transport", ""),
                    tlsEnabled = obj.optBoolean("tls_enabled", false),
                    activeConns = obj.optInt("active_conns", 0),
                    connectionsTotal = obj.optLong("connections_total", 0L),
                    connectionsWs = obj.optLong("connections_ws", 0L),
                    connectionsCfproxy = obj.optLong("connections_cfproxy", 0L),
                    connectionsAwg = obj.optLong("connections_awg", 0L),
                    socks5V2Sessions = obj.optLong("socks5_v2_sessions", 0L),
                    socks5V1Downgrades = obj.optLong("socks5_v1_downgrades", 0L),
                    socks5FastpathHits = obj.optLong("socks5_fastpath_hits", 0L),
                    socks5FallbackTriggers = obj.optLong("socks5_fallback_triggers", 0L),
                    connectionsBad = obj.optLong("connections_bad", 0L),
                    wsErrors = obj.optLong("ws_errors", 0L),
                    poolHits = obj.optLong("pool_hits", 0L),
                    poolMisses = obj.optLong("pool_misses", 0L),
                    warmReady = obj.optInt("warm_ready", 0),
                    warmTarget = obj.optInt("warm_target", 0),
                    warmInflight = obj.optInt("warm_inflight", 0),
                    mtproto429Hits = obj.optLong("mtproto_429_hits", 0L),
                    socks5429Hits = obj.optLong("socks5_429_hits", 0L),
                    rxBytes = obj.optLong("rx_bytes", 0L),
                    txBytes = obj.optLong("tx_bytes", 0L),
                    tlsFailures = obj.optLong("tls_failures", 0L),
                    balancerActiveDomain = if (obj.isNull("balancer_active_domain")) "" else obj.optString("balancer_active_domain", ""),
                    balancerHealthyDomains = obj.optInt("balancer_healthy_domains", 0),
                    balancerTotalDomains = obj.optInt("balancer_total_domains", 0),
                    balancerMinRttMs = if (obj.isNull("balancer_min_rtt_ms")) -1L else obj.optLong("balancer_min_rtt_ms", -1L),
                    balancerMedianRttMs = if (obj.isNull("balancer_median_rtt_ms")) -1L else obj.optLong("balancer_median_rtt_ms", -1L),
                    balancerUsefulSuccessCount = obj.optLong("balancer_useful_success_count", 0L),
                    balancerFailureCount = obj.optLong("balancer_failure_count", 0L),
                    vpnEstablished = obj.optBoolean("vpn_established", false),
                )
            } catch (t: Throwable) {
                // Any failure, including malformed JSON, is logged only at debug level, and
                // callers get the same null as for empty input.
                AppLogger.d("NativeProxy", "Failed to parse EngineSliSnapshot JSON: ${t.message}")
                null
            }
        }
    }
}
