package com.dornelio.tgproxy.service

import android.app.AlarmManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    private val app = RuntimeEnvironment.getApplication() as DornelioApplication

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
