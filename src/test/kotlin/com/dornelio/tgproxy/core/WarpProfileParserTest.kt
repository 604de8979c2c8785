/*
 * Feeds WarpProfileParser WireGuard .conf text, Cloudflare registration JSON and Clash Meta YAML,
 * and checks the detected ImportedProfileType, the parsed fields, and the error text for malformed
 * input. Results are read by casting the WarpImportResult to Success or Error. An outcome of the
 * other kind therefore fails with a ClassCastException rather than an assertion message.
 */
package com.dornelio.tgproxy.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WarpProfileParserTest {
    /**
     * Used as both the private key and the peer public key.
     */
    private val key = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="

    /**
     * Builds a minimal conf; the extra lines land inside [Interface], so any AWG keys passed there
     * are parsed as interface options.
     */
    private fun conf(extra: String = "", endpoint: String = "127.0.0.1:2408", priv: String = key) =
        "[Interface]\nPrivateKey = $priv\nAddress = 172.16.0.2/32\n$extra\n[Peer]\nPublicKey = $key\nEndpoint = $endpoint\n"

    /**
     * Casts to Error, so input that parses successfully throws here instead of returning a
     * message.
     */
    private fun error(text: String) = (WarpProfileParser.parse(text) as WarpImportResult.Error).message

    @Test
    fun confTypeFollowsAwgKeys() {
        assertEquals(ImportedProfileType.WIREGUARD_CONF, (WarpProfileParser.parse(conf()) as WarpImportResult.Success).type)
        // With Jc, Jmin and Jmax present, the type changes from WIREGUARD_CONF to AMNEZIA_WG_CONF
        // and the values are kept, such as Jmax 70.
        val awg = WarpProfileParser.parse(conf("Jc = 4\nJmin = 40\nJmax = 70")) as WarpImportResult.Success
        assertEquals(ImportedProfileType.AMNEZIA_WG_CONF, awg.type)
        assertEquals(70, awg.profile.awgJmax)
    }

    @Test
    fun malformedProfilesAreRefusedWithTheirReason() {
        // Each message must name the fault: a short private key, an endpoint with no port, Jmin
        // above Jmax, a non-numeric Jc, a missing [Peer] section, and text in no known format.
        assertTrue(error(conf(priv = "abc")).contains("PrivateKey"))
        assertTrue(error(conf(endpoint = "127.0.0.1")).contains("порта"))
        assertTrue(error(conf("Jmin = 90\nJmax = 70")).contains("Jmin"))
        assertTrue(error(conf("Jc = many")).contains("JC"))
        assertTrue(error("[Interface]\nPrivateKey = $key\nAddress = 10.0.0.2/32\n").contains("[Peer]"))
        assertTrue(error("hello").contains("формат"))
    }

    @Test
    fun cloudflareRegistrationWithZeroPortPlaceholderTakesTheHostEndpoint() {
        // The v4 endpoint carries port 0, so the parser must take the host endpoint with its port
        // 2408 instead.
        val peer = """{"public_key":"$key","endpoint":{"v4":"127.0.0.1:0","host":"localhost:2408"}}"""
        val json = """{"private_key":"$key","result":{"id":"d1","config":{"client_id":"AAAA","peers":[$peer],""" +
            """"interface":{"addresses":{"v4":"172.16.0.2"}}}}}"""
        val ok = WarpProfileParser.parse(json) as WarpImportResult.Success
        assertEquals(ImportedProfileType.CLOUDFLARE_JSON, ok.type)
        assertEquals("localhost:2408", ok.profile.peerEndpoint)
    }

    @Test
    fun clashWireguardProxyWithAmneziaOptions() {
        val yaml = """
            proxies:
              - name: warp
                type: wireguard
                server: 127.0.0.1
                port: 2408
                ip: 172.16.0.2/32
                private-key: $key
                public-key: $key
                reserved: [1, 2, 3]
                amnezia-wg-option:
                  jc: 5
                  jmin: 64
                  jmax: 128
            """.trimIndent()
        // server and port are joined into host:port, reserved keeps its list as comma-separated
        // text, and the amnezia-wg-option block fills the AWG fields.
        val ok = WarpProfileParser.parse(yaml) as WarpImportResult.Success
        assertEquals(ImportedProfileType.CLASH_META_YAML, ok.type)
        assertEquals("127.0.0.1:2408", ok.profile.peerEndpoint)
        assertEquals("1, 2, 3", ok.profile.reserved)
        assertEquals(128, ok.profile.awgJmax)
        // Port 0 in the Clash proxy is refused with an error that names port.
        assertTrue(error(yaml.replace("port: 2408", "port: 0")).contains("port"))
    }
}
