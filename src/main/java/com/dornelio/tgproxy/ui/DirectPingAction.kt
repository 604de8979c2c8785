/*
 * Runs PingEngine's direct probe against one built-in server's endpoint, passing the constant
 * 1200, and returns the probe result.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.core.BuiltinVpnServerItem
import com.dornelio.tgproxy.core.PingEngine
import com.dornelio.tgproxy.core.PingProbeResult

internal class DirectPingAction(
    private val server: BuiltinVpnServerItem
) {
    suspend operator fun invoke(): PingProbeResult {
        return PingEngine.executeDirectProbe(server.endpoint, 1200L)
    }
}
