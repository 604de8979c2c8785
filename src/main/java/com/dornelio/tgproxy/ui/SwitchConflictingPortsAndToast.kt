/*
 * Asks PortConflictMonitor to switch conflicting ports to free ones, then shows one short toast.
 * The toast lists what changed, or shows the no-free-port message if nothing did.
 */
package com.dornelio.tgproxy.ui

import android.widget.Toast
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.PortConflictMonitor

internal suspend fun switchConflictingPortsAndToast(activity: MainActivity) {
    val switched = PortConflictMonitor.switchConflictingPortsToFree(activity.applicationContext)
    if (switched.isNotEmpty()) {
        // Each pair becomes "first second", joined by commas: pairs (A, x) and (B, y) give "A x, B
        // y".
        val detail = switched.joinToString(", ") { "${it.first} ${it.second}" }
        Toast.makeText(
            activity.applicationContext,
            activity.getString(R.string.port_conflict_toast_ports_updated, detail),
            Toast.LENGTH_SHORT,
        ).show()
    } else {
        Toast.makeText(
            activity.applicationContext,
            activity.getString(R.string.port_conflict_toast_no_free_port),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
