/*
 * Changes appearance settings from the seventh toolbar button and checks each effect where it is
 * used: the home button's drawing and scale, the stored custom icon path, the enabled launcher
 * alias and the language. Calling Screen.home again plays the part of a restart, and building
 * PreferencesManager anew reads back what was stored.
 */
package com.dornelio.tgproxy.ui

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.AppIconPreset
import com.dornelio.tgproxy.service.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Appearance settings from the home toolbar reach what consumes them and survive a restart. */
@RunWith(RobolectricTestRunner::class)
class SettingsAppearanceTest {
    private val app get() = DornelioApplication.instance

    @Test
    fun centralButtonPresetReachesHomeAndScalePersists() {
        Screen.home()
        // The home button of the MTProto page: the logo preset is a Box over a canvas, the glider draws on the node itself.
        fun button() = Screen.nodes().first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.startsWith("mtproto:") } == true }
        // The glider preset adds a DrawBehindElement modifier to the button node itself and the
        // default logo does not, so this check tells the two presets apart.
        fun drawsItself() = button().layoutInfo.getModifierInfo().any { it.modifier.javaClass.simpleName == "DrawBehindElement" }
        // The scale is read from the graphics layers under the button, and 0.8 is the value the
        // slider sets below.
        fun scales() = Screen.layers(button().layoutInfo).map { it.scaleX }
        assertFalse(drawsItself())
        Screen.clickToolbar(6)
        Screen.click("Central button")
        Screen.click("WARP glider")
        Screen.slide(0.7f..1.3f, 0.8f)
        Screen.back()
        assertTrue(drawsItself())
        // After a restart home still draws the chosen preset, at the stored scale.
        Screen.home()
        assertTrue(drawsItself() && 0.8f in scales())
        assertEquals(0.8f, PreferencesManager(app).centralButtonScaleFlow.value, 0.001f)
    }

    @Test
    fun customButtonCodeIsAppliedAndCleared() {
        Screen.home()
        Screen.clickToolbar(6)
        Screen.click("Central button")
        // last = true takes the last node labelled Custom.
        Screen.click("Custom", last = true)
        Screen.typeAt("M2 2 L22 22")
        Screen.click("Apply")
        assertEquals("M2 2 L22 22", PreferencesManager(app).customIconCodeMtprotoFlow.value)
        Screen.click("Clear")
        // Clear stores an empty string, and the typed path leaves the screen.
        assertEquals("", PreferencesManager(app).customIconCodeMtprotoFlow.value)
        assertFalse(Screen.has("M2 2 L22 22"))
    }

    @Test
    fun chosenAppIconEnablesItsLauncherAlias() {
        Screen.home()
        Screen.clickToolbar(6)
        Screen.click("Violet")
        Screen.click("Apply")
        // The second Apply confirms a dialog that the first Apply opens.
        Screen.click("Apply", last = true)
        val pm = app.packageManager
        fun state(p: AppIconPreset) = pm.getComponentEnabledSetting(ComponentName(app, p.aliasClassName))
        // Choosing an icon enables its alias and disables the default alias; the stored id matches
        // the chosen preset.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AppIconPreset.VIOLET_SURGE))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AppIconPreset.DEFAULT))
        assertEquals("violet_surge", PreferencesManager(app).appIconId)
    }

    @Test
    fun languageSwitchShowsStringsInTheChosenLanguageAfterARestart() {
        Screen.home()
        Screen.clickToolbar(6)
        Screen.click("Russian")
        // The strings change at once and still read Russian after home is reopened; switching to
        // English brings the English strings back.
        assertTrue(Screen.has("Настройки"))
        Screen.home()
        Screen.clickToolbar(6)
        assertTrue(Screen.has("Настройки"))
        Screen.click("English")
        assertTrue(Screen.has("Settings"))
    }
}
