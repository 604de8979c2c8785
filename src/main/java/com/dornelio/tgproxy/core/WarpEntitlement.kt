/*
 * Maps a WARP account type string and a plus flag to an entitlement tier by checking keywords in a
 * fixed order.
 */
package com.dornelio.tgproxy.core

enum class WarpEntitlement {
    FREE,
    PLUS,
    TEAM,
    UNVERIFIED;

    companion object {
        fun fromType(type: String?, isPlus: Boolean): WarpEntitlement {
            val normalized = type?.lowercase()?.trim().orEmpty()
            return when {
                // Team is checked first, so "Team Plus" yields TEAM; matching ignores case and
                // surrounding spaces.
                normalized.contains("team") -> TEAM
                normalized.contains("plus") || normalized.contains("unlimited") || isPlus -> PLUS
                normalized.contains("free") -> FREE
                isPlus -> PLUS
                else -> FREE
            }
        }
    }
}
