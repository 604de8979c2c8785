package com.dornelio.tgproxy.core

import com.sun.jna.Pointer

/**
 * Kotlin face of the native engine (ProxyLibrary). Strings the engine returns are copied out of
 * its buffer and the buffer is handed back through FreeString.
 */
object NativeProxy {

    private val lib: ProxyLibrary get() = ProxyLibrary.INSTANCE

    private fun take(p: Pointer?): String? {
        if (p == null) return null
        return try {
            p.getString(0, "UTF-8")
        } finally {
            lib.FreeString(p)
        }
    }

    fun startProxy(host: String, port: Int, dcIps: String?, secret: String?, verbose: Boolean = false): Int =
        lib.StartProxy(host, port, dcIps, secret, if (verbose) 1 else 0)

    fun startSocks5Proxy(host: String, port: Int, verbose: Boolean = false): Int =
        lib.StartSocks5Proxy(host, port, if (verbose) 1 else 0)

    fun stopProxy(): Int = lib.StopProxy()

    fun setCfProxyCacheDir(dir: String) = lib.SetCfProxyCacheDir(dir)

    fun setPoolSize(size: Int): Int = lib.SetPoolSize(size)

    /** The MTProto secret with its mode prefix, as a proxy link carries it. */
    fun getSecretWithPrefix(): String? = take(lib.GetSecretWithPrefix())

    fun getStats(): String? = take(lib.GetStats())

    fun getLastStartError(): String? = take(lib.GetLastStartError())

    fun setSocks5Auth(username: String?, password: String?) = lib.SetSocks5Auth(username, password)

    fun setSocks5UplinkMode(mode: Int) = lib.SetSocks5UplinkMode(mode)

    fun setUplinkMode(mode: UplinkMode) = lib.SetUplinkMode(mode.ordinal)

    /** The MTProto uplink: the worker at [domain] when [enabled], else the Anycast CDN. */
    fun setCfProxyConfig(enabled: Boolean, domain: String?) = lib.SetCfProxyConfig(if (enabled) 1 else 0, domain)

    fun getWarmPoolStatus(): WarmPoolStatus? = WarmPoolStatus.fromJson(take(lib.GetWarmPoolStatusJson()))

    fun getUsefulRxSli(): EngineSliSnapshot? = EngineSliSnapshot.fromJson(take(lib.GetUsefulRxSliJson()))

    fun getActiveCascadeStage(): Int = lib.GetActiveCascadeStage()

    fun pingHost(host: String, port: Int, timeoutMs: Int): String? = take(lib.PingHost(host, port, timeoutMs))

    fun pingWorker(domain: String, timeoutMs: Int): String? = take(lib.PingWorker(domain, timeoutMs))

    fun probeWarpEndpoints(endpointsCsv: String, protocol: Int, timeoutMs: Int): String =
        take(lib.ProbeWarpEndpoints(endpointsCsv, protocol, timeoutMs)) ?: "[]"

    fun setAwgConfig(ini: String): Boolean = lib.SetAwgConfig(ini) == 0

    fun setVpnUplinkMode(mode: UplinkMode) {
        lib.SetVpnUplinkMode(mode.ordinal)
    }

    fun startVpn(tunFd: Int, ipv6Enabled: Boolean): Int = lib.StartVpn(tunFd, if (ipv6Enabled) 1 else 0)

    fun stopVpn() {
        lib.StopVpn()
    }

    fun getVpnStatusJson(): String? = take(lib.GetVpnStatusJson())

    fun notifyVpnReconnect() = lib.NotifyVpnReconnect()

    /** The engine reports state 1 only when it vouches for this build. */
    fun isEngineAuthorized(): Boolean = lib.GetEngineSecurityState() == 1

    fun getSecurityPostureReportJson(): String = take(lib.GetSecurityPostureReportJson()) ?: "{}"
}
