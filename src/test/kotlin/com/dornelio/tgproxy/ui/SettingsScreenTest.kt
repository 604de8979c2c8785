package com.dornelio.tgproxy.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.CardCornerStyle
import com.dornelio.tgproxy.service.HapticProfile
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.DornelioTheme
import com.dornelio.tgproxy.ui.theme.LocalCardShape
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.ThemeAccentMode
import com.dornelio.tgproxy.ui.theme.ThemePresets
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class SettingsScreenTest {
    @Test
    fun cardsChangeValuesThatPersistAndReachTheTheme() {
        val app = DornelioApplication.instance
        val prefs = app.prefsManager
        var accent = Color.Unspecified
        var shape: Shape? = null
        var density = 0f
        com.dornelio.tgproxy.Screen.resetCompose()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val base = activity.resources.displayMetrics.density
        activity.setContent {
            DornelioTheme {
                accent = LocalProtocolColors.current.primary
                shape = LocalCardShape.current
                density = LocalDensity.current.density
                SettingsScreen(SettingsCategory.SYSTEM, 0, {})
            }
        }
        val ui = ComposeProbe(activity)
        ui.idle()

        // Theme card: PRESET mode, then a preset chip; the protocol colours take it.
        ui.click("Preset")
        ui.click("Violet")
        assertEquals(ThemeAccentMode.PRESET, prefs.themeAccentModeFlow.value)
        assertEquals("violet", prefs.themePresetIdFlow.value)
        ui.waitFor("accent") { accent == ThemePresets.byId("violet").primaryColor }

        // The collapse buttons of the dimension and haptic cards open them.
        ui.nodes().filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty()
        }.forEach { it.config[SemanticsActions.OnClick].action!!.invoke() }
        ui.idle()
        ui.click("Settings customization corner style chisel")
        ui.click("Settings customization haptic subbass")
        assertEquals(CardCornerStyle.CYBER_CHISEL, prefs.cardCornerStyleFlow.value)
        assertEquals(HapticProfile.SUBBASS_PULSE, prefs.hapticProfile)
        ui.waitFor("shape") { shape is CutCornerShape }
        prefs.setUiScale(1.2f)
        ui.waitFor("ui scale") { kotlin.math.abs(density - base * 1.2f) < 0.01f }

        // Everything survives a restart (a fresh PreferencesManager reads the store).
        val again = PreferencesManager(activity)
        assertEquals("violet", again.themePresetIdFlow.value)
        assertEquals(CardCornerStyle.CYBER_CHISEL, again.cardCornerStyleFlow.value)
        assertEquals(HapticProfile.SUBBASS_PULSE, again.hapticProfile)
        assertEquals(1.2f, again.uiScaleFlow.value)

        // Reset restores the dimension defaults.
        ui.click("Settings customization reset dimensions")
        assertEquals(CardCornerStyle.ROUNDED, prefs.cardCornerStyleFlow.value)
        assertEquals(1f, prefs.uiScaleFlow.value)
        assertEquals(16f, PreferencesManager(activity).cardCornerRadiusDpFlow.value)
    }
}
