/*
 * Drives DornelioBridgeReceiver through broadcasts, as another app would, and checks the status
 * broadcast it sends back and the proxy state it changes. send builds either a status query or a
 * command intent and restricts it to the app's own package. It then returns the newest status
 * broadcast that Robolectric recorded. Each test saves a freshly picked free port to the config
 * before any command, so the receiver starts the proxy on that port.
 */
package com.dornelio.tgproxy.service

import android.content.Intent
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.NativeProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class BridgeReceiverTest {
    /**
     * A getter, so each use reads DornelioApplication.instance again.
     */
    private val app get() = DornelioApplication.instance

    private fun send(cmd: String? = null): Intent {
        val intent = if (cmd == null) Intent(DornelioBridgeReceiver.ACTION_QUERY_STATUS)
        else Intent(DornelioBridgeReceiver.ACTION_BRIDGE_CMD).putExtra(DornelioBridgeReceiver.EXTRA_CMD, cmd)
        // setPackage limits the broadcast to receivers in this app's package.
        app.sendBroadcast(intent.setPackage(app.packageName))
        // The condition is already true, so this waits no longer than a single check before the
        // recorded broadcasts are read.
        Screen.until { true }
        // last throws if no status broadcast was ever sent, so a receiver that never replies fails
        // here.
        return shadowOf(app).broadcastIntents.last { it.action == DornelioBridgeReceiver.ACTION_STATUS_BROADCAST }
    }

    @Test
    fun bridgeAnswersStatusAndObeysStartStop() {
        val port = ServerSocket(0).use { it.localPort }
        app.config.bindPort = port
        app.saveConfig()

        val idle = send()
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertFalse(idle.getBooleanExtra("is_running", true))
        assertEquals(port, idle.getIntExtra("active_port", 0))

        send(DornelioBridgeReceiver.CMD_START)
        // A start must bind the port and also persist isProxyActive.
        assertTrue(Screen.until { app.proxyServer.isRunning && Screen.accepts(port) } && app.prefsManager.isProxyActive)
        val running = send()
        assertTrue(running.getBooleanExtra("is_running", false))
        assertEquals("MTPROTO", running.getStringExtra("proxy_mode"))

        send(DornelioBridgeReceiver.CMD_STOP)
        assertTrue(Screen.until { !app.proxyServer.isRunning && !Screen.accepts(port) })
        // Both the saved flag and a fresh status reply must show the proxy stopped; either one
        // being true fails the assertion.
        assertFalse(app.prefsManager.isProxyActive || send().getBooleanExtra("is_running", true))
    }

    @Test
    fun bridgePresetSetsTheEnginePoolAfterTheRestart() {
        app.config.bindPort = ServerSocket(0).use { it.localPort }
        app.saveConfig()
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()
        send(DornelioBridgeReceiver.CMD_START)
        assertTrue(Screen.until { app.proxyServer.isRunning })
        // ECO must leave a native pool of 1 and ULTRA a pool of 8; the test waits until the stats
        // show that pool size and the proxy is running again after the restart.
        for ((preset, pool) in listOf("ECO" to 1, "ULTRA" to 8)) {
            app.sendBroadcast(Intent(DornelioBridgeReceiver.ACTION_BRIDGE_CMD).setPackage(app.packageName)
                .putExtra(DornelioBridgeReceiver.EXTRA_CMD, DornelioBridgeReceiver.CMD_SET_PRESET).putExtra(DornelioBridgeReceiver.EXTRA_PRESET, preset))
            // The trailing comma in the pattern keeps "pool_size":1 from matching a larger number
            // such as 10.
            assertTrue(preset, Screen.until { "\"pool_size\":$pool," in NativeProxy.getStats().orEmpty() && app.proxyServer.isRunning })
        }
        send(DornelioBridgeReceiver.CMD_STOP)
        assertTrue(Screen.until { !app.proxyServer.isRunning })
    }
}
