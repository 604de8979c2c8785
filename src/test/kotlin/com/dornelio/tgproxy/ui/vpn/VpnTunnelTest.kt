/*
 * Runs the VPN service end to end in Robolectric, with TunBuilderShadow in place of
 * VpnService.Builder. Each test selects a profile whose endpoint is either a local UDP echo or a
 * built-in server's port. It then starts the tunnel from the VPN button or the quick settings
 * tile, in one case after making DNS and app choices. Outcomes are read from
 * DornelioVpnService.vpnState, the native engine's status JSON and the shadow's last DNS and app
 * lists. The @After step stops the service and waits for DISCONNECTED, so every test begins with a
 * stopped tunnel.
 */
package com.dornelio.tgproxy.ui.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.BuiltinVpnServers
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.WarpImportResult
import com.dornelio.tgproxy.core.WarpProfileParser
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.service.VpnTileService
import com.dornelio.tgproxy.ui.theme.VpnUiState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunBuilderShadow::class])
class VpnTunnelTest {
    private val app get() = RuntimeEnvironment.getApplication() as DornelioApplication
    /**
     * Echoes opened by a test; end() closes them all.
     */
    private val echoes = mutableListOf<UdpEcho>()

    @After
    fun end() {
        DornelioVpnService.stop(app)
        Screen.until { DornelioVpnService.vpnState.value == VpnUiState.DISCONNECTED }
        // Clears any prepare result a test set, so one test's permission answer does not carry
        // into the next.
        ShadowVpnService.reset()
        echoes.forEach { it.close() }
    }

    /**
     * Polls through Screen.until and returns its boolean, which the tests assert.
     */
    private fun state(s: VpnUiState) = Screen.until { DornelioVpnService.vpnState.value == s }

    /** Selects an imported WireGuard profile whose endpoint is a UDP echo on this machine; returns its port. */
    private fun selectLabProfile(): Int {
        // Port 0 lets the system pick a free port, which becomes the profile's endpoint.
        val echo = UdpEcho().also { echoes += it }
        val conf = "[Interface]\nPrivateKey = ${VpnProfilesTest.KEY}\nAddress = 172.16.0.2/32\n" +
            "[Peer]\nPublicKey = ${VpnProfilesTest.KEY}\nEndpoint = 127.0.0.1:${echo.port}\n"
        // The cast fails the test at once if the parser refuses the file.
        val parsed = WarpProfileParser.parse(conf) as WarpImportResult.Success
        app.warpProfileManager.selectCustomProfile(app.warpProfileManager.saveImportedProfile("Lab", conf, parsed.profile, parsed.type))
        return echo.port
    }

    @Test
    fun vpnButtonStartsTheSelectedProfileShowsUptimeAndStops() {
        val port = selectLabProfile()
        val activity = Screen.home().get()
        Screen.click("VPN")
        Screen.click("vpn: Disconnected")
        // Robolectric answers VpnService.prepare with a consent intent: the user grants it.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(state(VpnUiState.CONNECTED))
        val engine = JSONObject(NativeProxy.getVpnStatusJson()!!)
        assertEquals("127.0.0.1:$port", engine.getString("awg_endpoint"))
        // TunBuilderShadow's descriptor holds one IPv4 packet, so at least one packet must have
        // gone up the tunnel to the echo.
        assertTrue(engine.toString(), engine.getLong("packets_up") >= 1 && engine.getBoolean("is_established"))
        // The texts are joined so the match does not depend on how the uptime is split into nodes;
        // 0:02 means the timer ran for two seconds.
        assertTrue(Screen.until { "0:02" in Screen.texts().joinToString("") })
        Screen.click("vpn: Connected")
        assertTrue(Screen.until { DornelioVpnService.vpnState.value == VpnUiState.DISCONNECTED && Screen.has("vpn: Disconnected") })
    }

    @Test
    fun dnsAndSplitTunnelChoicesReachTheNextStart() {
        // An echo on the default built-in server's port answers the handshake locally.
        echoes += UdpEcho(BuiltinVpnServers.SERVER_BUILTIN_DEFAULT.endpoint.substringAfter(':').toInt())
        app.prefsManager.selectedBuiltinServerId = BuiltinVpnServers.SERVER_BUILTIN_DEFAULT.id
        val pkg = "org.example.reader"
        val pm = shadowOf(app.packageManager)
        // An installed launcher app, Reader, gives the split-tunnel list one entry to toggle.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Reader" }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // A null prepare result means VPN permission is already granted, so the start needs no
        // consent activity.
        ShadowVpnService.setPrepareResult(null)
        Screen.home()
        Screen.click("VPN")
        Screen.click("Apps through the VPN")
        assertTrue(Screen.until { Screen.has("Reader") })
        // Toggles the last toggleable node, taken here to be Reader's row; the check at the end
        // expects Reader to reach the builder as disallowed (-pkg).
        Screen.nodes().last { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
        Screen.click("OK")
        Screen.click("DNS")
        Screen.click("Google DNS")
        Screen.click("OK", last = true)
        Screen.click("vpn: Disconnected")
        assertTrue(state(VpnUiState.CONNECTED))
        // The Google DNS choice must reach the builder on the next start, in this order.
        assertEquals(listOf("8.8.8.8", "8.8.4.4"), TunBuilderShadow.lastDns)
        assertTrue(TunBuilderShadow.lastApps.toString(), "-$pkg" in TunBuilderShadow.lastApps)
    }

    @Test
    fun quickSettingsTileTogglesTheVpn() {
        selectLabProfile()
        ShadowVpnService.setPrepareResult(null)
        Screen.home()
        Screen.click("VPN")
        // The tile service is built directly rather than bound by the system; each onClick flips
        // the tunnel.
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onClick()
        assertTrue(Screen.until { DornelioVpnService.vpnState.value == VpnUiState.CONNECTED && Screen.has("vpn: Connected") })
        tile.onClick()
        assertTrue(Screen.until { DornelioVpnService.vpnState.value == VpnUiState.DISCONNECTED && Screen.has("vpn: Disconnected") })
    }
}
