/*
 * Runs UpdateManager's update check with the application context and a true flag on the IO
 * dispatcher, keeping it off the main thread.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.service.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkForUpdatesInBackground(activity: MainActivity): Unit =
    withContext(Dispatchers.IO) {
        UpdateManager.checkForUpdates(activity.applicationContext, true)
    }
