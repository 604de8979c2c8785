/*
 * Runs a battery-guard countdown on the caller's coroutine scope and stops the proxy when it
 * reaches zero. Each one-second tick re-reads the app config, proxy state and battery info. It
 * aborts through the service's cancel method if the guard is disabled, the proxy has stopped or a
 * charger is connected. Warning notifications are posted on the main thread at selected remaining
 * counts. The service's isBatteryGuardCountdownActive flag is shared state: warnings and the final
 * stop happen only while it is still set.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class BatteryGuardCountdown(
    private val service: ProxyForegroundService,
    private val totalSeconds: Int,
    private val targetTimeMs: Long,
    private val reason: String,
    private val initialBatteryPct: Int
) {
    suspend fun run(coroutineScope: CoroutineScope) {
        with(coroutineScope) {
        try {
            var remaining = totalSeconds
            while (remaining > 0 && isActive) {
                // The delay comes before the decrement, so the first check happens one second in.
                // A totalSeconds of zero or less skips the loop and goes straight to the expiry
                // check.
                kotlinx.coroutines.delay(1000L)
                remaining--
                
                val app = DornelioApplication.instance
                if (!app.config.isBatteryGuardEnabled || !app.proxyServer.isRunning) {
                    withContext(Dispatchers.Main) {
                        service.cancelBatteryGuardCountdown(false)
                    }
                    return@with
                }
                
                val batteryInfo = service.getBatteryInfo()
                val currentBatteryPct = batteryInfo.first
                val isCharging = batteryInfo.second
                
                if (isCharging) {
                    AppLogger.i("ProxyForegroundService", "Charger connected: battery guard countdown cancelled")
                    withContext(Dispatchers.Main) {
                        service.cancelBatteryGuardCountdown(false)
                    }
                    return@with
                }
                
                // With totalSeconds 300, warnings fire at 240, 180, 120, 60, 30, 10 and also at 0,
                // because 0 % 60 == 0.
                if (remaining % 60 == 0 || remaining == 30 || remaining == 10) {
                    withContext(Dispatchers.Main) {
                        if (service.isBatteryGuardCountdownActive) {
                            // A battery reading of zero or less falls back to the percentage
                            // captured when the countdown started.
                            NotificationHelper.showBatteryGuardWarningNotification(
                                service,
                                targetTimeMs,
                                remaining,
                                reason,
                                if (currentBatteryPct > 0) currentBatteryPct else initialBatteryPct
                            )
                        }
                    }
                }
            }
            
            // The flag check lets a cancellation that landed during the last tick win over the
            // stop. The flag is cleared before stopping so the state no longer reports an active
            // countdown.
            if (isActive && service.isBatteryGuardCountdownActive) {
                AppLogger.w("ProxyForegroundService", "5-minute battery guard timer expired. Stopping proxy.")
                withContext(Dispatchers.Main) {
                    service.isBatteryGuardCountdownActive = false
                    NotificationHelper.cancelBatteryGuardNotification(service)
                    val stopMsg = service.getString(R.string.battery_guard_stop_reason, reason)
                    service.stopProxyWithReason(stopMsg)
                    NotificationHelper.showBatteryGuardStoppedNotification(service, reason)
                }
            }
        } catch (e: java.util.concurrent.CancellationException) {
            // Ignore
        }
        }
    }
}
