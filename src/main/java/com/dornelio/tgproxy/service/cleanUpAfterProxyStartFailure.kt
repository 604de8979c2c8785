/*
 * Undoes foreground setup after a failed proxy start, then resyncs the tile and stops the service.
 */
package com.dornelio.tgproxy.service

import android.app.Service

internal suspend fun ProxyForegroundService.cleanUpAfterProxyStartFailure() {
    releaseWakeLock()
    try {
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
    } catch (e: Exception) {}
    NotificationHelper.cancelProxyNotifications(this)
    ProxyTileService.requestSync(this)
    stopSelf()
}
