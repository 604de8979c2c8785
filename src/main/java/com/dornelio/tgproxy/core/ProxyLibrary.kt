/*
 * Declares the Kotlin side of a native proxy engine. JNA maps each method here to the exported C
 * function with the same name, and converts String, Int, Long and Pointer arguments to their C
 * counterparts. INSTANCE loads the library once, on first access, and every call goes through it.
 * Methods that return Pointer? hand back native memory. IntByReference parameters are filled in by
 * the engine as outputs.
 */
package com.dornelio.tgproxy.core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/**
 * JNA interface for mirrlyengine.dll (Windows), libmirrlyengine.so (Linux),
 * or libmirrlyengine.dylib (macOS).
 */
interface ProxyLibrary : Library {

    /**
     * Nullable parameters let callers pass NULL to the engine, because JNA sends a Kotlin null
     * String as a null pointer.
     */
    fun StartProxy(host: String, port: Int, dcIps: String?, secret: String?, verbose: Int): Int
    fun StopProxy(): Int
    /**
     * A null result means the engine returned a NULL pointer; otherwise the text has to be read
     * from native memory, for example with getString(0).
     */
    fun GetStats(): Pointer?
    fun FreeString(p: Pointer?)

    // ── Network Profiles & Resiliency ──
    fun SetNetworkGeneration(gen: Long)
    fun SetUplinkMode(mode: Int)
    fun GetNetworkProfileJson(): Pointer?
    fun SetNetworkProfileJson(json: String): Int

    // ── Multiplex & Pooling ──
    fun SetPoolSize(size: Int): Int
    fun GetTransportPoolStatusJson(): Pointer?
    fun GetWarmPoolStatusJson(): Pointer?
    fun WarmupWsPool()
    fun SetMtprotoStandbyPerActiveSlot(size: Int): Int
    fun GetTlsObservabilityStatusJson(): Pointer?

    // ── Diagnostics ──
    fun GetLastStartError(): Pointer?
    fun GetEngineSecurityState(): Int
    fun ProbeTransportHealth(mode: Int, domain: String?, timeoutMs: Int): Pointer?
    fun PingWorker(domain: String?, timeoutMs: Int): Pointer?
    fun PingHost(host: String?, port: Int, timeoutMs: Int): Pointer?
    fun ProbeWarpEndpoints(endpointsCsv: String?, protocol: Int, timeoutMs: Int): Pointer?

    // ── IPv6 / DNS / DC / Policy ──
    fun SetIpv6OnlyNetwork(isIpv6Only: Int)
    fun PromoteCfproxyDomainForDc(dcId: Int, isMedia: Int, domain: String?): Int

    // ── TLS & QoS ──
    fun SetTlsEnabled(enabled: Int)
    fun SetTlsRecordPaddingEnabled(enabled: Int)
    fun IsTlsRecordPaddingEnabled(): Int
    fun SetTlsClientHelloSplitEnabled(enabled: Int)
    fun IsTlsClientHelloSplitEnabled(): Int
    fun SetBatteryQoSLevel(level: Int)

    // ── SOCKS5 lifecycle + auth ──
    fun StartSocks5Proxy(host: String, port: Int, verbose: Int): Int
    fun GetSecretWithPrefix(): Pointer?
    fun SetSocks5Auth(username: String?, password: String?)
    fun SetSocks5Optimistic(enabled: Int)
    fun IsSocks5Optimistic(): Int
    fun IsTlsEnabled(): Int
    fun SetSocks5UplinkMode(mode: Int)
    fun GetSocks5UplinkMode(): Int
    fun SetSecret(secret: String?)
    fun SetCfProxyConfig(enabled: Int, userDomain: String?)
    fun SetCfProxyCacheDir(cacheDir: String?)
    fun IsDialThrottlingEnabled(): Int
    fun SetDialThrottlingEnabled(enabled: Int)
    fun GetDialBudgetStatsJson(): Pointer?
    fun GetAwgStatus(): Pointer?
    fun SetAwgConfig(ini: String?): Int
    fun SetAwgKeepalive(secs: Int)
    fun SetVpnUplinkMode(mode: Int): Int
    fun StartVpn(tunFd: Int, verbose: Int): Int
    fun StopVpn(): Int
    fun GetVpnStatusJson(): Pointer?
    fun SetProtectSocketCallback(cb: ProtectCallback?)
    fun EmergencyKillAllSockets()
    fun ResetVpnSockets()
    fun OnScreenWakeup()
    fun ResetNetworkSockets()
    fun SuspendNetworkSockets()
    fun NotifyVpnReconnect()
    fun SetTcpNoDelay(enabled: Int)
    fun SetSocketBufferSizes(recvSize: Int, sendSize: Int): Int
    /**
     * These are output parameters: after the call, the values the engine wrote are in
     * recvOut.value and sendOut.value.
     */
    fun GetLastOsSocketBufferSizes(recvOut: IntByReference?, sendOut: IntByReference?): Int
    fun GetSocketBufferStatusJson(): Pointer?
    fun SetTrustPolicy(isPrivateNode: Int, allowPublicRelayFallback: Int)
    fun GetDomainBalancerStatusJson(): Pointer?
    fun GetNodeIndependenceStatusJson(): Pointer?
    fun GetSecurityPostureReportJson(): Pointer?
    fun GetUsefulRxSliJson(): Pointer?
    fun GetActiveCascadeStage(): Int

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first callers load the library only
         * once; if Native.load throws, nothing is cached and the next access retries.
         */
        val INSTANCE: ProxyLibrary by lazy {
            Native.load("mirrlyengine", ProxyLibrary::class.java)
        }
    }
}
