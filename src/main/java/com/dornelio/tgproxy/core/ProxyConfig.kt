package com.dornelio.tgproxy.core

fun isCloudflareEndpoint(endpoint: String?): Boolean {
    if (endpoint.isNullOrBlank()) return false
    val clean = endpoint.trim().lowercase()
    // An unbracketed IPv6 address in this prefix matches before any host parsing.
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

    return host.endsWith(".cloudflareclient.com") || host == "cloudflareclient.com" ||
           host.endsWith(".cloudflare.com") || host == "cloudflare.com" ||
           host.endsWith(".cloudflareaccess.com") || host == "cloudflareaccess.com" ||
           host.endsWith(".edge-relay.example") || host == "edge-relay.example"
}

fun isCloudflareWarpProfile(profile: WarpProfile?): Boolean {
    if (profile == null) return false
    // WARP+ profiles count as Cloudflare whatever their endpoints.
    if (profile.isWarpPlus) return true
    if (profile.peerPublicKey.isNotBlank() && profile.peerPublicKey.trim() == "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo=") return true
    if (isCloudflareEndpoint(profile.peerEndpoint)) return true
    if (!profile.userEndpointOverride.isNullOrBlank() && isCloudflareEndpoint(profile.userEndpointOverride)) return true
    if (isCloudflareEndpoint(profile.apiEndpoint)) return true
    
    // Last resort: the account id prefix or the text "cloudflare".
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
    if (rawIni.isBlank()) return rawIni
    
    val lines = rawIni.lines()
    val result = mutableListOf<String>()
    var currentSection = ""
    
    for (rawLine in lines) {
        // Inline comments after '#' or ';' are removed only for parsing; unchanged lines keep
        // them.
        val lineWithoutComment = rawLine.substringBefore("#").substringBefore(";").trim()
        if (lineWithoutComment.startsWith("[") && lineWithoutComment.endsWith("]")) {
            // Section names are matched case-insensitively, so "[Interface]" and "[interface]" are
            // both handled.
            currentSection = lineWithoutComment.substring(1, lineWithoutComment.length - 1).trim().lowercase()
            result.add(rawLine)
            continue
        }
        
        val eqIdx = lineWithoutComment.indexOf('=')
        // Lines with no '=' or an empty key are copied verbatim.
        if (eqIdx <= 0) {
            result.add(rawLine)
            continue
        }
        
        // Replacement lines are written in fixed case and lose any inline comment.
        val key = lineWithoutComment.substring(0, eqIdx).trim().lowercase()
        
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
            // Lines before the first header or in other sections pass through.
            result.add(rawLine)
        }
    }
    // Output always uses "\n" line endings, and leading and trailing blank lines are dropped.
    return result.joinToString("\n").trim()
}
