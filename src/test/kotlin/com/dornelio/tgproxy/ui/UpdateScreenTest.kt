package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.stubs.WebStandIn
import org.junit.After
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A newer release in the feed: banner on home, listed on the update screen, hash-checked download, install hand-off, skip. */
@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    private val web = WebStandIn()

    @After fun tearDown() = web.close()

    @Test
    fun newerReleaseShowsDownloadsWithHashCheckAndCanBeSkipped() {
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        val rel = web.publishRelease("v2.2.0", "Faster start", mapOf("app-universal-release.apk" to apk))
        // The file changes on the server after publishing: its hash no longer matches.
        rel.apks["app-universal-release.apk"] = apk.copyOf().also { it[7] = 1 }
        Screen.home("${web.baseUrl}/repos/example-owner/example-app/releases")
        Screen.waitFor("the banner") { Screen.has("Update banner available desc") }

        Screen.clickToolbar(5)
        assertTrue(Screen.has("Update version title v2.2.0") && Screen.has("Faster start"))
        Screen.click("Update btn download install")
        Screen.click("Universal")
        Screen.click(Screen.texts().first { it.startsWith("Update btn select choice · ") })
        Screen.waitFor("the refusal") { Screen.has("Update err sha mismatch") }
        rel.apks["app-universal-release.apk"] = apk
        Screen.click("Update btn retry download")
        Screen.waitFor("the check") { Screen.has("Update verified success") }
        // The verified file goes to the system installer.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Screen.click("Update btn launch install")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        Screen.click("Update btn skip version")
        Screen.click("Action back")
        assertFalse(Screen.has("Update banner available desc"))
    }
}
