package com.dornelio.tgproxy.core

/** A proxy or VPN app known to hold local ports, with the ports it usually listens on. */
data class KnownProxyAppSpec(
    val packageName: String,
    val appName: String,
    val ports: Set<Int>,
    val category: KnownAppCategory = KnownAppCategory.PROXY,
)
