package com.dornelio.tgproxy.core

/**
 * The proxy and VPN settings the engine runs with. The app holds one live instance
 * (DornelioApplication.config); PreferencesManager loads and saves it.
 */
data class ProxyConfig(
    var proxyModeName: String = ProxyMode.MTPROTO.name,
    var bindHost: String = "127.0.0.1",
    var bindPort: Int = 1443,
    var socks5Port: Int = 10888,
    var isTlsEnabled: Boolean = true,
    var socks5Username: String = "",
    var socks5Password: String = "",
    /** SOCKS5 uplink: 0 = Cloudflare worker, 1 = Anycast CDN. */
    var socks5UplinkMode: Int = 0,
    var useWorkerMtproto: Boolean = false,
    var customCfDomain: String = "",
    var useDefaultWorkerSocks5: Boolean = true,
    var speedPresetName: String = SpeedPreset.AUTO.name,
    var uplinkMode: UplinkMode = UplinkMode.WORKER,
    var vpnUplinkMode: UplinkMode = UplinkMode.AWG,
    var vpnDnsModeName: String = VpnDnsMode.CLOUDFLARE.name,
    var vpnCustomDnsIps: String = "",
    var awgStrategyName: String = AwgObfuscationStrategy.BALANCED.name,
    var awgCustomIni: String = "",
    var warpPrivateKey: String = "",
    var warpClientIpv4: String = "",
    var warpClientIpv6: String = "",
    var warpReserved: String = "",
    var warpPeerPublicKey: String = "",
    var warpPeerEndpoint: String = "",
    var warpMeasuredWgEndpoint: String = "",
    var warpUserEndpointOverride: String = "",
    var warpLicenseKey: String = "",
    var warpAccountActive: Boolean = false,
    var awgS1: Int = 0,
    var awgS2: Int = 0,
    var awgH1: Long = 1,
    var awgH2: Long = 2,
    var awgH3: Long = 3,
    var awgH4: Long = 4,
    var awgI1: String = "",
    var cpuAntiFreezeEnabled: Boolean = false,
    var alarmClockWatchdogEnabled: Boolean = false,
    var trafficPulseEnabled: Boolean = false,
    var autostartOnBoot: Boolean = false,
    var isBatteryGuardEnabled: Boolean = true
) {
    // The name must match exactly, case included; any unknown or blank name reads as MTPROTO.
    val proxyMode: ProxyMode
        get() = ProxyMode.entries.firstOrNull { it.name == proxyModeName } ?: ProxyMode.MTPROTO

    val isSocks5Mode: Boolean
        get() = proxyMode == ProxyMode.SOCKS5

    /** The port of the running mode. */
    val activePort: Int
        get() = if (isSocks5Mode) socks5Port else bindPort

    val speedPreset: SpeedPreset
        get() = SpeedPreset.entries.firstOrNull { it.name == speedPresetName } ?: SpeedPreset.AUTO

    // Also true when speedPresetName matches no preset, since speedPreset falls back to AUTO.
    val isAutoSpeedPreset: Boolean
        get() = speedPreset == SpeedPreset.AUTO

    /** The user's worker domain; blank while the default worker is used. */
    val effectiveCfDomain: String
        get() = if (useDefaultWorkerSocks5) "" else customCfDomain.trim()

    // An unknown vpnDnsModeName reads as CLOUDFLARE.
    val vpnDnsMode: VpnDnsMode
        get() = VpnDnsMode.entries.firstOrNull { it.name == vpnDnsModeName } ?: VpnDnsMode.CLOUDFLARE

    /** The resolvers the VPN hands out; a custom list without a valid address falls back to Cloudflare. */
    val effectiveVpnDnsIpv4: List<String>
        get() = when (vpnDnsMode) {
            VpnDnsMode.CLOUDFLARE -> CLOUDFLARE_DNS
            VpnDnsMode.COMSS_DNS -> listOf("195.133.25.16", "212.109.195.93")
            VpnDnsMode.GOOGLE -> listOf("8.8.8.8", "8.8.4.4")
            VpnDnsMode.QUAD9 -> listOf("9.9.9.9", "149.112.112.112")
            VpnDnsMode.CUSTOM -> parseCustomDnsIps(vpnCustomDnsIps).ifEmpty { CLOUDFLARE_DNS }
        }

    /** User override, then the measured endpoint, then the profile's peer, then the Anycast default. */
    val effectivePeerEndpoint: String
        get() = warpUserEndpointOverride.ifBlank { warpMeasuredWgEndpoint.ifBlank { warpPeerEndpoint.ifBlank { DEFAULT_WARP_ENDPOINT } } }

    /** Takes over the keys, addresses, peer and AWG parameters of a WARP profile. */
    fun applyWarpProfile(profile: WarpProfile, isCustom: Boolean = false) {
        warpPrivateKey = profile.privateKeyBase64
        warpClientIpv4 = profile.clientIpv4
        warpClientIpv6 = profile.clientIpv6
        warpReserved = profile.reserved.ifBlank { profile.clientId }
        warpPeerPublicKey = profile.peerPublicKey
        // Peer endpoint, measured endpoint and license only take non-blank values, so a profile
        // without them keeps the earlier ones; the user override, by contrast, is always replaced
        // and is cleared when the profile has none.
        if (profile.peerEndpoint.isNotBlank()) warpPeerEndpoint = profile.peerEndpoint
        if (profile.measuredWgEndpoint.isNotBlank()) warpMeasuredWgEndpoint = profile.measuredWgEndpoint
        warpUserEndpointOverride = profile.userEndpointOverride.orEmpty()
        if (profile.licenseKey.isNotBlank()) warpLicenseKey = profile.licenseKey
        warpAccountActive = profile.isRegistered
        // A Cloudflare peer speaks plain WireGuard headers: its S/H values stay at the defaults.
        val plainHeaders = !isCustom && isCloudflareWarpProfile(profile)
        awgS1 = if (plainHeaders) 0 else profile.awgS1
        awgS2 = if (plainHeaders) 0 else profile.awgS2
        awgH1 = if (plainHeaders) 1 else profile.awgH1
        awgH2 = if (plainHeaders) 2 else profile.awgH2
        awgH3 = if (plainHeaders) 3 else profile.awgH3
        awgH4 = if (plainHeaders) 4 else profile.awgH4
        // I1 is copied either way; getAmneziaWgConfig writes it only when the strategy uses I1.
        awgI1 = profile.awgI1
    }

    /** The AmneziaWG INI for [endpoint]: the custom text under the CUSTOM strategy, else built from the profile. */
    fun getAmneziaWgConfig(endpoint: String): String {
        val strategy = AwgObfuscationStrategy.fromName(awgStrategyName)
        // Under CUSTOM with blank custom text, an INI is still generated from the fields.
        if (strategy == AwgObfuscationStrategy.CUSTOM && awgCustomIni.isNotBlank()) return awgCustomIni
        val address = if (warpClientIpv6.isNotBlank()) "$warpClientIpv4/32, $warpClientIpv6/128" else "$warpClientIpv4/32"
        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $warpPrivateKey")
            appendLine("Address = $address")
            if (warpReserved.isNotBlank()) appendLine("Reserved = $warpReserved")
            // Because effectiveVpnDnsIpv4 is used, a CUSTOM list with no valid IPv4 still writes
            // the Cloudflare resolvers.
            appendLine("DNS = ${effectiveVpnDnsIpv4.joinToString(", ")}")
            appendLine("MTU = 1280")
            // The junk packet count and size bounds come from the strategy defaults, not from
            // stored fields.
            appendLine("Jc = ${strategy.defaultJc}")
            appendLine("Jmin = ${strategy.defaultJmin}")
            appendLine("Jmax = ${strategy.defaultJmax}")
            if (strategy.usesI1 && awgI1.isNotBlank()) appendLine("I1 = $awgI1")
            appendLine("S1 = $awgS1")
            appendLine("S2 = $awgS2")
            appendLine("H1 = $awgH1")
            appendLine("H2 = $awgH2")
            appendLine("H3 = $awgH3")
            appendLine("H4 = $awgH4")
            appendLine("[Peer]")
            // A blank peer key falls back to CLOUDFLARE_PEER_KEY.
            appendLine("PublicKey = ${warpPeerPublicKey.ifBlank { CLOUDFLARE_PEER_KEY }}")
            appendLine("AllowedIPs = 0.0.0.0/0, ::/0")
            appendLine("Endpoint = $endpoint")
            // append rather than appendLine leaves the INI without a trailing newline.
            append("PersistentKeepalive = 25")
        }
    }

    companion object {
        const val DEFAULT_WARP_ENDPOINT = "162.159.192.1:4500"
        private const val CLOUDFLARE_PEER_KEY = "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo="
        private val CLOUDFLARE_DNS = listOf("1.1.1.1", "1.0.0.1")
        private val IPV4 = Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")

        /** "host:port", "[v6]:port" or a bare host; a missing or unreadable port gives 0. */
        fun parseEndpoint(endpoint: String): Pair<String, Int> {
            val s = endpoint.trim()
            if (s.startsWith("[")) {
                val host = s.substringAfter("[").substringBefore("]")
                // Example: "[2606::1]:2408" gives ("2606::1", 2408); "[2606::1]" gives port 0
                // because nothing follows the bracket.
                return host to (s.substringAfter("]", "").removePrefix(":").toIntOrNull() ?: 0)
            }
            // More than one colon without brackets is a bare IPv6 address.
            if (s.count { it == ':' } != 1) return s to 0
            return s.substringBefore(":") to (s.substringAfter(":").toIntOrNull() ?: 0)
        }

        /** The valid IPv4 addresses in a comma, semicolon or space separated list, without repeats. */
        fun parseCustomDnsIps(text: String): List<String> =
            text.split(',', ';', ' ', '\n', '\t').map { it.trim() }.filter { IPV4.matches(it) }.distinct()

        /** Replaces the value of every DNS line of an INI; an INI without one is returned as it is. */
        fun replaceDnsInAwgIni(ini: String, dnsIps: List<String>): String =
            Regex("(?im)^\\s*DNS\\s*=.*$").replace(ini, "DNS = ${dnsIps.joinToString(", ")}")
    }

    /** How the transport pool is sized for this config: one standby session per active MTProto slot, none on mobile. */
    fun getTransportPoolStatus(isMobile: Boolean, isRunning: Boolean, activeConns: Int): TransportPoolStatus {
        // One standby per slot is requested only outside SOCKS5; the effective count drops to 0
        // when the proxy is stopped or on mobile.
        val requested = if (isSocks5Mode) 0 else 1
        val effective = if (!isRunning || isMobile) 0 else requested
        // Example with 3 active connections in MTProto mode: the budget is 3 * (1 + 1) = 6 when
        // running on non-mobile, 3 * 1 = 3 on mobile, and 0 when stopped; "socks5" takes
        // precedence over useWorkerMtproto.
        return TransportPoolStatus(
            transport = if (isSocks5Mode) "socks5" else if (useWorkerMtproto) "ws" else "mtproto",
            isMobile = isMobile,
            mtprotoStandbyPerActiveSlotRequested = requested,
            mtprotoStandbyPerActiveSlotEffective = effective,
            globalEstablishmentBudget = if (isRunning) activeConns * (1 + effective) else 0,
            socksConcurrentFlows = if (isSocks5Mode && isRunning) activeConns.toLong() else 0L
        )
    }
}


