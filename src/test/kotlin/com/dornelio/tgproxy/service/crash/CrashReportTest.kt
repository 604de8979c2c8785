package com.dornelio.tgproxy.service.crash

import android.content.ClipboardManager
import android.content.Context
import com.dornelio.tgproxy.DornelioApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @Test
    fun crashIsSavedAndShownOnTheNextLaunch() {
        val app = DornelioApplication.instance
        val crashing = Thread({}, "worker-7")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(crashing, IllegalStateException("boom"))

        // The next launch: the application's start runs init again in a fresh process.
        CrashReportManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(CrashReportManager, false)
        app.onCreate()
        val report = CrashReportManager.pendingCrashFlow.value!!
        assertEquals(IllegalStateException::class.java.name, report.exceptionClass)
        assertEquals("worker-7", report.threadName)

        CrashReportManager.copyCrashReport(app, report)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("boom"))
    }
}
