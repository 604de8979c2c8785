package com.dornelio.tgproxy.core

/** The network the proxy runs over: cellular and metered as the system reports them. */
data class NetworkProfile(
    val metered: Boolean,
    val cellular: Boolean
) {
    val isMobile: Boolean get() = cellular
}
