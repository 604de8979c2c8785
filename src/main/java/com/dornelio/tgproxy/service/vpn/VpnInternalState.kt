package com.dornelio.tgproxy.service.vpn

/** Внутренние стадии жизненного цикла VPN-сервиса. */
enum class VpnInternalState {
    CONNECTING,
    VERIFYING,
    RUNNING,
    FAILED
}
