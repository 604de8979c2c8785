package com.dornelio.tgproxy.core

/** One local port the conflict check probes, labelled with the protocol(s) that use it. */
data class PortCheckTarget(
    val port: Int,
    val bindHost: String,
    val protocolLabel: String,
    val isActiveModePort: Boolean,
)
