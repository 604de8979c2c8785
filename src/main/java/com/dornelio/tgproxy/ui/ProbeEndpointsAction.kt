/*
 * Passes the endpoints string to NativeProxy's probe with fixed 0 and 1200, returning its text.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.core.NativeProxy

internal class ProbeEndpointsAction(
    private val endpoints: String
) {
    suspend operator fun invoke(): String {
        return NativeProxy.probeWarpEndpoints(endpoints, 0, 1200)
    }
}
