/*
 * Holds a loopback port with a ServerSocket, points the proxy at that port, and checks the UI's
 * port-conflict report. In the first test, the startup scan reports the conflict at launch, and
 * "Switch to free ports" moves the config to a port that then starts and accepts connections. In
 * the second, a failed start reports the conflict and leaves the button at Disconnected. Once the
 * port is freed, a single tap then starts the proxy and clears the report.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class PortConflictTest {
    @Test
    fun portHeldAtStartIsReportedAndSwitchMovesToFreePortsThatWork() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        app.prefsManager.isOnboardingCompleted = true
        // A new process: the startup scan has not run yet.
        (PortConflictMonitor::class.java.getDeclaredField("startupScanAttempted").apply { isAccessible = true }
            .get(null) as AtomicBoolean).set(false)
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { held ->
            app.config.bindPort = held.localPort
            app.saveConfig()
            Screen.launch()
            assertTrue(Screen.until { "Port conflict" in Screen.texts() })
            Screen.click("Switch to free ports")
            assertTrue(Screen.until { app.config.bindPort != held.localPort })
            // Clicks the mtproto button whatever its current state label is.
            Screen.click(Screen.texts().first { it.startsWith("mtproto: ") })
            assertTrue(Screen.until { app.proxyServer.isRunning })
            // connect throws if nothing listens on the new port within 1000 ms, which fails the
            // test.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", app.config.bindPort), 1000) }
            app.proxyServer.stop()
        }
    }

    @Test
    fun failedStartLeavesTheButtonReadyForOneTap() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        app.prefsManager.isOnboardingCompleted = true
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { held ->
            app.config.bindPort = held.localPort
            app.saveConfig()
            Screen.launch()
            Screen.click("mtproto: Disconnected")
            // The failure, the conflict text and the Disconnected label must all be present at the
            // same time.
            assertTrue(Screen.until { app.proxyServer.lastStartFailure.value != null && "Port conflict" in Screen.texts() && "mtproto: Disconnected" in Screen.texts() })
        }
        // The port is free again: one tap starts the proxy, and its start closes the report.
        Screen.click("mtproto: Disconnected")
        assertTrue(Screen.until { "mtproto: Connected" in Screen.texts() && PortConflictMonitor.conflictReport.value == null })
        app.proxyServer.stop()
    }
}
