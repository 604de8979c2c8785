/*
 * Cached best and fallback routes for MTProto DCs, workers and WARP endpoints, stamped when
 * validated.
 */
package com.dornelio.tgproxy.service

data class HotReserveRoutes(
    val validatedAtTimestampMs: Long = 0L,
    val bestMtprotoDc: String? = null,
    val fallbackMtprotoDcs: List<String> = emptyList(),
    val bestWorkerId: String? = null,
    val fallbackWorkerIds: List<String> = emptyList(),
    val bestWarpEndpoint: String? = null,
    val fallbackWarpEndpoints: List<String> = emptyList(),
) {
    /**
     * A zero timestamp means never validated; e.g. validated at 1000 with the five-minute default,
     * now 300999 is fresh but 301000 is not.
     */
    fun isFresh(nowMs: Long = System.currentTimeMillis(), ttlMs: Long = 5 * 60_000L): Boolean =
        validatedAtTimestampMs > 0L && (nowMs - validatedAtTimestampMs) < ttlMs
}
