/*
 * Runs the device-wide VPN by handing a TUN interface to the native engine. Intents sent through
 * start, stop and restart arrive in onStartCommand and map to startVpn, stopVpn or
 * managedResetTunnelStep. Every start and stop increments vpnGeneration, and stopVpn compares
 * against it so that a stop overtaken by a newer start or stop does not publish DISCONNECTED.
 * teardown detaches the TUN and network broker under lifecycleLock on the IO scope and returns its
 * Job, which startVpn passes to StartVpnRoutine. The UI reads state from companion StateFlows,
 * which are shared across service instances.
 */
package com.dornelio.tgproxy.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.service.vpn.TunHolder
import com.dornelio.tgproxy.service.vpn.VpnFailureReason
import com.dornelio.tgproxy.service.vpn.VpnInternalState
import com.dornelio.tgproxy.service.vpn.VpnNetworkBroker
import com.dornelio.tgproxy.service.vpn.VpnStatus
import com.dornelio.tgproxy.ui.theme.VpnUiState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * L3 VPN через нативный движок: TUN-интерфейс передаётся ядру (AmneziaWG / WARP).
 * Запуск — StartVpnRoutine, плановый сброс — managedResetTunnelStep, пробуждение — sleepWakeRecheck.
 */
class DornelioVpnService : VpnService() {

    /**
     * Guards the swap of tunHolder and networkBroker, so teardown detaches both in one step.
     */
    internal val lifecycleLock = Any()

    /**
     * Null while no tunnel is held. teardown takes the value and nulls the field before closing
     * the TUN.
     */
    @Volatile
    internal var tunHolder: TunHolder? = null

    @Volatile
    internal var networkBroker: VpnNetworkBroker? = null

    /**
     * SupervisorJob keeps a failing coroutine from cancelling its siblings. onDestroy cancels the
     * scope once the last teardown job completes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var startJob: Job? = null
    private var stopJob: Job? = null
    private var metricsJob: Job? = null

    private val sleepWakeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // onReceive runs on the main thread, so the recheck is moved onto the IO scope.
            scope.launch { sleepWakeRecheck(this@DornelioVpnService) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered here and unregistered in onDestroy.
        registerReceiver(sleepWakeReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT_VPN -> {
                stopVpn()
                // A disconnect also stops the service and asks the system not to recreate it.
                stopSelf()
                return START_NOT_STICKY
            }
            // Every other action runs a fresh start, including ACTION_START and the null intent a
            // sticky service gets when the system recreates it.
            ACTION_RESTART -> managedResetTunnelStep()
            else -> startVpn()
        }
        return START_STICKY
    }

    /** Новый запуск: снимает прежний туннель и запускает StartVpnRoutine нового поколения. */
    fun startVpn() {
        // teardown is queued first, and its Job is handed to the new routine along with the new
        // generation.
        val previousStop = teardown()
        // After this increment, any older routine or pending stop callback sees a different
        // generation.
        val gen = vpnGeneration.incrementAndGet()
        _vpnState.value = VpnUiState.CONNECTING
        startJob = scope.launch { StartVpnRoutine(previousStop, gen, this@DornelioVpnService).run(this) }
    }

    /** Останавливает туннель; прерывает идущий запуск сменой поколения. */
    fun stopVpn() {
        val gen = vpnGeneration.incrementAndGet()
        // An already disconnected state is not moved back to DISCONNECTING.
        if (_vpnState.value != VpnUiState.DISCONNECTED) _vpnState.value = VpnUiState.DISCONNECTING
        teardown().invokeOnCompletion {
            // A start or stop made while teardown ran changes the generation, and this late
            // callback then leaves the newer state alone. For example, a stop gets 4 and a start
            // then gets 5, so the stop's completion is skipped.
            if (vpnGeneration.get() != gen) return@invokeOnCompletion
            _vpnState.value = VpnUiState.DISCONNECTED
            _vpnStatus.value = VpnStatus()
        }
    }

