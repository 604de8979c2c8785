/*
 * Feeds two sessions straight into SessionHistoryManager and opens the history screen from the
 * second toolbar button. It checks the session count and each session's mode and name, then checks
 * that clearing empties both the screen and the stored list.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.SessionHistoryManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class HistoryScreenTest {
    @Test
    fun twoProxySessionsShowWithSummaryAndClearEmptiesThem() {
        (RuntimeEnvironment.getApplication() as DornelioApplication).prefsManager.isOnboardingCompleted = true
        SessionHistoryManager.clearHistory() // sessions of earlier tests' proxy runs
        // What the proxy service records as a session starts (preflight) and stops.
        SessionHistoryManager.onSessionStarted("Fast", "MTPROTO")
        // Each start is paired with an end before the next start. The screen shows each session in
        // a row ending in mode · name, for example MTPROTO · Fast.
        SessionHistoryManager.onSessionEnded(2048)
        SessionHistoryManager.onSessionStarted("Eco", "SOCKS5")
        SessionHistoryManager.onSessionEnded(1024)
        Screen.launch()
        Screen.clickToolbar(1)
        val texts = Screen.texts()
        assertTrue(texts.toString(), "Sessions: 2" in texts)
        assertTrue(texts.toString(), texts.any { it.endsWith("MTPROTO · Fast") } && texts.any { it.endsWith("SOCKS5 · Eco") })

        Screen.click("Clear history")
        // The first click opens a confirmation, and Clear confirms it.
        Screen.click("Clear")
        assertTrue("Sessions: 0" in Screen.texts())
        assertTrue(SessionHistoryManager.sessions.value.isEmpty())
    }
}
