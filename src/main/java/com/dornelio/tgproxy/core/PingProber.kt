package com.dornelio.tgproxy.core

/** Pings VPN server endpoints: all at once through the engine, or one by a direct probe. */
object PingProber {
    private const val TIMEOUT_MS = 1200

    /** JSON array of {endpoint, rtt_ms} for the comma-joined endpoints. */
    fun probeEndpointsJson(endpointsCsv: String): String =
        NativeProxy.probeWarpEndpoints(endpointsCsv, 0, TIMEOUT_MS)

    suspend fun probe(server: BuiltinVpnServerItem): PingProbeResult =
        PingEngine.executeDirectProbe(server.endpoint, TIMEOUT_MS.toLong())
}
