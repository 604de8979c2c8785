package com.dornelio.tgproxy.ui

/** One display mode as selectPreferredRefreshRateHz compares it: physical size and refresh rate. */
data class DisplayModeCandidate(
    val physicalWidth: Int,
    val physicalHeight: Int,
    val refreshRate: Float,
)