/**
 * Decides from the host alone: an address prefix or resolver from the list, or a Cloudflare
 * domain; null or blank input is false.
 */
fun isCloudflareEndpoint(endpoint: String?): Boolean {
    if (endpoint.isNullOrBlank()) return false
    // Lowercasing makes the domain checks case-insensitive.
    val clean = endpoint.trim().lowercase()
    // This runs before host extraction because a bare IPv6 address has many colons and would not
    // be split.
    if (clean.startsWith("2606:4700:")) return true
    
    val host = when {
        clean.startsWith("[") -> clean.substringAfter("[").substringBefore("]")
        clean.count { it == ':' } == 1 -> clean.substringBefore(":")
        else -> clean.substringBefore("/")
    }
    
    // Known Cloudflare address ranges and resolvers
    val isCloudflareAddress = host.startsWith("162.159.") ||
                          host.startsWith("188.114.") ||
                          host.startsWith("8.34.") ||
                          host.startsWith("2606:4700:") ||
                          host.startsWith("172.64.") ||
                          host == "1.1.1.1" || host == "1.0.0.1"

    if (isCloudflareAddress) return true

    // The suffix checks include the leading dot, so notcloudflare.com does not match; each bare
    // domain is tested on its own.
    return host.endsWith(".cloudflareclient.com") || host == "cloudflareclient.com" ||
           host.endsWith(".cloudflare.com") || host == "cloudflare.com" ||
           host.endsWith(".cloudflareaccess.com") || host == "cloudflareaccess.com" ||
           host.endsWith(".edge-relay.example") || host == "edge-relay.example"
}

