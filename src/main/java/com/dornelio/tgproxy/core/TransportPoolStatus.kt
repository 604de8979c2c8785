/*
 * Builds a transport connection-pool status from a JSON string, returning null rather than
 * throwing when the input is blank or cannot be parsed. Keys that are missing fall back to fixed
 * defaults. A partial object, or even an empty one, still yields a full status.
 */
package com.dornelio.tgproxy.core

import org.json.JSONObject

data class TransportPoolStatus(
    val transport: String,
    val isMobile: Boolean,
    val mtprotoStandbyPerActiveSlotRequested: Int,
    val mtprotoStandbyPerActiveSlotEffective: Int,
    val globalEstablishmentBudget: Int,
    val socksConcurrentFlows: Long
) {
    companion object {
        fun fromJson(json: String?): TransportPoolStatus? {
            if (json.isNullOrBlank()) return null
            return try {
                val obj = JSONObject(json)
                TransportPoolStatus(
                    transport = obj.optString("transport", "unknown"),
                    isMobile = obj.optBoolean("is_mobile", false),
                    mtprotoStandbyPerActiveSlotRequested = obj.optInt("mtproto_standby_per_active_slot_requested", 1),
                    mtprotoStandbyPerActiveSlotEffective = obj.optInt("mtproto_standby_per_active_slot_effective", 1),
                    globalEstablishmentBudget = obj.optInt("global_establishment_budget", 2),
                    socksConcurrentFlows = obj.optLong("socks_concurrent_flows", 0L)
                )
            } catch (e: Throwable) {
                // Any Throwable, such as one from malformed JSON text, is logged at debug level
                // and becomes null. Callers therefore see the same null for blank input and for
                // bad input.
                AppLogger.d("NativeProxy", "Failed to parse TransportPoolStatus JSON: ${e.message}")
                null
            }
        }
    }
}
