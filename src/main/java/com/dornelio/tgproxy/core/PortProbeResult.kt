/*
 * Outcome of probing one port: occupied, listener protocol, bind error text.
 */
package com.dornelio.tgproxy.core

data class PortProbeResult(
    val isOccupied: Boolean,
    val listenerProtocol: PortListenerProtocol = PortListenerProtocol.UNKNOWN,
    val bindErrorDetail: String = ""
)
