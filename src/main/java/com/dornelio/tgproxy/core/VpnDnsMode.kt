/*
 * Defines the selectable DNS modes, each with a display name and a subtitle.
 */
package com.dornelio.tgproxy.core

/**
 * Each constant holds only display text. No field carries server addresses, so the addresses in
 * the subtitles are just text.
 */
enum class VpnDnsMode(
    val displayName: String,
    val subtitle: String
) {
    CLOUDFLARE(
        displayName = "Cloudflare DNS",
        subtitle = "Стандартные Anycast DNS (1.1.1.1, 1.0.0.1) с поддержкой IPv6"
    ),
    COMSS_DNS(
        displayName = "Comss.one DNS",
        subtitle = "Обход блокировок ИИ (ChatGPT, Claude, Gemini, Copilot) без IPv6-утечек"
    ),
    GOOGLE(
        displayName = "Google DNS",
        subtitle = "Anycast DNS от Google (8.8.8.8, 8.8.4.4)"
    ),
    QUAD9(
        displayName = "Quad9 DNS",
        subtitle = "Безопасный приватный DNS без логирования (9.9.9.9)"
    ),
    CUSTOM(
        displayName = "Пользовательский",
        subtitle = "Собственные IPv4 DNS серверы (AdGuard, Comss или локальные)"
    )
}
