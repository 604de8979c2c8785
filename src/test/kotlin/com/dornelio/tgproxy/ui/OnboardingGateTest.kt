package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Without the battery exemption the guide stops at the background gate (step 5). */
@RunWith(RobolectricTestRunner::class)
class OnboardingGateTest {
    @Test
    fun gateHoldsWithoutBatteryExemption() {
        Screen.launch()
        repeat(6) { Screen.click("Next") }
        val texts = Screen.texts()
        assertTrue(texts.toString(), "Battery and autostart" in texts && "Start" !in texts)
    }
}
