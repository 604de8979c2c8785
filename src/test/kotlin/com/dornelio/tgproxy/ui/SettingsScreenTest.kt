/*
 * Checks that the settings cards write values a fresh PreferencesManager reads back, and that
 * Reset sizes restores the dimension defaults. It also checks that an uplink strategy and a custom
 * profile chosen in settings reach the next VPN start. The VPN test swaps in TunBuilderShadow and
 * a local UDP echo, makes Robolectric's VpnService prepare succeed, and reads the engine's status
 * JSON for the endpoint in use.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.WarpImportResult
import com.dornelio.tgproxy.core.WarpProfileParser
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.service.CardCornerStyle
import com.dornelio.tgproxy.service.HapticProfile
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.theme.ThemeAccentMode
import com.dornelio.tgproxy.ui.theme.VpnUiState
import com.dornelio.tgproxy.ui.vpn.TunBuilderShadow
import com.dornelio.tgproxy.ui.vpn.UdpEcho
import com.dornelio.tgproxy.ui.vpn.VpnProfilesTest.Companion.KEY
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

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
        // The parent of the node whose text is Settings serves as the root for the search.
        val settings = Screen.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Settings" } == true }.parent!!
        // Clickable nodes with no text of their own are taken as the collapse buttons, and each is
        // clicked once; idle lets the opened cards compose before the clicks by text.
        all(settings).filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty()
        }.forEach { it.config[SemanticsActions.OnClick].action!!.invoke() }
        Screen.idle()
        Screen.click("Preset")
        Screen.click("Violet")
        Screen.click("Chiselled")
        Screen.click("Sub-bass pulse")
        // The UI scale is set through prefs directly, and Reset sizes must bring it back to 1.
        prefs.setUiScale(1.2f)

        // A fresh reader of the store (as after a restart) finds the values.
        val again = PreferencesManager(DornelioApplication.instance)
        assertEquals(ThemeAccentMode.PRESET, again.themeAccentModeFlow.value)
        assertEquals("violet", again.themePresetIdFlow.value)
        assertEquals(CardCornerStyle.CYBER_CHISEL, again.cardCornerStyleFlow.value)
        assertEquals(HapticProfile.SUBBASS_PULSE, again.hapticProfile)

        // Reset restores the dimension defaults.
        Screen.click("Reset sizes")
        // Reset returns the corner style to ROUNDED as well as the scale to 1.
        assertEquals(CardCornerStyle.ROUNDED, prefs.cardCornerStyleFlow.value)
        assertEquals(1f, PreferencesManager(DornelioApplication.instance).uiScaleFlow.value)
    }

    @Test
    @Config(shadows = [TunBuilderShadow::class])
    fun warpSectionOnADefaultInstallHandsItsStrategyToTheNextVpnStart() {
        val app = DornelioApplication.instance
        val own = UdpEcho()
        Screen.home()
        Screen.clickToolbar(6)
        Screen.click("Uplink")
        Screen.click("Deep stealth")
        // The chosen strategy shows in the stored config: the AmneziaWG text built from it holds
        // Jc = 5 followed by Jmin = 64.
        assertTrue(PreferencesManager(app).loadConfig().getAmneziaWgConfig("h:1").contains("Jc = 5\nJmin = 64"))
        // The Custom strategy hands the VPN the own INI (its endpoint is the echo).
        Screen.click("Custom", last = true)
        // The INI's endpoint is the echo's port, while the JSON profile below uses port 9, so the
        // endpoint the engine reports shows which of the two took effect.
        Screen.typeAt("[Interface]\nPrivateKey = $KEY\nAddress = 172.16.0.2/32\n[Peer]\nPublicKey = $KEY\nEndpoint = 127.0.0.1:${own.port}")
        // A Cloudflare JSON profile, whose INI the VPN builds from these settings (a .conf profile brings its own).
        val json = """{"private_key":"$KEY","config":{"interface":{"addresses":{"v4":"172.16.0.2"}},"peers":[{"public_key":"$KEY","endpoint":{"host":"127.0.0.1:9"}}]}}"""
        val parsed = WarpProfileParser.parse(json) as WarpImportResult.Success
        app.warpProfileManager.selectCustomProfile(app.warpProfileManager.saveImportedProfile("Lab", json, parsed.profile, parsed.type))
        // A null prepare result means no consent dialog is needed, so the VPN can start straight
        // from the button.
        ShadowVpnService.setPrepareResult(null)
        Screen.home()
        Screen.click("VPN")
        Screen.click("vpn: Disconnected")
        assertTrue(Screen.until { DornelioVpnService.vpnState.value == VpnUiState.CONNECTED })
        // The engine reports the echo's port rather than 9, so the custom INI was used.
        assertEquals("127.0.0.1:${own.port}", JSONObject(NativeProxy.getVpnStatusJson()!!).getString("awg_endpoint"))
        // The VPN is stopped and awaited here so that the echo is closed only after the tunnel is
        // down.
        DornelioVpnService.stop(app)
        assertTrue(Screen.until { DornelioVpnService.vpnState.value == VpnUiState.DISCONNECTED })
        own.close()
    }
}
