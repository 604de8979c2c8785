package com.dornelio.tgproxy.ui

/** What the running proxy reports about its route, for the uplink state dialog. */
data class ProxyLiveTelemetry(
    val effectiveRoute: String = "",
    val operator: String = "",
    val isTrustBoundaryMaintained: Boolean = false,
    val isPrivateNode: Boolean = false,
)
