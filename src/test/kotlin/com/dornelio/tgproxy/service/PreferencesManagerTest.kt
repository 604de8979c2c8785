/*
 * Checks PreferencesManager against the running app. Settings written through the prefs setter, or
 * through app.config and saveConfig, are read back by a new PreferencesManager. The log category
 * and level switches decide which entries AppLogger keeps.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = DornelioApplication::class)
class PreferencesManagerTest {
    private val app get() = RuntimeEnvironment.getApplication() as DornelioApplication

    @Test
    fun settingWrittenInOneFormIsReadInTheOtherAfterRestart() {
        // One setting is written through prefsManager directly and two through config and
        // saveConfig, so both paths are covered.
        app.prefsManager.setUseWorkerMtproto(true)
        app.config.socks5UplinkMode = 1
        app.config.isTlsEnabled = false
        app.saveConfig()

        // A new instance has only what was persisted to read, not the first instance's in-memory
        // state.
        val restarted = PreferencesManager(app)
        val config = restarted.loadConfig()
        assertTrue(config.useWorkerMtproto)
        assertEquals(1, config.socks5UplinkMode)
        assertFalse(restarted.isTlsEnabled)
    }

    @Test
    fun logSettingsDecideWhatTheInAppLogKeeps() {
        val prefs = app.prefsManager
        // clear empties the log so that it holds only this test's entries.
        AppLogger.clear()
        prefs.setLogCategoryEnabled("services_system", false)
        prefs.setLogLevelEnabled(LogLevel.DEBUG, false)
        // With services_system off, this DornelioVPN info entry is dropped; with DEBUG off, the
        // next entry is dropped; only the warning is kept.
        AppLogger.i("DornelioVPN", "hidden by category")
        AppLogger.d("Other", "hidden by level")
        AppLogger.w("Other", "kept")
        assertEquals(listOf("kept"), AppLogger.logs.map { it.rawMessage })
        // A tag is still listed as known after its messages have been filtered out.
        assertTrue("DornelioVPN" in AppLogger.getAllKnownTags())

        // After the reset, an info entry under DornelioVPN is kept again.
        prefs.resetLogSettings()
        AppLogger.i("DornelioVPN", "back")
        assertEquals("back", AppLogger.logs.last().rawMessage)
    }
}
