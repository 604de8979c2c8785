/*
 * Bundles verdicts for each use, a score and a summary with round-trip times for DCs 2 and 4 and
 * an edge node.
 */
package com.dornelio.tgproxy.core

/**
 * Defaults describe the best case with a score of 100, while each round-trip time starts at -1.
 */
data class TelegramSuitabilityReport(
    val chatsVerdict: String = "Мгновенно (< 60 мс)",
    val voiceVerdict: String = "HD Voice / Стабильно",
    val mediaVerdict: String = "Высокая скорость (~0.4 сек / фото)",
    val videoVerdict: String = "4K UHD / Без буферизации",
    val overallScore: Int = 100,
    val summary: String = "Стабильный высокоскоростной канал",
    val dc2RttMs: Long = -1L,
    val dc4RttMs: Long = -1L,
    val edgeRttMs: Long = -1L,
    val edgeColo: String = "—"
)