    private fun teardown(): Job {
        // The metrics job is cancelled right away, before the detach is queued.
        metricsJob?.cancel()
        metricsJob = null
        val job = scope.launch {
            synchronized(lifecycleLock) {
                val tun = tunHolder
                val broker = networkBroker
                tunHolder = null
                networkBroker = null
                // The native VPN is stopped only when a TUN was held. The broker stop and TUN
                // close follow in that order even if the native stop throws.
                if (tun != null) {
                    try { NativeProxy.stopVpn() } catch (e: Exception) {
                        AppLogger.w(TAG, "Ошибка остановки нативного VPN: ${e.message}")
                    }
                }
                try { broker?.stop() } catch (_: Exception) {}
                tun?.closeSafely()
            }
        }
        // The latest teardown job is remembered so onDestroy can wait for it.
        stopJob = job
        return job
    }

    /** Раз в секунду обновляет время работы туннеля. */
    fun startMetricsMonitor() {
        metricsJob?.cancel()
        val since = System.currentTimeMillis()
        // Each call restarts the uptime from 0 at the moment it is made.
        _vpnStatus.value = VpnStatus(0L)
        metricsJob = scope.launch {
            while (isActive) {
                delay(1000L)
                _vpnStatus.value = VpnStatus(System.currentTimeMillis() - since)
            }
        }
    }

    override fun onRevoke() {
        AppLogger.w(TAG, "Разрешение VPN отозвано системой")
        stopVpn()
        stopSelf()
    }

    override fun onDestroy() {
        try { unregisterReceiver(sleepWakeReceiver) } catch (_: Exception) {}
        if (_vpnState.value != VpnUiState.DISCONNECTED) stopVpn()
        // The scope is cancelled only after the latest teardown job completes, so the TUN close is
        // not cut off.
        stopJob?.invokeOnCompletion { scope.cancel() }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "DornelioVPN"
        const val ACTION_DISCONNECT_VPN = "com.dornelio.tgproxy.DISCONNECT_VPN"
        private const val ACTION_START = "com.dornelio.tgproxy.START_VPN"
        private const val ACTION_RESTART = "com.dornelio.tgproxy.RESTART_VPN"

        /** Поколение жизненного цикла: каждый старт и стоп увеличивают его. */
        val vpnGeneration = AtomicLong(0L)

        /**
         * These live in the companion, so state stays observable between service instances and
         * while no service exists.
         */
        private val _vpnState = MutableStateFlow(VpnUiState.DISCONNECTED)
        val vpnState: StateFlow<VpnUiState> = _vpnState.asStateFlow()

        private val _vpnStatus = MutableStateFlow(VpnStatus())
        val vpnStatus: StateFlow<VpnStatus> = _vpnStatus.asStateFlow()

        fun isRunning(): Boolean = _vpnState.value == VpnUiState.CONNECTED

        /** null — согласие на VPN уже есть. */
        fun prepare(context: Context): Intent? = VpnService.prepare(context)

        fun start(context: Context) = send(context, ACTION_START)

        fun stop(context: Context) = send(context, ACTION_DISCONNECT_VPN)

        fun restart(context: Context) = send(context, ACTION_RESTART)

        private fun send(context: Context, action: String) {
            // Every action goes through startService, the stop action included.
            context.startService(Intent(context, DornelioVpnService::class.java).setAction(action))
        }

        fun updateState(
            state: VpnInternalState,
            reason: VpnFailureReason? = null,
            desc: String? = null,
            profileName: String? = null,
            uplinkMode: String? = null
        ) {
            // FAILED maps to DISCONNECTED. The reason, description, profile and uplink only reach
            // the log.
            _vpnState.value = when (state) {
                VpnInternalState.CONNECTING, VpnInternalState.VERIFYING -> VpnUiState.CONNECTING
                VpnInternalState.RUNNING -> VpnUiState.CONNECTED
                VpnInternalState.FAILED -> VpnUiState.DISCONNECTED
            }
            val details = listOfNotNull(reason?.name, desc, profileName, uplinkMode).joinToString(", ")
            AppLogger.i(TAG, "VPN: состояние $state${if (details.isNotEmpty()) " ($details)" else ""}")
        }
    }
}
