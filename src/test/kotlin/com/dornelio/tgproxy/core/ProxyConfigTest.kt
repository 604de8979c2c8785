/*
 * Plain unit tests, with no Android runtime, of ProxyConfig's parsing helpers and of how a
 * WarpProfile is rendered into an AmneziaWG INI.
 */
package com.dornelio.tgproxy.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProxyConfigTest {
    @Test
    fun endpointsAndDnsListsAreParsed() {
        // Brackets around an IPv6 host are stripped, and a host with no port yields port 0.
        assertEquals("2606:4700:d0::a29f:c001" to 2408, ProxyConfig.parseEndpoint("[2606:4700:d0::a29f:c001]:2408"))
        assertEquals("engage.example" to 0, ProxyConfig.parseEndpoint("engage.example"))
        assertEquals(listOf("9.9.9.9", "1.2.3.4"), ProxyConfig.parseCustomDnsIps("9.9.9.9, 300.1.1.1; 1.2.3.4 9.9.9.9 abc"))

        val config = ProxyConfig(vpnDnsModeName = "CUSTOM", vpnCustomDnsIps = "not-an-ip")
        assertEquals(listOf("1.1.1.1", "1.0.0.1"), config.effectiveVpnDnsIpv4)
    }

    @Test
    fun cloudflarePeerKeepsPlainHeadersInTheBuiltConfig() {
        val profile = WarpProfile(
            privateKeyBase64 = "k", clientIpv4 = "172.16.0.2", peerPublicKey = "p",
            peerEndpoint = "162.159.192.5:2408", awgS1 = 15, awgH1 = 99
        )
        val config = ProxyConfig().apply { applyWarpProfile(profile) }
        val ini = config.getAmneziaWgConfig(config.effectivePeerEndpoint)
        // A profile applied without isCustom is treated as a Cloudflare peer, so its S1 15 and H1
        // 99 come out as 0 and 1 in the INI.
        assertTrue(ini, "S1 = 0" in ini && "H1 = 1" in ini && "Endpoint = 162.159.192.5:2408" in ini)

        val custom = ProxyConfig().apply { applyWarpProfile(profile, isCustom = true) }
        assertTrue("S1 = 15" in custom.getAmneziaWgConfig("x:1"))
        // The sanitizer zeroes the interface jc and writes it back as Jc, drops the I1 line, keeps
        // the peer's Jc of 3 and zeroes the peer's S1.
        assertEquals("[Interface]\nJc = 0\n[Peer]\nJc = 3\nS1 = 0",
            sanitizeAwgConfigForCloudflare("[Interface]\njc = 5\nI1 = <b 0x01>\n[Peer]\nJc = 3\nS1 = 7"))
    }
}