/**
 * Returns true at the first Cloudflare sign: the WARP+ flag, the known peer key, a Cloudflare
 * peer, override or API endpoint, or an account id pattern; null is false.
 */
fun isCloudflareWarpProfile(profile: WarpProfile?): Boolean {
    if (profile == null) return false
    if (profile.isWarpPlus) return true
    // The trimmed key is compared with the same literal held as CLOUDFLARE_PEER_KEY.
    if (profile.peerPublicKey.isNotBlank() && profile.peerPublicKey.trim() == "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo=") return true
    if (isCloudflareEndpoint(profile.peerEndpoint)) return true
    if (!profile.userEndpointOverride.isNullOrBlank() && isCloudflareEndpoint(profile.userEndpointOverride)) return true
    if (isCloudflareEndpoint(profile.apiEndpoint)) return true
    
    // Account ids are trimmed and lowercased before matching, so "WARP-abc" counts.
    val acc = profile.accountId.lowercase().trim()
    return acc.startsWith("warp-") || acc.startsWith("custom-json-") || acc.contains("cloudflare")
}

/**
 * Sanitizer that removes/zeroes out AmneziaWG parameters
 * (H1-H4, S1-S4, Jc, Jmin, Jmax, DisableCookies, RandomTrailers, I1-I5)
 * from the raw INI configuration string.
 * In [Peer] only H1-H4 and S1-S4 are reset; other sections are left untouched.
 */
