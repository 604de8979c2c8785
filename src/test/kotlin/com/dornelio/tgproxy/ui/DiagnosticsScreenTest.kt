package com.dornelio.tgproxy.ui

import android.content.ClipboardManager
import android.content.Context
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.TunnelSpeedTestEngine
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class DiagnosticsScreenTest {
    private val app = RuntimeEnvironment.getApplication() as DornelioApplication
    private val web = WebStandIn()

    @After
    fun tearDown() {
        app.proxyServer.stop()
        web.close()
    }

    @Test
    fun probesLocalEndpointsShowsEachResultAndCopiesTheReport() {
        app.prefsManager.isOnboardingCompleted = true
        TunnelSpeedTestEngine.speedTestBaseUrl = web.baseUrl
        TunnelSpeedTestEngine.telegramDcAddressOverride = "127.0.0.1:${web.port}"
        // Binding port 0 and closing the socket yields a port that was free a moment ago, for the
        // proxy to bind.
        app.config.bindPort = ServerSocket(0).use { it.localPort }
        assertTrue(app.proxyServer.start(app.cacheDir))
        Screen.launch()
        Screen.click("Network diagnostics")
        assertTrue(Screen.until { Screen.texts().count { it.startsWith("OK ") } == 7 })
        assertTrue(Screen.texts().containsAll(listOf("DC 1", "DC 5", "Edge trace")))

        app.proxyServer.stop()
        Screen.click("Run again")
        // With the proxy stopped, exactly one probe fails: the seven OK results become six plus
        // one FAIL.
        assertTrue(Screen.until { "FAIL" in Screen.texts() && Screen.texts().count { it.startsWith("OK ") } == 6 })

        Screen.click("Diagnostic report")
        // count - 1 picks the last Copy on screen, the report dialog's, while other Copy buttons
        // are still present.
        Screen.click("Copy", Screen.texts().count { it == "Copy" } - 1)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("Прокси запущен: false"))
        assertEquals(true, clip.contains("NetworkDiagnostic: Local proxy"))
    }
}
