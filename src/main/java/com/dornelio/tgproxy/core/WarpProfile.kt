/*
 * Holds a WARP / AmneziaWG profile as an immutable data class where every field has a default, so
 * WarpProfile() is a blank profile and entitlement follows isWarpPlus unless given. Derived
 * properties tell whether a tunnel can be built and which peer address to dial. Top-level helpers
 * convert a client id to reserved bytes, mask a license key and map an endpoint to a country
 * label.
 */
package com.dornelio.tgproxy.core

/**
 * Профиль WARP / AmneziaWG: ключи, адреса, пир и параметры обфускации.
 */
data class WarpProfile(
    val accountId: String = "",
    val token: String = "",
    val clientId: String = "",
    val licenseKey: String = "",
    val isWarpPlus: Boolean = false,
    val entitlement: WarpEntitlement = if (isWarpPlus) WarpEntitlement.PLUS else WarpEntitlement.FREE,
    val privateKeyBase64: String = "",
    val clientIpv4: String = "",
    val clientIpv6: String = "",
    val reserved: String = "",
    val dnsServers: String = "",
    val peerPublicKey: String = "",
    val peerEndpoint: String = "",
    val measuredWgEndpoint: String = "",
    val userEndpointOverride: String? = null,
    val apiEndpoint: String? = null,
    val awgJc: Int = 0,
    val awgJmin: Int = 0,
    val awgJmax: Int = 0,
    val awgS1: Int = 0,
    val awgS2: Int = 0,
    val awgH1: Long = 1,
    val awgH2: Long = 2,
    val awgH3: Long = 3,
    val awgH4: Long = 4,
    val awgI1: String = "",
    val awgI2: String = "",
    val awgRawConfig: String = "",
    val isRegistered: Boolean = false,
    val isBootstrap: Boolean = false,
) {
    /** Пригоден для туннеля: есть свой ключ, ключ пира и адрес. */
    val isUsable: Boolean
        get() = privateKeyBase64.isNotBlank() && peerPublicKey.isNotBlank() && clientIpv4.isNotBlank()

    /** Пользовательский адрес, затем замеренный, затем адрес пира из профиля. */
    val effectivePeerEndpoint: String
        get() = userEndpointOverride?.takeIf { it.isNotBlank() }
            ?: measuredWgEndpoint.ifBlank { peerEndpoint }
}

fun formatClientIdToReserved(clientId: String): String {
    // Every "0x" and space is removed, not only a leading prefix.
    val clean = clientId.trim().replace("0x", "").replace(" ", "")
    // Exactly six hex digits make three bytes, each printed in decimal, e.g. "0xab 12cd" ->
    // "ab12cd" -> "171, 18, 205"; any other length or a non-hex pair returns an empty string.
    if (clean.length == 6) {
        val b1 = clean.substring(0, 2).toIntOrNull(16) ?: return ""
        val b2 = clean.substring(2, 4).toIntOrNull(16) ?: return ""
        val b3 = clean.substring(4, 6).toIntOrNull(16) ?: return ""
        return "$b1, $b2, $b3"
    }
    return ""
}

fun maskLicenseKey(key: String?): String {
    if (key.isNullOrBlank()) return ""
    val trimmed = key.trim()
    // Only keys longer than eight characters keep four at each end, e.g. "ABCD1234EFGH" ->
    // "ABCD-****-EFGH"; shorter keys reveal nothing.
    return if (trimmed.length > 8) {
        trimmed.take(4) + "-****-" + trimmed.takeLast(4)
    } else {
        "****"
    }
}

fun resolveCountryCodeForEndpoint(endpoint: String): String {
    val clean = endpoint.trim().lowercase()
    // "[2606:4700::1]:2408" yields "2606:4700::1"; without brackets the text before the first
    // colon is taken, so a bare IPv6 address keeps only its first group.
    val host = if (clean.startsWith("[")) {
        clean.substringAfter("[").substringBefore("]")
    } else {
        clean.substringBefore(":")
    }

    // Keyword checks on the whole string run first, and exact hosts come before the broad
    // "188.114." prefix so they win; anything unmatched, IPv6 included, yields "GLOBAL".
    return when {
        clean.contains("random") -> "RANDOM"
        clean.contains("custom") -> "CUSTOM"
        clean.contains("engage.cloudflareclient.com") -> "GLOBAL"
        clean.contains("clean8095") -> "DE"
        
        // Known IPv4 endpoints and ranges
        host == "162.159.195.1" || host == "162.159.195.2" || host.startsWith("162.159.195.") -> "GLOBAL"
        host == "188.114.96.1" || host == "188.114.97.1" ||
        host == "188.114.97.66" || host == "188.114.96.125" -> "DE"
        host == "188.114.96.2" || host == "188.114.97.2" -> "NL"
        host == "188.114.96.3" || host == "188.114.97.3" -> "FI"
        host == "188.114.96.5" || host == "188.114.97.5" || host == "188.114.97.15" -> "SE"
        host == "188.114.96.10" || host == "188.114.97.10" -> "GB"
        host.startsWith("162.159.192.") || host.startsWith("162.159.193.") || host.startsWith("162.159.204.") -> "US"
        host.startsWith("188.114.") -> "DE"
        
        // IPv6 fallback/prefixes
        host.startsWith("2606:") -> "GLOBAL"
        else -> "GLOBAL"
    }
}
