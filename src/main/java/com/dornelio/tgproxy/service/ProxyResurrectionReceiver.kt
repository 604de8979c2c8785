package com.dornelio.tgproxy.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dornelio.tgproxy.core.AppLogger

/**
 * Receiver that routes exact immediate alarms and heartbeat watchdog pings.
 */
class ProxyResurrectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Intents without an action are ignored.
        val action = intent?.action ?: return

        // Actions other than the two constants fall through the when and do nothing.
        when (action) {
            ProxyResurrectionManager.ACTION_RESURRECT_PROXY -> {
                AppLogger.i("ProxyResurrectionReceiver", "Resurrection alarm received")
                ProxyResurrectionManager.resurrectIfNeeded(context, reason = "AlarmManager")
            }

            ProxyResurrectionManager.ACTION_WATCHDOG_HEARTBEAT -> {
                AppLogger.i("ProxyResurrectionReceiver", "Watchdog heartbeat alarm received")
                ProxyResurrectionManager.onHeartbeatReceived(context)
            }
        }
    }
}
