package com.dornelio.tgproxy.core

import com.dornelio.tgproxy.DornelioApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * The local Telegram proxy: starts the native engine's listener (MTProto or SOCKS5) on the
 * configured host and port, runs the stats loop while it is up and measures the uplink's ping.
 */
class LocalProxyServer {

    val config: ProxyConfig get() = DornelioApplication.instance.config

    val stats = ProxyStats()
    val pingEngine = PingEngine()

    @Volatile
    var isRunning = false
        private set

    @Volatile
    var isNativeRunning = false
        private set

    /** The mode the listener runs in, null while stopped. */
    @Volatile
    var runningMode: ProxyMode? = null
        private set

    private var startedAtMs = 0L

    val uptimeSeconds: Long
        get() = if (isRunning) (System.currentTimeMillis() - startedAtMs) / 1000 else 0L

    /** The last measured ping in ms, 0 before any measurement succeeded. */
    @Volatile
    var currentPingMs = 0L
        private set

    val _warmPoolStatus = MutableStateFlow<WarmPoolStatus?>(null)
    val _transportPoolStatus = MutableStateFlow<TransportPoolStatus?>(null)

    @Volatile
    var lastSliSnapshot: EngineSliSnapshot? = null

    private val _lastStartFailure = MutableStateFlow<ProxyStartFailure?>(null)
    val lastStartFailure: StateFlow<ProxyStartFailure?> = _lastStartFailure

    @Volatile
    var effectiveNetworkProfile = NetworkProfile(metered = false, cellular = false)
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var statsJob: Job? = null
    private var autoPoolSize = 0

    /** Returns true when the listener is up; a failure is kept in lastStartFailure. */
    @Synchronized
    fun start(cacheDir: File): Boolean {
        if (isRunning) return true
        val cfg = config
        val host = cfg.bindHost
        val port = cfg.activePort
        val mode = if (cfg.isSocks5Mode) ProxyMode.SOCKS5 else ProxyMode.MTPROTO
        val code = try {
            NativeProxy.setCfProxyCacheDir(cacheDir.absolutePath)
            NativeProxy.setUplinkMode(cfg.uplinkMode)
            // A fixed preset sizes the pool here; under AUTO the stats loop tunes it.
            presetPoolSize(cfg.speedPreset)?.let { NativeProxy.setPoolSize(it) }
            if (mode == ProxyMode.SOCKS5) {
                NativeProxy.setSocks5Auth(cfg.socks5Username, cfg.socks5Password)
                NativeProxy.setSocks5UplinkMode(cfg.socks5UplinkMode)
                NativeProxy.startSocks5Proxy(host, port)
            } else {
                NativeProxy.setCfProxyConfig(cfg.useWorkerMtproto, DornelioApplication.instance.prefsManager.getActiveWorker().domain)
                NativeProxy.startProxy(host, port, null, null)
            }
        } catch (t: Throwable) {
            AppLogger.e(TAG, "Native engine unavailable: ${t.message}")
            _lastStartFailure.value = ProxyStartFailure(StartFailureKind.OTHER, mode, host, port, -1, t.message ?: "")
            return false
        }
        if (code != 0) {
            val detail = NativeProxy.getLastStartError().orEmpty()
            val kind = if (code == -EADDRINUSE) StartFailureKind.ADDR_IN_USE else StartFailureKind.OTHER
            AppLogger.e(TAG, "Proxy start failed on $host:$port ($code): $detail")
            _lastStartFailure.value = ProxyStartFailure(kind, mode, host, port, code, detail)
            return false
        }
        _lastStartFailure.value = null
        stats.reset()
        pingEngine.reset()
        lastSliSnapshot = null
        autoPoolSize = 0
        startedAtMs = System.currentTimeMillis()
        isNativeRunning = true
        runningMode = mode
        isRunning = true
        AppLogger.i(TAG, "Proxy started: $mode on $host:$port")
        statsJob = scope.launch { runStatsLoop(this@LocalProxyServer) }
        return true
    }

    @Synchronized
    fun stop() {
        if (!isRunning) return
        isRunning = false
        isNativeRunning = false
        runningMode = null
        statsJob?.cancel()
        statsJob = null
        try {
            NativeProxy.stopProxy()
        } catch (t: Throwable) {
            AppLogger.e(TAG, "Native stop failed: ${t.message}")
        }
        stats.activeConnections.set(0)
        stats.downloadSpeedBps = 0L
        stats.uploadSpeedBps = 0L
        AppLogger.i(TAG, "Proxy stopped")
    }

    fun setNetworkInterface(isMobile: Boolean, screenOn: Boolean) {
        effectiveNetworkProfile = NetworkProfile(metered = isMobile, cellular = isMobile)
        AppLogger.d(TAG, "Network interface: mobile=$isMobile, screenOn=$screenOn")
    }

    /** Pings the uplink (the Cloudflare worker domain) once in the background. */
    fun measurePingAsync() {
        scope.launch { measurePing() }
    }

    suspend fun measurePing(): PingProbeResult {
        val domain = config.effectiveCfDomain
        val result = if (domain.isBlank()) {
            PingProbeResult(false, -1L, FailureType.DNS_FAILURE, "no uplink domain")
        } else {
            try {
                PingEngine.parseProbe(NativeProxy.pingWorker(domain, PING_TIMEOUT_MS))
            } catch (t: Throwable) {
                PingProbeResult(false, -1L, FailureType.HOST_UNREACHABLE, t.message ?: "")
            }
        }
        if (result.success) {
            currentPingMs = result.rawRttMs
            pingEngine.recordSample(result.rawRttMs)
        } else {
            pingEngine.recordFailure(result.failureType)
        }
        return result
    }

    /** Auto preset: the engine's pool follows the load, two spare sessions over the active ones (2..8). */
    fun updateAutoTuning() {
        val size = (stats.activeConnections.get() + 2).coerceIn(2, 8)
        if (size != autoPoolSize) {
            autoPoolSize = size
            NativeProxy.setPoolSize(size)
        }
    }

    companion object {
        private const val TAG = "LocalProxyServer"
        private const val EADDRINUSE = 98
        private const val PING_TIMEOUT_MS = 3000

        /** The engine's pool size for a fixed preset (ECO under AUTO's least, ULTRA at its most); null for AUTO. */
        private fun presetPoolSize(preset: SpeedPreset): Int? = when (preset) {
            SpeedPreset.AUTO -> null
            SpeedPreset.ECO -> 1
            SpeedPreset.BALANCED -> 4
            SpeedPreset.TURBO -> 6
            SpeedPreset.ULTRA -> 8
        }
    }
}
