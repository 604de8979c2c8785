package com.dornelio.tgproxy.service

import android.content.Intent
import android.os.Looper
import com.dornelio.tgproxy.DornelioApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    @Test
    fun oneMinuteSleepTimerStopsTheProxy() {
        val app = DornelioApplication.instance
        val port = ServerSocket(0).use { it.localPort }
        app.config.bindPort = port
        app.saveConfig()
        val driver = ProxyDriver()
        app.startForegroundService(Intent(app, ProxyForegroundService::class.java).setAction(ProxyForegroundService.ACTION_START))
        assertTrue(driver.until { app.proxyServer.isRunning && ProxyDriver.accepts(port) })

        ShadowAlarmManager.setAutoSchedule(true)
        SleepTimerManager.startTimer(app, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(SleepTimerManager.timerState.value.isActive && app.proxyServer.isRunning)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(SleepTimerManager.timerState.value.isActive)
        assertTrue(driver.until { !app.proxyServer.isRunning && !ProxyDriver.accepts(port) })
        assertFalse(app.prefsManager.isProxyActive)
    }
}