fun sanitizeAwgConfigForCloudflare(rawIni: String): String {
    // Blank input comes back as it was, without the final trim.
    if (rawIni.isBlank()) return rawIni
    
    val lines = rawIni.lines()
    val result = mutableListOf<String>()
    var currentSection = ""
    
    for (rawLine in lines) {
        // Text after # or ; is ignored only when reading the key; lines that pass through
        // unchanged keep their comments.
        val lineWithoutComment = rawLine.substringBefore("#").substringBefore(";").trim()
        if (lineWithoutComment.startsWith("[") && lineWithoutComment.endsWith("]")) {
            // Section names are trimmed and lowercased, so "[ Interface ]" selects interface.
            currentSection = lineWithoutComment.substring(1, lineWithoutComment.length - 1).trim().lowercase()
            result.add(rawLine)
            continue
        }
        
        val eqIdx = lineWithoutComment.indexOf('=')
        // Lines with no '=' or an empty key (index 0), including blank lines, pass through
        // unchanged.
        if (eqIdx <= 0) {
            result.add(rawLine)
            continue
        }
        
        // Keys match in any case, so "jC = 5" becomes "Jc = 0".
        val key = lineWithoutComment.substring(0, eqIdx).trim().lowercase()
        
        // A replaced line loses its original spacing and trailing comment; I1 to I5 lines are
        // removed and the two flags are forced to off.
        if (currentSection == "interface") {
            when (key) {
                "jc" -> result.add("Jc = 0")
                "jmin" -> result.add("Jmin = 0")
                "jmax" -> result.add("Jmax = 0")
                "s1" -> result.add("S1 = 0")
                "s2" -> result.add("S2 = 0")
                "s3" -> result.add("S3 = 0")
                "s4" -> result.add("S4 = 0")
                "h1" -> result.add("H1 = 1")
                "h2" -> result.add("H2 = 2")
                "h3" -> result.add("H3 = 3")
                "h4" -> result.add("H4 = 4")
                "i1", "i2", "i3", "i4", "i5" -> {
                    // Dropped entirely
                }
                "randomtrailers" -> result.add("RandomTrailers = off")
                "disablecookies" -> result.add("DisableCookies = off")
                else -> result.add(rawLine)
            }
        } else if (currentSection == "peer") {
            when (key) {
                "s1" -> result.add("S1 = 0")
                "s2" -> result.add("S2 = 0")
                "s3" -> result.add("S3 = 0")
                "s4" -> result.add("S4 = 0")
                "h1" -> result.add("H1 = 1")
                "h2" -> result.add("H2 = 2")
                "h3" -> result.add("H3 = 3")
                "h4" -> result.add("H4 = 4")
                else -> result.add(rawLine)
            }
        } else {
            // Lines before the first header and lines in any other section are kept unchanged.
            result.add(rawLine)
        }
    }
    // Lines are rejoined with "\n" and outer whitespace is trimmed, so leading or trailing blank
    // lines disappear.
    return result.joinToString("\n").trim()
}
