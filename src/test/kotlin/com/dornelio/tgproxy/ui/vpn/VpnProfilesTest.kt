/*
 * Drives the VPN screen through Screen in Robolectric to import, list, rename and delete WireGuard
 * and AmneziaWG .conf profiles. Each step is checked both against the UI texts and against
 * warpProfileManager's stored list. A second test checks that the batch zip export gives every
 * profile its own entry name. The conf helper builds a minimal file into which each test inserts
 * extra Interface lines.
 */
package com.dornelio.tgproxy.ui.vpn

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.ImportedProfileType
import com.dornelio.tgproxy.service.WarpProfileOrigin
import com.dornelio.tgproxy.service.WarpSavedProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class VpnProfilesTest {
    @Test
    fun confProfilesImportListRenameDeleteAndMalformedIsRefused() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        // Set before launch so the app starts as though onboarding was completed.
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()
        Screen.click("VPN")
        // The first visit of the VPN page introduces the mode, once.
        Screen.click("Use the built-in servers")
        assertTrue(app.prefsManager.hasSeenVpnOnboarding() && !Screen.has("VPN mode"))
        Screen.click("WARP profiles")
        Screen.click("New profile")
        // Jmin 90 above Jmax 70 makes the file malformed. The check below expects an error text
        // naming Jmin and the Import button still on screen, meaning nothing was saved.
        Screen.typeAt(conf("Jmin = 90\nJmax = 70"))
        Screen.click("Import")
        assertTrue(Screen.texts().toString(), Screen.texts().any { "Jmin" in it } && "Import" in Screen.texts())
        // Replacing the text with a plain file that has no AmneziaWG keys is what makes this
        // profile WIREGUARD_CONF, while the Jc/Jmin/Jmax one below becomes AMNEZIA_WG_CONF.
        Screen.typeAt(conf(""))
        Screen.typeAt("Home WG", -2)
        Screen.click("Import")
        Screen.click("New profile")
        Screen.typeAt(conf("Jc = 4\nJmin = 40\nJmax = 70"))
        Screen.typeAt("Office AWG", -2)
        Screen.click("Import")
        // Built-in profiles are filtered out, so the checks see only the imported ones.
        fun customs() = app.warpProfileManager.profilesFlow.value.filter { it.origin != WarpProfileOrigin.BUILTIN }
        assertEquals(setOf(ImportedProfileType.WIREGUARD_CONF, ImportedProfileType.AMNEZIA_WG_CONF), customs().map { it.format }.toSet())
        assertTrue(Screen.texts().containsAll(listOf("Home WG", "Office AWG")))
        Screen.click("Rename")
        Screen.typeAt("Renamed")
        Screen.click("OK")
        assertTrue("Renamed" in customs().map { it.name } && "Renamed" in Screen.texts())
        // After the delete, exactly one of the imported names may remain, both in the stored list
        // and on screen.
        Screen.click("Delete")
        val left = customs().map { it.name }.filter { it in listOf("Renamed", "Home WG", "Office AWG") }
        assertEquals(1, left.size)
        assertTrue(left.single() in Screen.texts() && Screen.texts().count { it in listOf("Renamed", "Home WG", "Office AWG") } == 1)
    }

    @Test
    fun zipExportKeepsEveryProfileWhenSanitizedNamesCollide() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        fun profile(name: String) = WarpSavedProfile(name = name, format = ImportedProfileType.WIREGUARD_CONF,
            endpoint = "", dnsLine = "", content = conf(name))
        val out = ByteArrayOutputStream()
        // Both "My WARP" entries sanitise to My_WARP. The first keeps that name and the second
        // becomes My_WARP_1. The third, already My_WARP_1, is therefore pushed to My_WARP_1_1, and
        // entries keep the input order.
        app.warpProfileManager.exportBatchToZip(listOf(profile("My WARP"), profile("My WARP"), profile("My_WARP_1")), out)
        val names = ZipInputStream(out.toByteArray().inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertEquals(listOf("My_WARP.conf", "My_WARP_1.conf", "My_WARP_1_1.conf"), names)
    }

    /**
     * Extra lines land in the Interface section before Peer; an empty extra only leaves a blank
     * line. The same KEY serves as both private and public key.
     */
    private fun conf(extra: String) = "[Interface]\nPrivateKey = $KEY\nAddress = 172.16.0.2/32\n$extra\n" +
        "[Peer]\nPublicKey = $KEY\nEndpoint = 127.0.0.1:2408\n"

    companion object {
        const val KEY = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="
    }
}
