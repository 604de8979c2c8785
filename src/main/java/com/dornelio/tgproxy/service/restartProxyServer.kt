/*
 * Restarts the proxy server in place: it stops the server, waits 350 ms, then starts it again; on
 * success it clears port-conflict alerts and restarts periodic notification and wake-lock work on
 * the main thread.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ProxyForegroundService.restartProxyServer(app: DornelioApplication) {
    try {
        val proxyServer = app.proxyServer
        proxyServer.stop()
        delay(350) // Orderly shutdown
        val started = proxyServer.start(cacheDir)
        if (started) {
            NotificationHelper.cancelPortConflictNotification(this@restartProxyServer)
            PortConflictMonitor.dismiss()
            withContext(Dispatchers.Main) {
                ProxyTileService.requestSync(this@restartProxyServer)
                startNotificationUpdates()
                startWakeLockRefresh()
            }
        } else {
            handleProxyStartFailure(app, proxyServer)
        }
    } catch (e: Exception) {
        // Exceptions are only logged, so a failed stop or start is not handled any further here.
        AppLogger.e("ProxyForegroundService", "Error while restarting proxy: ${e.message}")
    }
}
