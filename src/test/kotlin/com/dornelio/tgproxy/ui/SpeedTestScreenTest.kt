package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.TunnelSpeedTestEngine
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class SpeedTestScreenTest {
    private val app = RuntimeEnvironment.getApplication() as DornelioApplication
    private val web = WebStandIn()

    @After
    fun tearDown() {
        // Stopping the server releases the SOCKS5 port and its threads, so the next test in the
        // same JVM does not find a running server.
        app.proxyServer.stop()
        web.close()
    }

    @Test
    fun socks5PageOnlyOpensItRunsThroughTheProxyShowsSpeedsAndGradeAndCancelStops() {
        app.prefsManager.isOnboardingCompleted = true
        TunnelSpeedTestEngine.speedTestBaseUrl = web.baseUrl
        TunnelSpeedTestEngine.telegramDcAddressOverride = "127.0.0.1:${web.port}"
        app.config.proxyModeName = ProxyMode.SOCKS5.name
        // A throwaway ServerSocket(0) gets a free port number from the OS and is closed at once.
        // The proxy then binds that number.
        app.config.socks5Port = ServerSocket(0).use { it.localPort }
        // start() must return true before launch so that the pager shows "socks5: Connected",
        // which the position check below relies on.
        assertTrue(app.proxyServer.start(app.cacheDir))
        Screen.launch()
        // The pager holds its three pages: only the SOCKS5 one (after its button) offers the speed test, which
        // measures through the SOCKS5 port.
        val texts = Screen.texts()
        assertEquals(1, texts.count { it == "Speed test" })
        // The single "Speed test" label must lie between the SOCKS5 status text and the VPN status
        // text in screen order. That places it on the SOCKS5 page.
        assertTrue(texts.indexOf("Speed test") in texts.indexOf("socks5: Connected")..texts.indexOf("vpn: Disconnected"))
        Screen.click("Speed test")
        Screen.click("Start")
        assertTrue(Screen.texts().toString(), Screen.until(40_000) { Screen.texts().any { it.startsWith("Score:") } })
        val mbps = Screen.texts().filter { it.endsWith(" Mbps") }
        // Exactly two Mbps readings must appear, and neither may be 0.0. A run that moved no data
        // fails here.
        assertTrue(mbps.toString(), mbps.size == 2 && mbps.none { it.startsWith("0.0 ") })
        assertTrue(web.uploadedBytes.get() > 0)
        // For example "Score: 87/100 · A+" matches: digits, "/100 · ", then one or more of the
        // letters A–F or "+".
        assertTrue(Screen.texts().any { it.matches(Regex("Score: \\d+/100 · [A-F+]+")) })

        Screen.click("Start")
        // Waiting for the download phase means Stop interrupts a run that is in progress, not one
        // that has not started.
        assertTrue(Screen.until { "Testing download…" in Screen.texts() })
        Screen.click("Stop")
        assertTrue(Screen.until(5_000) { "Start" in Screen.texts() })
        // The extra idle gives a cancelled run time to post a result anyway. No "Score:" text may
        // appear after it.
        Screen.idle(5_000)
        assertFalse(Screen.texts().any { it.startsWith("Score:") })
    }
}
