package com.dornelio.tgproxy.ui.vpn

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.BuiltinVpnServerItem
import com.dornelio.tgproxy.core.BuiltinVpnServers
import com.dornelio.tgproxy.service.VpnAutoSelectStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpnServerSelectorTest {
    @Test
    fun selectorPingsBuiltinServersAndAutoFollowsItsStrategy() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        fun echo(s: BuiltinVpnServerItem, delayMs: Long) = UdpEcho(s.endpoint.substringAfter(':').toInt(), delayMs)
        // The Netherlands answers first, the Anycast default later; the others stay silent. AUTO starts on TEL first.
        val echoes = listOf(echo(BuiltinVpnServers.SERVER_BUILTIN_NL, 30), echo(BuiltinVpnServers.SERVER_BUILTIN_DEFAULT, 150))
        try {
            Screen.home()
            Screen.click("VPN")
            Screen.click("Vpn server selector title")
            val route = "Vpn auto route format: ${BuiltinVpnServers.SERVER_BUILTIN_NL.name}"
            assertTrue(Screen.until { Screen.texts().count { it.startsWith("Unit ms format: ") } >= 2 && Screen.has(route) })
            val pings = app.warpProfileManager.getAllServerPings()
            assertEquals(setOf(BuiltinVpnServers.SERVER_BUILTIN_NL.id, BuiltinVpnServers.SERVER_BUILTIN_DEFAULT.id), pings.keys)
            assertTrue(pings.toString(), pings.getValue(BuiltinVpnServers.SERVER_BUILTIN_NL.id) in 30..149)
            Screen.click(route)
            assertEquals(BuiltinVpnServers.AUTO_SERVER_ID, app.prefsManager.selectedBuiltinServerId)
            assertEquals(BuiltinVpnServers.SERVER_BUILTIN_NL, app.warpProfileManager.resolveBestBuiltinServer())
            Screen.click("Vpn server selector title")
            Screen.click("Vpn auto select configure")
            Screen.click("Vpn auto strat anycast title")
            assertEquals(VpnAutoSelectStrategy.ANYCAST_FIRST, app.prefsManager.vpnAutoSelectStrategy)
            Screen.click("Close sheet")
            Screen.click("Vpn server selector title")
            assertTrue(Screen.until { Screen.has("Vpn auto route format: ${BuiltinVpnServers.SERVER_BUILTIN_DEFAULT.name}") })
        } finally {
            echoes.forEach { it.close() }
        }
    }
}
