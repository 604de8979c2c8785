/*
 * Groups log tags into six categories, each with a stable key, a default Russian title and
 * description, and a set of tag names. findCategoryForTag resolves a tag to its category by
 * searching the entries in declaration order.
 */
package com.dornelio.tgproxy.core

/**
 * Tags are compared case-insensitively by findCategoryForTag, so their spelling here only matters
 * for display.
 */
enum class LogCategory(
    val key: String,
    val defaultTitle: String,
    val defaultDescription: String,
    val tags: Set<String>
) {
    PROXY_ENGINE(
        key = "proxy_engine",
        defaultTitle = "Сетевой стек и сокеты",
        defaultDescription = "Трафик прокси, рукопожатия WSS и сокеты",
        tags = setOf(
            "mirrlyengine",
            "LocalProxyServer",
            "TgWsProxy",
            "TgProxy",
            "NativeProxy",
            "TlsFragmentingSocketFactory"
        )
    ),
    WARP_SCANNER(
        key = "warp_scanner",
        defaultTitle = "VPN профили и протоколы",
        defaultDescription = "Управление профилями AmneziaWG и WireGuard",
        tags = setOf(
            "WarpProfileCodec", "WarpProfileParser", "WarpProfileManager", "BuiltinVpnServers"
        )
    ),
    HEALTH_PROBES(
        key = "health_probes",
        defaultTitle = "Диагностика и пинги узлов",
        defaultDescription = "Регулярные фоновые проверки доступности и задержки",
        tags = setOf(
            "ConnectionHealthEngine",
            "PingEngine",
            "NodeHealthProber",
            "WorkerRelayHealthProbe",
            "DpiAnomalyDetector",
            "AdaptiveHeartbeatEngine",
            "BatteryThermalQoSEngine"
        )
    ),
    SERVICES_SYSTEM(
        key = "services_system",
        defaultTitle = "Системные службы и VPN",
        defaultDescription = "Жизненный цикл фоновых служб и VPN",
        tags = setOf(
            "ProxyForegroundService",
            "DornelioVpnService",
            "DornelioVPN",
            "BootReceiver",
            "ScheduleManager",
            "System"
        )
    ),
    SECURITY_UPDATES(
        key = "security_updates",
        defaultTitle = "Безопасность и обновления",
        defaultDescription = "Проверка обновлений и валидация подписи",
        tags = setOf("UpdateChecker", "DornelioSecNative", "SignatureVerifier")
    ),
    AI_DIAGNOSTICS(
        key = "ai_diagnostics",
        defaultTitle = "ИИ-диагностика",
        defaultDescription = "Журнал вызовов инструментов нейросети",
        tags = setOf("AiDiagnosticTools", "GeminiApiClient", "AiHistoryManager", "AiKeyManager")
    );

    companion object {
        /**
         * Trims the tag, then returns the first entry whose set has a case-insensitive match, or
         * null if none does. For example, "  pingengine " becomes "pingengine", matches
         * "PingEngine" and returns HEALTH_PROBES. A tag listed under two entries always resolves
         * to the earlier one.
         */
        fun findCategoryForTag(tag: String): LogCategory? {
            val normalizedTag = tag.trim()
            return entries.firstOrNull { category ->
                category.tags.any { it.equals(normalizedTag, ignoreCase = true) }
            }
        }
    }
}
