/*
 * Immutable snapshot of one hostname's TLS handshake statistics: full, resumed and failed counts,
 * duration figures, and the latest handshake's kind, duration and error.
 */
package com.dornelio.tgproxy.core

data class TlsHostStatsData(
    val hostname: String,
    val networkGeneration: Long,
    val fullHandshakes: Long,
    val resumedHandshakes: Long,
    val handshakeFailures: Long,
    val totalDurationMs: Long,
    val minDurationMs: Long,
    val maxDurationMs: Long,
    val avgDurationMs: Double,
    val resumptionRatio: Double,
    val lastHandshakeKind: String?,
    val lastDurationMs: Long,
    val lastError: String?
)
