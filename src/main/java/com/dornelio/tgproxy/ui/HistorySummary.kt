package com.dornelio.tgproxy.ui

// ─────────────────────────────── История сессий ──────────────────────────────

internal data class HistorySummary(
    val totalSessions: Int = 0,
    val totalActiveTimeSec: Long = 0,
    val totalBytesTransferred: Long = 0,
)
