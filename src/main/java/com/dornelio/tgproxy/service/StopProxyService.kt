package com.dornelio.tgproxy.service

/**
 * Does the same as the tile-sync variant, but without requesting a tile resync.
 */
internal suspend fun ProxyForegroundService.stopProxyService() {
    NotificationHelper.cancelProxyNotifications(this)
    stopSelf()
}
