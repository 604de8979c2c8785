/*
 * A Quick Settings tile that starts or stops the proxy by sending start or stop intents to
 * ProxyForegroundService, and draws itself from the proxy server's running flag. When the tile is
 * clicked while the proxy is stopped, it asks Socks5UplinkPolicy for a start decision and may save
 * the chosen uplink mode before starting the service. The service changes state asynchronously, so
 * the tile is drawn with the expected state straight away. requestSync lets other code ask the
 * system to rebind the tile, so onStartListening redraws it from the real state.
 */
package com.dornelio.tgproxy.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.AppLogger

/**
 * Плитка прокси в панели быстрых настроек: показывает, работает ли прокси, и включает или
 * выключает его.
 */
class ProxyTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        val app = DornelioApplication.instance
        if (app.proxyServer.isRunning) {
            sendToService(ProxyForegroundService.ACTION_STOP)
            // The tile is drawn as stopped without waiting for the server to stop; the next
            // onStartListening reads the real flag.
            updateTileState(false)
            return
        }

        // In SOCKS5 mode without a usable worker the tile falls back to the Anycast uplink (1).
        val config = app.config
        val decision = Socks5UplinkPolicy.resolveQuickTileStart(
            isSocks5Mode = config.isSocks5Mode,
            configUplinkMode = config.socks5UplinkMode,
            persistedUplinkMode = app.prefsManager.socks5UplinkMode,
            isCloudflareAuthorized = !app.prefsManager.cloudflareToken.isNullOrBlank(),
            hasUsableWorker = config.effectiveCfDomain.isNotBlank(),
        )
        // The mode goes into both the prefs and the live config, then the config is saved, so the
        // service started below sees the chosen uplink.
        if (config.isSocks5Mode && decision.shouldPersistUplinkMode) {
            app.prefsManager.setSocks5UplinkMode(decision.targetUplinkMode)
            config.socks5UplinkMode = decision.targetUplinkMode
            app.saveConfig()
        }
        // A notice is only logged; the start goes ahead either way.
        if (decision.notice != Socks5UplinkPolicy.QuickTileNotice.NONE) {
            AppLogger.w(TAG, "Quick tile start: ${decision.notice}")
        }
        sendToService(ProxyForegroundService.ACTION_START)
        updateTileState(true)
    }

    private fun sendToService(action: String) {
        try {
            startForegroundService(Intent(this, ProxyForegroundService::class.java).setAction(action))
        } catch (e: Exception) {
            // A failed request is only logged, and the caller still redraws the tile with its
            // forced state.
            AppLogger.e(TAG, "Proxy tile: service request failed: ${e.message}")
        }
    }

    private fun updateTileState(forcedState: Boolean? = null) {
        // qsTile is null while the tile is not bound, so there is nothing to draw.
        val tile = qsTile ?: return
        // forcedState overrides the live flag: for example, updateTileState(true) shows the tile
        // as active even though the server has not started yet.
        val isRunning = forcedState ?: DornelioApplication.instance.proxyServer.isRunning
        tile.state = if (isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.tile_proxy_label)
        tile.icon = Icon.createWithResource(
            this,
            if (isRunning) ProxyStatusIndicator.GREEN.iconRes else ProxyStatusIndicator.RED.iconRes
        )
        tile.subtitle = getString(if (isRunning) R.string.tile_proxy_on else R.string.tile_proxy_off)
        tile.updateTile()
    }

    companion object {
        private const val TAG = "ProxyTileService"

        /** Asks the system to bind the tile so onStartListening redraws it. Any failure is ignored. */
        fun requestSync(context: Context) {
            try {
                requestListeningState(
                    context.applicationContext,
                    ComponentName(context.applicationContext, ProxyTileService::class.java)
                )
            } catch (_: Exception) {
            }
        }
    }
}
