/*
 * Follows the app's about flow on a single launched screen. The unofficial-build dialog shows at
 * start and is gone once its download button has opened Updates. About, the hall of fame and the
 * channel row each open and close with Back. Sharing starts a chooser around a send intent. The
 * last check shows that the dialog does not come back.
 */
package com.dornelio.tgproxy.ui

import android.content.Intent
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The unofficial-build dialog on start; about and hall of fame open and go back; share. */
@RunWith(RobolectricTestRunner::class)
class AboutScreensTest {
    @Test
    fun unofficialDialogAboutScreensAndShare() {
        val app = DornelioApplication.instance
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()
        assertTrue(Screen.has("This is not the official build"))
        Screen.click("Download official build")
        assertTrue(Screen.has("Updates") && !Screen.has("This is not the official build"))
        Screen.click("Back")

        Screen.clickToolbar(6)
        Screen.click("Other")
        Screen.click("About")
        assertTrue(Screen.has("Share the app") && !Screen.has("Official build"))
        // For each row, the opened screen is the set of texts that were not present before the
        // click; Back must remove all of them and leave About showing.
        for (row in listOf("Hall of fame", "Telegram channel")) {
            val before = Screen.texts().toSet()
            Screen.click(row)
            val opened = Screen.texts() - before
            assertTrue("$row: $before", opened.isNotEmpty())
            Screen.click("Back", last = true)
            Screen.waitFor("$row to close") { Screen.texts().none { it in opened } }
            assertTrue(row, Screen.has("Share the app"))
        }
        Screen.click("Share the app")
        // The started activity is the chooser, and its EXTRA_INTENT carries the ACTION_SEND
        // intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        assertFalse(Screen.has("This is not the official build"))
    }
}
