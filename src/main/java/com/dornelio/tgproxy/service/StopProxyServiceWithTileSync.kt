package com.dornelio.tgproxy.service

/**
 * Asks the tile to resync before the notifications are cancelled and the service stops itself.
 */
internal suspend fun ProxyForegroundService.stopProxyServiceWithTileSync() {
    ProxyTileService.requestSync(this)
    NotificationHelper.cancelProxyNotifications(this)
    stopSelf()
}
