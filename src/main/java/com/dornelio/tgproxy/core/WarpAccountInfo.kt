/*
 * Holds a WARP account's license key, plan flags and referral count; entitlement defaults to PLUS
 * or FREE from isWarpPlus.
 */
package com.dornelio.tgproxy.core

data class WarpAccountInfo(
    val licenseKey: String,
    val isWarpPlus: Boolean,
    val accountType: String,
    val referralCount: Int = 0,
    val entitlement: WarpEntitlement = if (isWarpPlus) WarpEntitlement.PLUS else WarpEntitlement.FREE
)
