/*
 * Four network states; the two companion aliases point to existing constants rather than new
 * values, so comparisons treat them as the originals.
 */
package com.dornelio.tgproxy.core

enum class AdaptiveNetworkState {
    UNAVAILABLE,
    NORMAL,
    DEGRADED,
    RECOVERING;

    companion object {
        // Alternative names for existing states
        @JvmField
        val RESPONSIVE = NORMAL
        @JvmField
        val CONGESTED = DEGRADED
    }
}
