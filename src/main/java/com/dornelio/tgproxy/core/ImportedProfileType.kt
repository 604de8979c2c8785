package com.dornelio.tgproxy.core

/**
 * Формат импортированного профиля; extension — расширение файла при экспорте.
 */
enum class ImportedProfileType(val title: String, val extension: String) {
    AMNEZIA_WG_CONF("AmneziaWG", "conf"),
    WIREGUARD_CONF("WireGuard", "conf"),
    CLASH_META_YAML("Clash", "yaml"),
    CLOUDFLARE_JSON("Cloudflare JSON", "json")
}
