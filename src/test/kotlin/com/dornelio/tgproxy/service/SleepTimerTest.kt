package com.dornelio.tgproxy.service

import android.app.AlarmManager
import android.os.Looper
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    private val app = RuntimeEnvironment.getApplication() as DornelioApplication

    @Test
    fun oneMinuteTimerStopsTheProxyWhenItRunsOut() {
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()
        Screen.click(Screen.texts().first { it.startsWith("mtproto: ") })
        assertTrue(Screen.until { app.proxyServer.isRunning })
        Screen.clickToolbar(2)
        Screen.slide(1f)
        Screen.click("Sleep timer btn start")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val timer = alarms.scheduledAlarms.first { it.triggerAtMs == SleepTimerManager.timerState.value.targetTimeMs }
        // The screen is closed so that the clock runs without frames; the service goes on.
        Screen.closeLast()
        assertFalse(timer.triggerAtMs <= ShadowSystem.currentTimeMillis())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(timer.triggerAtMs <= ShadowSystem.currentTimeMillis())
        alarms.fireAlarm(timer)
        shadowOf(Looper.getMainLooper()).idle()
        Screen.runServices()
        assertFalse(app.proxyServer.isRunning || app.prefsManager.isProxyActive)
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
