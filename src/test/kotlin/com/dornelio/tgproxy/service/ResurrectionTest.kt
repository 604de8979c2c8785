/*
 * Turns on the alarm-clock watchdog and simulates the app being swiped from recents and killed. It
 * then finds the resurrection alarm in Robolectric's AlarmManager and fires it to check that the
 * proxy comes back.
 */
package com.dornelio.tgproxy.service

import android.app.AlarmManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResurrectionTest {
    @Test
    fun killWithWatchdogOnArmsTheAlarmThatRestartsTheProxy() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        app.prefsManager.isOnboardingCompleted = true
        app.config.alarmClockWatchdogEnabled = true
        Screen.launch()
        Screen.click(Screen.texts().first { it.startsWith("mtproto: ") })
        assertTrue(Screen.until { app.proxyServer.isRunning })
        // Swiped from recents: onTaskRemoved, then the process dies with the service and its proxy.
        Screen.service!!.get().onTaskRemoved(null)
        Screen.service!!.destroy()
        Screen.service = null
        // The proxy is stopped directly, as the process death would stop it.
        app.proxyServer.stop()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // first throws if no scheduled alarm carries ACTION_RESURRECT_PROXY.
        val alarm = alarms.scheduledAlarms.first {
            it.operation?.let { op -> shadowOf(op).savedIntent.action } == ProxyResurrectionManager.ACTION_RESURRECT_PROXY
        }
        // alarmClockInfo is set only for alarms scheduled as alarm clocks.
        assertNotNull(alarm.alarmClockInfo)
        alarms.fireAlarm(alarm)
        assertTrue(Screen.until { app.proxyServer.isRunning })
        app.proxyServer.stop()
    }
}
