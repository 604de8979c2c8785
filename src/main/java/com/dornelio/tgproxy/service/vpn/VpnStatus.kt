package com.dornelio.tgproxy.service.vpn

/** Снимок работающего туннеля для UI. */
data class VpnStatus(
    val uptimeMs: Long = 0L
)
