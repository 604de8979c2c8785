package com.dornelio.tgproxy.service.vpn

/** Причина перехода VPN в состояние FAILED. */
enum class VpnFailureReason {
    PROFILE_INVALID,
    ESTABLISH_FAILED,
    UNKNOWN
}
