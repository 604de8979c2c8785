package com.dornelio.tgproxy.ui

import android.content.Intent
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.DonationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * After enough connections home shows the donation banner; "Later" puts it off (not on the next start). From the
 * fourth start the value banner shows; its dialog opens a method's link, and the banner then goes for good.
 */
@RunWith(RobolectricTestRunner::class)
class DonationTest {
    @Test
    fun bannersFollowTheirRulesAndTheDialogOpensAMethodsLink() {
        val app = RuntimeEnvironment.getApplication()
        repeat(5) { DonationManager.recordSuccessfulConnection(app) }
        Screen.home()
        assertTrue(Screen.has("Support the project") && !Screen.has("Is the app useful to you?"))
        Screen.click("Later")
        assertFalse(Screen.has("Support the project"))
        Screen.home()
        Screen.home()
        assertFalse(Screen.has("Support the project") || Screen.has("Is the app useful to you?"))
        Screen.home()
        assertTrue(Screen.has("Is the app useful to you?"))
        Screen.click("Support")
        assertTrue(Screen.has("Donate dialog title"))
        Screen.click("Donate method cloudtips title")
        Screen.click("Action open link")
        if (Screen.has("You are leaving the app")) Screen.click("Action open link", last = true)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity?.action)
        assertFalse(Screen.has("Is the app useful to you?"))
        Screen.home()
        assertFalse(Screen.has("Is the app useful to you?"))
    }
}
