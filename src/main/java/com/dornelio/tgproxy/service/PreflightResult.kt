/*
 * Holds one preflight outcome: success, chosen route, RTT (default -1), reserve and degraded
 * flags.
 */
package com.dornelio.tgproxy.service

data class PreflightResult(
    val isSuccess: Boolean,
    val selectedRouteSummary: String,
    val rttMs: Long = -1,
    val isFromHotReserve: Boolean = false,
    val isDegradedMode: Boolean = false
)
