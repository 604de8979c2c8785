package com.dornelio.tgproxy.service

/**
 * A switch of the active worker: from which worker to which, and when.
 */
data class FailoverEvent(
    val fromWorkerId: String,
    val toWorkerId: String,
    val timestampMs: Long,
)
