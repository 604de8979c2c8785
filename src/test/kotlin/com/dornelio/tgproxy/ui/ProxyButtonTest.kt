/*
 * Starts and stops the proxy from the home button and checks that it listens, posts a notification
 * and shares a tg link. It then switches the uplink from home and reads the engine's stats JSON to
 * see the change. Finally it switches the mode tab while the proxy runs and checks that the proxy
 * moves to the SOCKS5 port. Each test binds a port found free just before and saves the config so
 * the service reads it. Status is read from the button text: mtproto or socks5, followed by
 * Connected or Disconnected.
 */
package com.dornelio.tgproxy.ui

import android.app.NotificationManager
import android.content.ClipboardManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.ProxyMode
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ProxyButtonTest {
    @Test
    fun centralButtonStartsAndStopsTheMtprotoProxy() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        // Port 0 lets the system pick a free port, and the socket is closed at once so the proxy
        // can bind it.
        val port = ServerSocket(0).use { it.localPort }
        app.config.bindPort = port
        app.saveConfig()
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()

        Screen.click("mtproto: Disconnected")
        // The Connected text alone is not enough; accepts also checks that something listens on
        // the port.
        assertTrue(Screen.until { "mtproto: Connected" in Screen.texts() && Screen.accepts(port) })
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty())
        // The link for Telegram: the connect dialog shows it and copies it.
        Screen.click("Copy")
        Screen.click("Copy link")
        val link = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied link must name the port and must also be the text shown in the dialog.
        assertTrue(link, link.startsWith("tg://proxy?server=") && "port=$port" in link && link in Screen.texts())

        Screen.click("mtproto: Connected")
        assertTrue(Screen.until { "mtproto: Disconnected" in Screen.texts() && !Screen.accepts(port) })
    }

    @Test
    fun uplinkSwitcherFromHomeReachesTheChipAndTheEngine() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        val port = ServerSocket(0).use { it.localPort }
        app.config.bindPort = port
        app.saveConfig()
        val worker = app.prefsManager.addCustomWorker("Mine", "mine.example.workers.dev", true).getOrThrow()
        app.prefsManager.setActiveWorkerId(worker.id, ProxyMode.MTPROTO)
        Screen.home()
        Screen.click("mtproto: Disconnected")
        assertTrue(Screen.until { "mtproto: Connected" in Screen.texts() })

        Screen.click("Anycast CDN")
        assertTrue("Anycast CDN Flowseal" in Screen.texts())
        assertTrue(Screen.accepts(port) && "Telegram MTProto • :$port" in Screen.texts())
        Screen.click("Uplink")
        Screen.click("Mine")
        // Choosing Mine turns cf_proxy_enabled on in the stats JSON and puts in the worker's
        // domain. Choosing the Flowseal chip again turns it off.
        assertTrue(Screen.until {
            "Cloudflare Worker · Mine" in Screen.texts() &&
                "\"cf_proxy_enabled\":true,\"cf_proxy_domain\":\"mine.example.workers.dev\"" in NativeProxy.getStats().orEmpty()
        })
        Screen.click("Anycast CDN Flowseal")
        assertTrue(Screen.until { "Anycast CDN" in Screen.texts() && "\"cf_proxy_enabled\":false" in NativeProxy.getStats().orEmpty() })
        app.proxyServer.stop()
    }

    @Test
    fun switchingTheTabWhileRunningRestartsInTheShownMode() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        val mtproto = ServerSocket(0).use { it.localPort }
        val socks5 = ServerSocket(0).use { it.localPort }
        app.config.bindPort = mtproto
        app.config.socks5Port = socks5
        app.saveConfig()
        Screen.home()
        Screen.click("mtproto: Disconnected")
        assertTrue(Screen.until { "mtproto: Connected" in Screen.texts() })

        Screen.click("SOCKS5")
        // Tapping SOCKS5 while running restarts the proxy in that mode: its own port listens and
        // the MTProto port is released.
        assertTrue(Screen.until { "socks5: Connected" in Screen.texts() && Screen.accepts(socks5) && !Screen.accepts(mtproto) })
        Screen.click("socks5: Connected")
        assertTrue(Screen.until { "socks5: Disconnected" in Screen.texts() && !Screen.accepts(socks5) })
    }
}
