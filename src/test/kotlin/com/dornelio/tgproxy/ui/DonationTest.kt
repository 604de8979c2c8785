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

/** After enough connections home shows the donation banner; its dialog opens a method's link; the banner then goes. */
@RunWith(RobolectricTestRunner::class)
class DonationTest {
    @Test
    fun bannerOpensTheDialogThatOpensAMethodsLink() {
        val app = RuntimeEnvironment.getApplication()
        repeat(5) { DonationManager.recordSuccessfulConnection(app) }
        Screen.home()
        assertTrue(Screen.has("Support the project"))
        Screen.click("Donate")
        assertTrue(Screen.has("Donate dialog title"))
        Screen.click("Donate method cloudtips title")
        Screen.click("Action open link")
        if (Screen.has("You are leaving the app")) Screen.click("Action open link", last = true)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity?.action)
        assertFalse(Screen.has("Support the project"))
    }
}
