package com.dornelio.tgproxy.ui

import android.app.NotificationManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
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
        val port = ServerSocket(0).use { it.localPort }
        app.config.bindPort = port
        app.saveConfig()
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()

        Screen.click("mtproto: Status disconnected")
        assertTrue(Screen.until { "mtproto: Status connected" in Screen.texts() && Screen.accepts(port) })
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty())

        Screen.click("mtproto: Status connected")
        assertTrue(Screen.until { "mtproto: Status disconnected" in Screen.texts() && !Screen.accepts(port) })
    }
}
