package com.dornelio.tgproxy.core

/** A port found taken, with what listens on it and the app that owns it where known. */
data class OccupiedPortInfo(
    val port: Int,
    val bindHost: String,
    val protocolLabel: String,
    val listenerProtocol: PortListenerProtocol,
    val rawSummary: String,
    val exactOwnerUid: Int?,
    val exactOwnerApp: ConflictingAppInfo?,
    val isActiveModePort: Boolean,
)
