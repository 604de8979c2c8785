package com.dornelio.tgproxy.core

/** Why the last probe of the uplink failed; NONE after a success. */
enum class FailureType {
    NONE,
    DNS_FAILURE,
    CONNECT_TIMEOUT,
    TLS_HANDSHAKE_FAILED,
    DPI_BLOCKED,
    WARP_HANDSHAKE_TIMEOUT,
    RATE_LIMITED_429,
    HOST_UNREACHABLE
}
