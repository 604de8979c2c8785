/*
 * Pairs a Telegram data center's identity and address with one probe result: round-trip time,
 * jitter, success, progress and an optional error.
 */
package com.dornelio.tgproxy.core

data class TelegramDcBenchmark(
    val dcId: Int,
    val name: String,
    val location: String,
    val role: String,
    val ip: String,
    val port: Int = 443,
    val isKeyDc: Boolean = false,
    val rttMs: Long = -1L,
    val jitterMs: Long = 0L,
    val isSuccess: Boolean = false,
    val inProgress: Boolean = false,
    val errorDetail: String? = null
)
