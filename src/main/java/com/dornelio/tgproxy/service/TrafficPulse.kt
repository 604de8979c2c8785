/*
 * Every 75 seconds, while the proxy runs and the service is not stopping, sums download and upload
 * speed. When the total is below 128 bytes per second, it fires a ping as keep-alive traffic.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class TrafficPulse(
    private val app: DornelioApplication,
    private val service: ProxyForegroundService
) {
    suspend fun run(coroutineScope: CoroutineScope) {
        with(coroutineScope) {
        if (!isActive) return
        
        while (true) {
            kotlinx.coroutines.delay(75_000L)
            
            val proxy = app.proxyServer
            if (proxy.isRunning && !service.isStopping) {
                val stats = proxy.stats
                // For example, 100 down plus 20 up gives 120, which triggers a pulse.
                val totalSpeedBps = stats.downloadSpeedBps + stats.uploadSpeedBps
                
                // If bidirectional traffic speed is extremely low
                if (totalSpeedBps < 128) {
                    // Send a lightweight ping as a keep-alive pulse
                    try {
                        proxy.measurePingAsync()
                        AppLogger.d("ProxyForegroundService", "Keep-Alive traffic pulse transmitted to preserve CGNAT and process state")
                    } catch (e: Exception) {
                        AppLogger.d("ProxyForegroundService", "Traffic pulse skipped: ${e.message}")
                    }
                }
            }
            
            // Checked after each tick, so the loop ends only once the scope is no longer active.
            if (!isActive) break
        }
        }
    }
}
