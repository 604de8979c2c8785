/*
 * Asks PortConflictMonitor to recheck, passing the application context rather than the activity.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.service.PortConflictMonitor

suspend fun MainActivity.recheckPortConflict() {
    PortConflictMonitor.recheck(applicationContext)
}
