/*
 * Quick Settings tile that toggles DornelioVpnService and shows its state. The system calls
 * onStartListening when the tile becomes visible, which redraws the icon, label and subtitle.
 * onClick stops a running service, shows the VPN permission dialog when prepare returns an intent,
 * or otherwise starts the service. requestSync lets other code ask the system to rebind the tile
 * so it refreshes.
 */
package com.dornelio.tgproxy.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.ui.theme.VpnUiState

/**
 * Плитка VPN в панели быстрых настроек.
 * Позволяет пользователю быстро включить или выключить VPN.
 */
class VpnTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()

        if (DornelioVpnService.isRunning()) {
            DornelioVpnService.stop(this)
            // Passing false draws the tile as inactive at once, without querying the service
            // again.
            updateTileState(false)
            return
        }

        // A non-null intent is a permission dialog to show. The service is not started in this
        // branch, so another tap is needed after the user answers.
        val prepIntent: Intent? = DornelioVpnService.prepare(this)
        if (prepIntent != null) {
            prepIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                // From Android 14 startActivityAndCollapse needs a PendingIntent; older releases
                // use the deprecated Intent overload.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val pIntent = android.app.PendingIntent.getActivity(
                        this,
                        0,
                        prepIntent,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                    )
                    startActivityAndCollapse(pIntent)
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(prepIntent)
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "Ошибка запуска системного диалога разрешения VPN: ${e.message}")
            }
            return
        }

        DornelioVpnService.start(this)
        updateTileState(true)
    }

    private fun updateTileState(forcedState: Boolean? = null) {
        val tile = qsTile ?: return
        // A forced state from onClick wins; otherwise the tile follows isRunning.
        val isRunning = forcedState ?: DornelioVpnService.isRunning()
        // Connecting counts only while not running, so a forced true shows "connected" even if
        // vpnState still reads CONNECTING.
        val isConnecting = !isRunning && DornelioVpnService.vpnState.value == VpnUiState.CONNECTING
        tile.state = if (isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.tile_vpn_label)
        tile.icon = Icon.createWithResource(
            this,
            if (isRunning) R.drawable.ic_qs_warp_active else R.drawable.ic_qs_warp_inactive
        )
        // Tile subtitles exist only from API 29 (Q), so older devices show just the label and
        // icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            tile.subtitle = when {
                isRunning -> getString(R.string.tile_subtitle_connected)
                isConnecting -> getString(R.string.tile_subtitle_connecting)
                else -> getString(R.string.tile_subtitle_disconnected)
            }
        }
        tile.updateTile()
    }

    companion object {
        private const val TAG = "VpnTileService"

        /**
         * Failures are swallowed, so callers get no sign that the refresh request did not go
         * through.
         */
        fun requestSync(context: Context) {
            try {
                requestListeningState(
                    context.applicationContext,
                    ComponentName(context.applicationContext, VpnTileService::class.java)
                )
            } catch (_: Exception) {
            }
        }
    }
}
