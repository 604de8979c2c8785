/*
 * Walks the first-run guide to its end and checks home: the three mode tabs, the seven toolbar
 * buttons, the mtproto status button and the stored onboarding flag. The battery exemption is
 * granted first so that the guide's background step lets Start appear.
 */
package com.dornelio.tgproxy.ui

import android.os.PowerManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun firstRunShowsOnboardingThenHomeWithTabsButtonAndToolbar() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Screen.launch()
        assertTrue("Welcome" in Screen.texts())
        // Five Next clicks reach the step that offers Start.
        repeat(5) { Screen.click("Next") }
        Screen.click("Start")
        val texts = Screen.texts()
        assertTrue(texts.toString(), listOf("MTProto", "SOCKS5", "VPN").all { it in texts } && Screen.toolbar().size == 7)
        assertTrue(texts.any { it.startsWith("mtproto: ") })
        assertTrue("Welcome" !in texts && app.prefsManager.isOnboardingCompleted)
    }
}
