package com.dornelio.tgproxy.core

import org.json.JSONObject

/**
 * Snapshot of the per-pool warm-session inventory reported by the bridge:
 * overall ready/target/in-flight counts plus per-DC chat and media pools.
 */
data class WarmPoolStatus(
    val ready_total: Int = 0,
    val target_total: Int = 0,
    val in_flight_total: Int = 0,
    val dc2_chat_ready: Int = 0,
    val dc2_chat_target: Int = 0,
    val dc2_media_ready: Int = 0,
    val dc2_media_target: Int = 0,
    val dc4_media_ready: Int = 0,
    val dc4_media_target: Int = 0,
) {
    /**
     * Number of sessions still missing to reach the target, never negative.
     */
    val remaining: Int
        get() = (target_total - ready_total).coerceAtLeast(0)

    companion object {
        /**
         * Parse a warm-pool status JSON string.
         * Returns null on blank or malformed input, never throws.
         */
        fun fromJson(json: String?): WarmPoolStatus? {
            if (json.isNullOrBlank()) return null
            return try {
                val obj = JSONObject(json)
                WarmPoolStatus(
                    ready_total = obj.optInt("ready_total", 0),
                    target_total = obj.optInt("target_total", 0),
                    in_flight_total = obj.optInt("in_flight_total", 0),
                    dc2_chat_ready = obj.optInt("dc2_chat_ready", 0),
                    dc2_chat_target = obj.optInt("dc2_chat_target", 0),
                    dc2_media_ready = obj.optInt("dc2_media_ready", 0),
                    dc2_media_target = obj.optInt("dc2_media_target", 0),
                    dc4_media_ready = obj.optInt("dc4_media_ready", 0),
                    dc4_media_target = obj.optInt("dc4_media_target", 0),
                )
            } catch (e: Throwable) {
                AppLogger.d("NativeProxy", "Failed to parse WarmPoolStatus JSON: ${e.message}")
                null
            }
        }
    }
}
