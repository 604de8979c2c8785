/*
 * Starts the proxy from the main screen and records every text shown while it waits. This catches
 * the brief stage labels of the preflight even if they are gone by the time the proxy runs and
 * PreflightDiagnosticsEngine reports COMPLETED.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreflightTest {
    @Test
    fun proxyStartRunsThePreflightAndShowsItsStages() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()
        // Clicks the mtproto button whatever its current state label is.
        Screen.click(Screen.texts().first { it.startsWith("mtproto: ") })
        val seen = mutableSetOf<String>()
        assertTrue(Screen.until {
            seen += Screen.texts()
            app.proxyServer.isRunning && PreflightDiagnosticsEngine.preflightStage.value == PreflightStage.COMPLETED
        })
        app.proxyServer.stop()
        // The recorded texts go into the failure message.
        assertTrue(seen.toString(), "Прогрев туннеля завершен" in seen && "Прокси активен и готов к работе" in seen)
    }
}
