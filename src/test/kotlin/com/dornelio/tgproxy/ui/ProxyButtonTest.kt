package com.dornelio.tgproxy.ui

import android.app.NotificationManager
import android.content.ClipboardManager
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
        // The link for Telegram: the connect dialog shows it and copies it.
        Screen.click("Action copy")
        Screen.click("Tg action copy link")
        val link = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(link, link.startsWith("tg://proxy?server=") && "port=$port" in link && link in Screen.texts())

        Screen.click("mtproto: Status connected")
        assertTrue(Screen.until { "mtproto: Status disconnected" in Screen.texts() && !Screen.accepts(port) })
    }
}
