package com.dornelio.tgproxy.ui

import android.content.Intent
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.core.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class LogsScreenTest {
    @Test
    fun appLogsShowFilterByLevelAndExportToASharedFile() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        app.prefsManager.isOnboardingCompleted = true
        val activity = Screen.launch().get()
        AppLogger.i("LogsTest", "info line")
        AppLogger.e("LogsTest", "error line")
        Screen.clickToolbar(0)
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("LogsTest: info line", "LogsTest: error line")))

        Screen.click("ERROR")
        assertFalse("LogsTest: info line" in Screen.texts())
        assertTrue("LogsTest: error line" in Screen.texts())

        Screen.click("Logs export sheet title")
        Screen.click("Logs export filtered title")
        val file = File(app.cacheDir, "logs").listFiles()!!.single { it.name.startsWith("dornelio_logs_filtered") }
        assertTrue(file.readText().contains("LogsTest: error line") && !file.readText().contains("info line"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.action)
    }

    @Test
    fun logSettingsTurnOffALevelAndATag() {
        val app = RuntimeEnvironment.getApplication() as DornelioApplication
        app.prefsManager.isOnboardingCompleted = true
        Screen.launch()
        AppLogger.e("TagOff", "tagged line")
        Screen.clickToolbar(0)
        Screen.click("Logs settings sheet title")
        Screen.toggleAfter("Logs settings level info")
        Screen.click("Logs settings tags title")
        Screen.click("TagOff")
        Screen.closeLast()
        AppLogger.i("LogsTest", "info after")
        AppLogger.e("TagOff", "error after")
        AppLogger.e("LogsTest", "error kept")
        val lines = AppLogger.logsFlow.value.map { it.rawMessage }
        assertTrue(lines.toString(), "error kept" in lines && "info after" !in lines && "error after" !in lines)
    }
}
