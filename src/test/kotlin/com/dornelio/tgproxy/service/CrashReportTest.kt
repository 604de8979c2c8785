/*
 * Simulates a crash in one process and its report on the next launch. An uncaught exception on a
 * background thread is recorded by CrashReportManager. After a fresh onCreate, the launched screen
 * shows the report, copies it to the clipboard and shares it as a file. The finally block restores
 * the saved default handler and clears the pending crash, so this test's state does not reach
 * later tests.
 */
package com.dornelio.tgproxy.service

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.Screen
import com.dornelio.tgproxy.service.crash.CrashReportManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val app = RuntimeEnvironment.getApplication() as DornelioApplication

    /** A new process: the application starts again (the crash manager is per process). */
    private fun startProcess() {
        // Sets the private isInitialized flag back to false by reflection on the
        // CrashReportManager object, so the next onCreate sets the manager up again.
        CrashReportManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(CrashReportManager, false)
        app.onCreate()
    }

    @Test
    fun crashIsShownOnNextLaunchAndCanBeCopiedAndShared() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        try {
            startProcess()
            app.prefsManager.isOnboardingCompleted = true
            Screen.launch()
            // join waits until the thread has died, so the uncaught exception has been handled
            // before the screen closes.
            Thread { throw IllegalStateException("boom in the app") }.apply { start(); join() }
            Screen.closeLast()
            startProcess()
            val activity = Screen.launch().get()
            assertTrue("Crash report" in Screen.texts())
            Screen.click("Copy", last = true)
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertTrue(clip, "boom in the app" in clip)
            Screen.click("Share file")
            // The share goes through a chooser whose EXTRA_INTENT holds the send intent; it may be
            // started from the activity or from the application, so both shadows are checked.
            val send = (shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            val shared = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
            // The file must be served under the app's FileProvider authority and contain the crash
            // message.
            assertTrue(uri.authority == "com.dornelio.tgproxy.fileprovider" && "boom in the app" in shared)
        } finally {
            CrashReportManager.clearPendingCrash(app)
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
