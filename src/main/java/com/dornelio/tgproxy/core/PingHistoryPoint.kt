package com.dornelio.tgproxy.core

/** One worker ping: when it ran and its round-trip time in milliseconds (-1 when it did not answer). */
data class PingHistoryPoint(val timestampMs: Long, val latencyMs: Long)
