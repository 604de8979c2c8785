package com.dornelio.tgproxy.service

import java.util.concurrent.atomic.AtomicLong

/**
 * Per-session start time of the worker uplink, reset when a proxy session starts.
 */
object WorkerRequestTracker {
    private val sessionStartedAtMs = AtomicLong(0L)

    val sessionStartedAt: Long get() = sessionStartedAtMs.get()

    fun onSessionStarted() {
        sessionStartedAtMs.set(System.currentTimeMillis())
    }
}
