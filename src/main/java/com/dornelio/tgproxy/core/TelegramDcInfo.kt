/*
 * Immutable description of a Telegram data center, without any measurement results.
 */
package com.dornelio.tgproxy.core

data class TelegramDcInfo(
    val dcId: Int,
    val name: String,
    val location: String,
    val role: String,
    val defaultIp: String
)
