package com.dornelio.tgproxy.service

import android.content.Intent
import com.dornelio.tgproxy.DornelioApplication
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
    private val app get() = DornelioApplication.instance

    private fun lastStatus(): Intent = shadowOf(app).broadcastIntents.last { it.action == DornelioBridgeReceiver.ACTION_STATUS_BROADCAST }

    private fun command(driver: ProxyDriver, cmd: String? = null) {
        val intent = if (cmd == null) Intent(DornelioBridgeReceiver.ACTION_QUERY_STATUS)
        else Intent(DornelioBridgeReceiver.ACTION_BRIDGE_CMD).putExtra(DornelioBridgeReceiver.EXTRA_CMD, cmd)
        app.sendBroadcast(intent.setPackage(app.packageName))
        driver.until { true }
    }

    @Test
    fun bridgeAnswersStatusAndObeysStartStop() {
        val port = ServerSocket(0).use { it.localPort }
        app.config.bindPort = port
        app.saveConfig()
        val driver = ProxyDriver()

        command(driver)
        assertFalse(lastStatus().getBooleanExtra("is_running", true))
        assertEquals(port, lastStatus().getIntExtra("active_port", 0))

        command(driver, DornelioBridgeReceiver.CMD_START)
        assertTrue(app.prefsManager.isProxyActive)
        assertTrue(driver.until { app.proxyServer.isRunning && ProxyDriver.accepts(port) })
        command(driver)
        assertTrue(lastStatus().getBooleanExtra("is_running", false))
        assertEquals("MTPROTO", lastStatus().getStringExtra("proxy_mode"))

        command(driver, DornelioBridgeReceiver.CMD_STOP)
        assertTrue(driver.until { !app.proxyServer.isRunning && !ProxyDriver.accepts(port) })
        assertFalse(app.prefsManager.isProxyActive)
        command(driver)
        assertFalse(lastStatus().getBooleanExtra("is_running", true))
    }
}
