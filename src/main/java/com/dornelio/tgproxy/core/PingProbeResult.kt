package com.dornelio.tgproxy.core

/** One timed TCP connect: rawRttMs is -1 when it failed. */
data class PingProbeResult(
    val success: Boolean,
    val rawRttMs: Long,
    val failureType: FailureType = FailureType.NONE,
    val error: String = ""
)
