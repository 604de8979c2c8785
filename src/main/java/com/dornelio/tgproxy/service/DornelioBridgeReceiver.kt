/*
 * Receives broadcast intents that query or control the proxy and answers each one with a status
 * broadcast. A QUERY_STATUS intent only triggers broadcastStatus. A BRIDGE_CMD intent reads the
 * "cmd" extra and acts on it in one of two ways: some commands send an action intent to
 * ProxyForegroundService, and others change the shared app.config, save it through prefsManager
 * and then call restartIfRunning. After any command that got past the extra check, including an
 * unknown one, broadcastStatus reads the DornelioApplication singleton and sends the resulting
 * snapshot.
 */
package com.dornelio.tgproxy.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.SpeedPreset

/**
 * Программный мост для автоматизации: принимает команды управления прокси
 * и рассылает снимок текущего состояния.
 */
class DornelioBridgeReceiver : BroadcastReceiver() {

    /**
     * These constants are the external contract: senders must use these exact action strings and
     * extra keys, and the cmd value is matched case-sensitively, so "start" matches no branch.
     */
    companion object {
        private const val TAG = "DornelioBridge"

        const val ACTION_QUERY_STATUS = "com.dornelio.tgproxy.QUERY_STATUS"
        const val ACTION_BRIDGE_CMD = "com.dornelio.tgproxy.BRIDGE_CMD"
        const val ACTION_STATUS_BROADCAST = "com.dornelio.tgproxy.STATUS_BROADCAST"

        const val EXTRA_CMD = "cmd"
        const val EXTRA_MODE = "mode"
        const val EXTRA_PRESET = "preset"

        const val CMD_START = "START"
        const val CMD_STOP = "STOP"
        const val CMD_RESTART = "RESTART"
        const val CMD_SET_MODE = "SET_MODE"
        const val CMD_SET_PRESET = "SET_PRESET"
        const val CMD_PING_TEST = "PING_TEST"
        const val CMD_CYCLE_PRESET = "CYCLE_PRESET"
        const val CMD_ENSURE_RUNNING = "ENSURE_RUNNING"
        const val CMD_TOGGLE_VPN = "TOGGLE_VPN"
        const val CMD_TOGGLE_UPLINK = "TOGGLE_UPLINK"

        /**
         * Рассылает снимок текущего состояния прокси.
         */
        fun broadcastStatus(context: Context) {
            // Any exception while reading application state or sending is only logged, and in that
            // case no status broadcast goes out at all.
            try {
                val app = DornelioApplication.instance
                val proxyServer = app.proxyServer
                val stats = proxyServer.stats
                val isRunning = proxyServer.isRunning
                val config = app.config

                val statusIntent = Intent(ACTION_STATUS_BROADCAST).apply {
                    putExtra("is_running", isRunning)
                    // Mode is reported only from isSocks5Mode: true gives "SOCKS5", and anything
                    // else gives "MTPROTO".
                    putExtra("proxy_mode", if (config.isSocks5Mode) "SOCKS5" else "MTPROTO")
                    putExtra("active_port", config.activePort)
                    putExtra("bind_host", config.bindHost)
                    putExtra("speed_preset", config.speedPreset.name)

                    // Текущая скорость приёма и отдачи
                    putExtra("dl_bps", stats.downloadSpeedBps)
                    putExtra("ul_bps", stats.uploadSpeedBps)

                    // Суммарный объём переданных данных
                    putExtra("bytes_in", stats.totalBytesReceived.get())
                    putExtra("bytes_out", stats.totalBytesSent.get())

                    // Последний измеренный пинг
                    putExtra("ping_ms", proxyServer.currentPingMs)

                    putExtra("active_connections", stats.activeConnections.get())
                    // In SOCKS5 mode only socks5UplinkMode 0 is labelled Worker, so 1 or any other
                    // value reads "Anycast CDN". In MTProto mode the label follows
                    // useWorkerMtproto.
                    putExtra("uplink", if (if (config.isSocks5Mode) config.socks5UplinkMode == 0 else config.useWorkerMtproto) "Cloudflare Worker" else "Anycast CDN")
                    putExtra("vpn_running", DornelioVpnService.isRunning())
                }
                context.sendBroadcast(statusIntent)
            } catch (e: Exception) {
                AppLogger.e(TAG, "broadcastStatus error: ${e.message}")
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent with no action is dropped silently, without a status broadcast.
        val action = intent.action ?: return
        val app = DornelioApplication.instance
        AppLogger.i(TAG, "Bridge received action: $action")

        when (action) {
            ACTION_QUERY_STATUS -> {
                broadcastStatus(context)
            }

            ACTION_BRIDGE_CMD -> {
                // A missing cmd extra returns here with no broadcast. An unrecognised cmd matches
                // no branch below but still reaches the final broadcastStatus.
                val cmd = intent.getStringExtra(EXTRA_CMD) ?: return
                AppLogger.i(TAG, "Bridge executing command: $cmd")

                when (cmd) {
                    CMD_START -> {
                        // START and STOP save the desired isProxyActive flag first, so it stays
                        // changed even if starting the service then fails.
                        app.prefsManager.isProxyActive = true
                        val serviceIntent = Intent(context, ProxyForegroundService::class.java).apply {
                            this.action = "com.dornelio.tgproxy.START"
                        }
                        startServiceCompat(context, serviceIntent)
                    }
                    CMD_STOP -> {
                        app.prefsManager.isProxyActive = false
                        val serviceIntent = Intent(context, ProxyForegroundService::class.java).apply {
                            this.action = "com.dornelio.tgproxy.STOP"
                        }
                        // Stopping is also sent through startForegroundService; the STOP action
                        // inside the intent tells the service what to do.
                        startServiceCompat(context, serviceIntent)
                    }
                    CMD_RESTART -> {
                        ProxyForegroundService.restartIfRunning(context)
                    }
                    CMD_ENSURE_RUNNING -> {
                        // Выборочно запускает сервис только если он еще не работает
                        if (!app.proxyServer.isRunning) {
                            app.prefsManager.isProxyActive = true
                            val serviceIntent = Intent(context, ProxyForegroundService::class.java).apply {
                                this.action = "com.dornelio.tgproxy.START"
                            }
                            startServiceCompat(context, serviceIntent)
                        }
                    }
                    CMD_CYCLE_PRESET -> {
                        // Переключение скорости выполняет сам сервис
                        val serviceIntent = Intent(context, ProxyForegroundService::class.java).apply {
                            this.action = "com.dornelio.tgproxy.CYCLE_PRESET"
                        }
                        startServiceCompat(context, serviceIntent)
                    }
                    CMD_TOGGLE_UPLINK -> {
                        // Переключение апстрима
                        if (app.config.isSocks5Mode) {
                            // Value 1 becomes 0, and every other value, including 0 or an
                            // unexpected 2, becomes 1.
                            app.config.socks5UplinkMode = if (app.config.socks5UplinkMode == 1) 0 else 1
                        } else {
                            app.config.useWorkerMtproto = !app.config.useWorkerMtproto
                        }
                        // The in-memory config is changed, then saved, then restartIfRunning is
                        // called; SET_MODE and SET_PRESET follow the same order.
                        app.prefsManager.saveConfig(app.config)
                        ProxyForegroundService.restartIfRunning(context)
                    }
                    CMD_TOGGLE_VPN -> {
                        if (DornelioVpnService.isRunning()) {
                            DornelioVpnService.stop(context)
                        } else {
                            // Only a null result from prepare leads to start. A non-null intent is
                            // dropped, so the VPN stays off and the status reports vpn_running
                            // false.
                            val prepareIntent = DornelioVpnService.prepare(context)
                            if (prepareIntent == null) {
                                DornelioVpnService.start(context)
                            }
                        }
                    }
                    CMD_SET_MODE -> {
                        val modeStr = intent.getStringExtra(EXTRA_MODE)
                        if (!modeStr.isNullOrBlank()) {
                            // Any non-blank value other than "MTPROTO" (case-insensitive) selects
                            // SOCKS5: "mtproto" gives MTPROTO, while "socks" or "abc" give SOCKS5.
                            val targetMode = if (modeStr.equals("MTPROTO", true)) ProxyMode.MTPROTO else ProxyMode.SOCKS5
                            app.config.proxyModeName = targetMode.name
                            app.prefsManager.saveConfig(app.config)
                            ProxyForegroundService.restartIfRunning(context)
                        }
                    }
                    CMD_SET_PRESET -> {
                        val presetStr = intent.getStringExtra(EXTRA_PRESET)
                        if (!presetStr.isNullOrBlank()) {
                            try {
                                // The input is upper-cased, so lower-case names are accepted. An
                                // unknown name makes valueOf throw, and the catch below leaves the
                                // config unsaved and unchanged.
                                val targetPreset = SpeedPreset.valueOf(presetStr.uppercase())
                                app.config.speedPresetName = targetPreset.name
                                app.prefsManager.saveConfig(app.config)
                                ProxyForegroundService.restartIfRunning(context)
                            } catch (_: Exception) {
                                AppLogger.w(TAG, "Invalid speed preset: $presetStr")
                            }
                        }
                    }
                    CMD_PING_TEST -> {
                        // Запускает фоновый тест пинга без изменения конфигурации
                        try {
                            // The broadcast that follows reads currentPingMs at that moment, which
                            // may still hold the previous measurement.
                            app.proxyServer.measurePingAsync()
                        } catch (e: Exception) {
                            AppLogger.e(TAG, "Ping test trigger failed: ${e.message}")
                        }
                    }
                }

                // После выполнения команды всегда рассылаем актуальное состояние
                broadcastStatus(context)
            }
        }
    }

    /**
     * Failures from startForegroundService are only logged. For START, isProxyActive has already
     * been set to true by then.
     */
    private fun startServiceCompat(context: Context, serviceIntent: Intent) {
        try {
            context.startForegroundService(serviceIntent)
        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to start service: ${e.message}")
        }
    }
}
