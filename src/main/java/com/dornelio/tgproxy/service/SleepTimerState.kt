package com.dornelio.tgproxy.service

/** The sleep timer: when active, the proxy stops at targetTimeMs (wall clock). */
data class SleepTimerState(
    val isActive: Boolean = false,
    val targetTimeMs: Long = 0L,
) {
    /** Time left as "m:ss", or "h:mm:ss" from one hour on. */
    fun formatRemainingTime(nowMs: Long = System.currentTimeMillis()): String {
        val totalSec = ((targetTimeMs - nowMs).coerceAtLeast(0L) + 999L) / 1000L
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}
