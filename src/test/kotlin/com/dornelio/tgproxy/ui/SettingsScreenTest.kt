package com.dornelio.tgproxy.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.service.CardCornerStyle
import com.dornelio.tgproxy.service.HapticProfile
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.ThemeAccentMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings from the home toolbar: the theme, dimension and haptic cards change values that survive a restart. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun cardsChangeValuesThatPersistAndResetRestoresDimensions() {
        val prefs = DornelioApplication.instance.prefsManager
        Screen.home()
        Screen.clickToolbar(6)
        // The collapse buttons of the dimension and haptic cards open them.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        val settings = Screen.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Settings" } == true }.parent!!
        all(settings).filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty()
        }.forEach { it.config[SemanticsActions.OnClick].action!!.invoke() }
        Screen.idle()
        Screen.click("Preset")
        Screen.click("Violet")
        Screen.click("Chiselled")
        Screen.click("Sub-bass pulse")
        prefs.setUiScale(1.2f)

        // A fresh reader of the store (as after a restart) finds the values.
        val again = PreferencesManager(DornelioApplication.instance)
        assertEquals(ThemeAccentMode.PRESET, again.themeAccentModeFlow.value)
        assertEquals("violet", again.themePresetIdFlow.value)
        assertEquals(CardCornerStyle.CYBER_CHISEL, again.cardCornerStyleFlow.value)
        assertEquals(HapticProfile.SUBBASS_PULSE, again.hapticProfile)

        // Reset restores the dimension defaults.
        Screen.click("Reset sizes")
        assertEquals(CardCornerStyle.ROUNDED, prefs.cardCornerStyleFlow.value)
        assertEquals(1f, PreferencesManager(DornelioApplication.instance).uiScaleFlow.value)
    }

    @Test
    fun warpStrategyAndOwnIniReachTheUplinkConfig() {
        val app = DornelioApplication.instance
        app.config.uplinkMode = UplinkMode.AWG
        app.saveConfig()
        Screen.home()
        Screen.clickToolbar(6)
        Screen.click("Uplink")
        Screen.click("Deep stealth")
        assertTrue(PreferencesManager(app).loadConfig().getAmneziaWgConfig("h:1").contains("Jc = 5\nJmin = 64"))
        // The own INI is what the uplink gets under the Custom strategy, also after a restart.
        Screen.click("Custom", last = true)
        Screen.typeAt("[Interface]\nJc = 9")
        Screen.home()
        assertEquals("[Interface]\nJc = 9", app.prefsManager.loadConfig().getAmneziaWgConfig("h:1"))
    }
}
