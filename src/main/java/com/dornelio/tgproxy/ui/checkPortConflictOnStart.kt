/*
 * Checks for a port conflict at app startup on the IO dispatcher, but only when onboarding is not
 * showing.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.PortConflictMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkPortConflictOnStart(
    showOnboarding: MutableState<Boolean>,
    app: DornelioApplication,
    activity: MainActivity,
) {
    if (!showOnboarding.value) {
        withContext(Dispatchers.IO) {
            // The check is skipped only when autostart on boot is on and VPN mode is off; every
            // other combination runs it.
            if (
                !(app.config.autostartOnBoot && !app.prefsManager.isVpnModeEnabled)
            ) {
                PortConflictMonitor.checkOnAppStartup(activity.applicationContext)
            }
        }
    }
}
