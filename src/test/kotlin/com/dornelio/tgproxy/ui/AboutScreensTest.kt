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
        assertTrue(Screen.has("Unofficial dialog title"))
        Screen.click("Unofficial dialog btn download")
        assertTrue(Screen.has("Update screen title") && !Screen.has("Unofficial dialog title"))
        Screen.click("Action back")

        Screen.clickToolbar(6)
        Screen.click("Settings category other")
        Screen.click("About")
        assertTrue(Screen.has("Share the app") && !Screen.has("Official build"))
        for (row in listOf("Hall of fame", "Tg channel topbar title")) {
            val before = Screen.texts().toSet()
            Screen.click(row)
            val opened = Screen.texts() - before
            assertTrue("$row: $before", opened.isNotEmpty())
            Screen.click("Action back", last = true)
            Screen.waitFor("$row to close") { Screen.texts().none { it in opened } }
            assertTrue(row, Screen.has("Share the app"))
        }
        Screen.click("Share the app")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        assertFalse(Screen.has("Unofficial dialog title"))
    }
}
