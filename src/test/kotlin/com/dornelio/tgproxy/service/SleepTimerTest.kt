package com.dornelio.tgproxy.service

import android.app.AlarmManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
// The timer reads System.currentTimeMillis: instrumented, it reads Robolectric's clock, which the alarms follow.
@Config(instrumentedPackages = ["com.dornelio.tgproxy.service.SleepTimerManager"])
class SleepTimerTest {
    private val app = RuntimeEnvironment.getApplication() as DornelioApplication

    @Test
    fun oneMinuteTimerStopsTheProxyWhenItRunsOut() {
        ShadowAlarmManager.setAutoSchedule(true)
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()
        Screen.click(Screen.texts().first { it.startsWith("mtproto: ") })
        assertTrue(Screen.until { app.proxyServer.isRunning })
        Screen.clickToolbar(2)
        Screen.slide(1f)
        Screen.click("Sleep timer btn start")
        assertTrue(SleepTimerManager.timerState.value.isActive)
        // The screen is closed so that the clock runs without frames; the service goes on.
        Screen.closeLast()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        looper.idleFor(java.time.Duration.ofSeconds(59))
        assertTrue(app.proxyServer.isRunning)
        looper.idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(Screen.until { !app.proxyServer.isRunning })
        assertFalse(app.prefsManager.isProxyActive)
    }

    @Test
    fun scheduleSetsItsAlarms() {
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()
        Screen.clickToolbar(2)
        Screen.click("Schedule")
        Screen.toggleAfter("Sleep timer enable schedule")
        val actions = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .mapNotNull { alarm -> alarm.operation?.let { shadowOf(it).savedIntent.action } }
        assertTrue(actions.toString(), actions.containsAll(listOf(ScheduleManager.ACTION_SCHEDULE_START, ScheduleManager.ACTION_SCHEDULE_STOP)))
    }
}
