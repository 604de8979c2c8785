package com.dornelio.tgproxy.core

/** Итог одного замера: rawRttMs — время до ответа, -1 без ответа. */
data class PingProbeResult(
    val success: Boolean,
    val rawRttMs: Long
)
