/*
 * Turns a JSON probe result for a transport into a value holding liveness, round-trip time,
 * endpoint details and a failure kind, returning null for blank or unparsable input. The failure
 * string is upper-cased before matching, so lower-case names also map. Two spellings, DNS_FAILURE
 * and HOST_RESOLUTION_FAILED, both map to DNS_FAILURE.
 */
package com.dornelio.tgproxy.core

import org.json.JSONObject

data class TransportProbeOutcome(
    val alive: Boolean,
    val rttMs: Long,
    val domain: String,
    val ip: String,
    val colo: String,
    val stage: String,
    val failure: FailureType
) {
    companion object {
        fun fromJson(json: String?): TransportProbeOutcome? {
            if (json.isNullOrBlank()) return null
            return try {
                val obj = JSONObject(json)
                // alive is read first because the failure mapping below uses it for names it does
                // not recognise.
                val alive = obj.optBoolean("alive", false)
                // A missing rtt_ms becomes -1. An unrecognised failure name maps to NONE when
                // alive is true and to HOST_UNREACHABLE otherwise; for example, "reset" with alive
                // false gives HOST_UNREACHABLE.
                TransportProbeOutcome(
                    alive = alive,
                    rttMs = obj.optLong("rtt_ms", -1L),
                    domain = obj.optString("domain", ""),
                    ip = obj.optString("ip", ""),
                    colo = obj.optString("colo", ""),
                    stage = obj.optString("stage", ""),
                    failure = when (obj.optString("failure", "NONE").uppercase()) {
                        "DNS_FAILURE" -> FailureType.DNS_FAILURE
                        "HOST_RESOLUTION_FAILED" -> FailureType.DNS_FAILURE
                        "CONNECT_TIMEOUT" -> FailureType.CONNECT_TIMEOUT
                        "TLS_HANDSHAKE_FAILED" -> FailureType.TLS_HANDSHAKE_FAILED
                        "DPI_BLOCKED" -> FailureType.DPI_BLOCKED
                        "WARP_HANDSHAKE_TIMEOUT" -> FailureType.WARP_HANDSHAKE_TIMEOUT
                        "RATE_LIMITED_429" -> FailureType.RATE_LIMITED_429
                        "NONE" -> FailureType.NONE
                        else -> if (alive) FailureType.NONE else FailureType.HOST_UNREACHABLE
                    }
                )
            } catch (e: Throwable) {
                AppLogger.d("NativeProxy", "Failed to parse TransportProbeOutcome JSON: ${e.message}")
                null
            }
        }
    }
}
