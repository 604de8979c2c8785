/*
 * Turns pasted profile text into a WarpImportResult. parse trims the text, accepts a bare license
 * key, and otherwise dispatches by shape: a JSON object, a .conf with an [Interface] line, or YAML
 * with proxies: or type: wireguard. Each format parser checks keys with keyError (32 bytes of
 * base64) and the endpoint with endpointError or its own port check. It then builds a WarpProfile
 * and returns Success with a profile type and a short summary, or an Error with a Russian message.
 * Any exception thrown inside a format parser is caught in parse and becomes an Error, and the
 * object holds no state between calls.
 */
package com.dornelio.tgproxy.core

import android.util.Base64
import org.json.JSONObject

/**
 * Разбор импортируемых профилей: AmneziaWG / WireGuard .conf, Clash/Meta YAML,
 * JSON регистрации Cloudflare или один лицензионный ключ WARP.
 */
object WarpProfileParser {

    /**
     * The pattern is three groups of eight ASCII letters or digits joined by hyphens, such as
     * AbCd1234-EfGh5678-IjKl9012. The whole trimmed input must match.
     */
    private val LICENSE_KEY = Regex("^[A-Za-z0-9]{8}-[A-Za-z0-9]{8}-[A-Za-z0-9]{8}$")
    /**
     * If any one of these keys appears in [Interface], the .conf is AmneziaWG. Only i1 and i2 may
     * hold non-numeric values.
     */
    private val AWG_KEYS = setOf("jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4", "i1", "i2")

    fun parse(text: String): WarpImportResult {
        // Removes a leading byte-order mark, which some editors put in front of the text.
        val input = text.trim().removePrefix("\uFEFF")
        if (input.isEmpty()) return WarpImportResult.Error("Пустой профиль")
        // This is checked before the format dispatch, so a bare key never reaches the format
        // parsers.
        if (LICENSE_KEY.matches(input)) return WarpImportResult.LicenseKeyOnly(input)
        return try {
            // Order matters here. JSON is recognised by its first character, then a .conf by an
            // [Interface] line standing alone (any case), and only then YAML.
            when {
                input.startsWith("{") -> parseCloudflareJson(input)
                Regex("(?im)^\\s*\\[Interface]\\s*$").containsMatchIn(input) -> parseConf(input)
                Regex("(?m)^\\s*proxies\\s*:").containsMatchIn(input) ||
                    Regex("(?i)type\\s*:\\s*wireguard").containsMatchIn(input) -> parseClash(input)
                else -> WarpImportResult.Error("Неизвестный формат профиля: ожидается .conf, Clash YAML, JSON или ключ WARP")
            }
        } catch (e: Exception) {
            // Errors from JSONObject and any other parse failure end up here, as an Error carrying
            // the exception message.
            WarpImportResult.Error("Ошибка разбора профиля: ${e.message}")
        }
    }

    // ── .conf (WireGuard / AmneziaWG) ───────────────────────────────────────

    private fun parseConf(input: String): WarpImportResult {
        // Section names are lowercased, and repeated sections merge into one map. Within a
        // section, a repeated key keeps the last value.
        val sections = HashMap<String, HashMap<String, String>>()
        var current: HashMap<String, String>? = null
        for (raw in input.lines()) {
            // The line is cut at the first '#'. Base64 key values cannot contain that character,
            // so keys survive the cut.
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            if (line.startsWith("[") && line.endsWith("]")) {
                current = sections.getOrPut(line.substring(1, line.length - 1).trim().lowercase()) { HashMap() }
                continue
            }
            val eq = line.indexOf('=')
            // A key line before any section header, or one with nothing before '=', rejects the
            // whole profile. Splitting at the first '=' keeps base64 padding in the value, as in
            // "PrivateKey = abc=".
            if (eq <= 0 || current == null) return WarpImportResult.Error("Строка вне секции или без '=': $line")
            current[line.substring(0, eq).trim().lowercase()] = line.substring(eq + 1).trim()
        }
        val iface = sections["interface"] ?: return WarpImportResult.Error("Нет секции [Interface]")
        val peer = sections["peer"] ?: return WarpImportResult.Error("Нет секции [Peer]")

        val privateKey = iface["privatekey"].orEmpty()
        keyError("PrivateKey", privateKey)?.let { return WarpImportResult.Error(it) }
        val publicKey = peer["publickey"].orEmpty()
        keyError("PublicKey", publicKey)?.let { return WarpImportResult.Error(it) }
        val addresses = iface["address"].orEmpty().split(",").map { it.trim().substringBefore("/") }.filter { it.isNotEmpty() }
        // The first address without ':' is taken as IPv4, so a profile that lists only IPv6
        // addresses is rejected.
        val ipv4 = addresses.firstOrNull { !it.contains(":") }
            ?: return WarpImportResult.Error("В Address нет IPv4-адреса")
        val endpoint = peer["endpoint"].orEmpty()
        endpointError(endpoint)?.let { return WarpImportResult.Error(it) }

        val isAwg = iface.keys.any { it in AWG_KEYS }
        // Every AWG key that is present, except i1 and i2, must parse as a Long. The first one
        // that does not names the error, so "Jc = abc" reports JC.
        val notNumber = (AWG_KEYS - setOf("i1", "i2")).firstOrNull { k -> iface[k]?.let { it.toLongOrNull() == null } == true }
        if (notNumber != null) return WarpImportResult.Error("${notNumber.uppercase()} должен быть числом: ${iface[notNumber]}")
        // Missing parameters default to 0, and H1 to H4 default to 1, 2, 3 and 4. A value that
        // passed the Long check but does not fit an Int becomes 0 through int().
        fun int(k: String) = iface[k]?.toIntOrNull() ?: 0
        fun long(k: String, d: Long) = iface[k]?.toLongOrNull() ?: d
        // The full input text is stored as awgRawConfig. Reserved is read from [Interface] first,
        // then from [Peer].
        val profile = WarpProfile(
            privateKeyBase64 = privateKey,
            clientIpv4 = ipv4,
            clientIpv6 = addresses.firstOrNull { it.contains(":") }.orEmpty(),
            reserved = iface["reserved"] ?: peer["reserved"].orEmpty(),
            dnsServers = iface["dns"].orEmpty(),
            peerPublicKey = publicKey,
            peerEndpoint = endpoint,
            awgJc = int("jc"), awgJmin = int("jmin"), awgJmax = int("jmax"),
            awgS1 = int("s1"), awgS2 = int("s2"),
            awgH1 = long("h1", 1), awgH2 = long("h2", 2), awgH3 = long("h3", 3), awgH4 = long("h4", 4),
            awgI1 = iface["i1"].orEmpty(), awgI2 = iface["i2"].orEmpty(),
            awgRawConfig = input,
            isRegistered = true,
        )
        // The Jmin-not-above-Jmax rule applies only to AmneziaWG profiles; for example, Jmin 50
        // with Jmax 40 is rejected.
        if (isAwg && profile.awgJmin > profile.awgJmax) {
            return WarpImportResult.Error("Jmin (${profile.awgJmin}) больше Jmax (${profile.awgJmax})")
        }
        val type = if (isAwg) ImportedProfileType.AMNEZIA_WG_CONF else ImportedProfileType.WIREGUARD_CONF
        return WarpImportResult.Success(type, profile, "${type.title} · $endpoint")
    }

    // ── Clash / Meta YAML ───────────────────────────────────────────────────

    private fun parseClash(input: String): WarpImportResult {
        // Плоский разбор "ключ: значение" для первого прокси с type: wireguard; вложенный
        // amnezia-wg-option и flow-стиль {a: 1, b: 2} раскладываются в те же ключи.
        val values = HashMap<String, String>()
        // This flag turns on once the current item has type: wireguard. The next "- " item after
        // that ends the scan, so only the first WireGuard proxy is read.
        var inWireguard = false
        for (raw in input.lines()) {
            // A comment needs a space before '#', so a '#' inside a value is kept.
            val line = raw.substringBefore(" #").trimEnd()
            if (line.isBlank()) continue
            val trimmed = line.trim().removePrefix("- ").trim()
            // A flow mapping such as "- {name: wg, type: wireguard, port: 2408}" is split into its
            // "key: value" parts.
            val parts = if (trimmed.startsWith("{")) splitFlow(trimmed.removePrefix("{").removeSuffix("}")) else listOf(trimmed)
            val isNewItem = line.trim().startsWith("- ")
            val fields = parts.mapNotNull { p ->
                val c = p.indexOf(':')
                // Each part is split at its first ':', the key is lowercased, and quotes around
                // the value are trimmed. A header such as "amnezia-wg-option:" has an empty value,
                // so its nested keys fall into the same flat map.
                if (c <= 0) null else p.substring(0, c).trim().lowercase() to p.substring(c + 1).trim().trim('"', '\'')
            }
            // The break must come before the clear. Otherwise the WireGuard item's values would be
            // wiped when the next item starts.
            if (isNewItem && inWireguard) break
            if (isNewItem) values.clear()
            // Within one item, the first non-empty value for a key wins, and later duplicates are
            // ignored.
            fields.forEach { (k, v) -> if (v.isNotEmpty() && !values.containsKey(k)) values[k] = v }
            if (values["type"].equals("wireguard", ignoreCase = true)) inWireguard = true
        }
        if (!inWireguard) return WarpImportResult.Error("В YAML нет прокси с type: wireguard")

        val privateKey = values["private-key"].orEmpty()
        keyError("private-key", privateKey)?.let { return WarpImportResult.Error(it) }
        val publicKey = values["public-key"].orEmpty()
        keyError("public-key", publicKey)?.let { return WarpImportResult.Error(it) }
        val server = values["server"].orEmpty()
        val port = values["port"]?.toIntOrNull() ?: 0
        if (server.isBlank()) return WarpImportResult.Error("Не указан server")
        if (port !in 1..65535) return WarpImportResult.Error("Некорректный port: ${values["port"]}")
        val ipv4 = values["ip"].orEmpty().substringBefore("/")
        if (ipv4.isBlank()) return WarpImportResult.Error("Не указан ip")
        // An IPv6 server is bracketed so the endpoint stays in host:port form. For example,
        // 2001:db8::1 with port 2408 gives [2001:db8::1]:2408.
        val host = if (server.contains(":")) "[$server]" else server
        // A comma list such as [1, 2, 3] keeps its numbers as they are, and a blank value stays
        // blank. A single token is read as a base64 client id and converted through hex.
        val reserved = values["reserved"].orEmpty().trim('[', ']').let { r ->
            if (r.contains(",") || r.isBlank()) r else formatClientIdToReserved(base64ToHex(r))
        }
        // On this path no Jmin/Jmax check runs and awgRawConfig is left unset.
        val profile = WarpProfile(
            clientId = values["client-id"].orEmpty(),
            privateKeyBase64 = privateKey,
            clientIpv4 = ipv4,
            clientIpv6 = values["ipv6"].orEmpty().substringBefore("/"),
            reserved = reserved,
            dnsServers = values["dns"].orEmpty().trim('[', ']'),
            peerPublicKey = publicKey,
            peerEndpoint = "$host:$port",
            awgJc = values["jc"]?.toIntOrNull() ?: 0,
            awgJmin = values["jmin"]?.toIntOrNull() ?: 0,
            awgJmax = values["jmax"]?.toIntOrNull() ?: 0,
            awgS1 = values["s1"]?.toIntOrNull() ?: 0,
            awgS2 = values["s2"]?.toIntOrNull() ?: 0,
            awgH1 = values["h1"]?.toLongOrNull() ?: 1,
            awgH2 = values["h2"]?.toLongOrNull() ?: 2,
            awgH3 = values["h3"]?.toLongOrNull() ?: 3,
            awgH4 = values["h4"]?.toLongOrNull() ?: 4,
            awgI1 = values["i1"].orEmpty(),
            awgI2 = values["i2"].orEmpty(),
            isRegistered = true,
        )
        return WarpImportResult.Success(ImportedProfileType.CLASH_META_YAML, profile, "Clash · ${profile.peerEndpoint}")
    }

    /**
     * Splits at commas that sit outside brackets and braces. Braces are dropped but brackets are
     * kept, so "a: 1, reserved: [1, 2]" gives "a: 1" and " reserved: [1, 2]".
     */
    private fun splitFlow(s: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0
        val cur = StringBuilder()
        for (ch in s) {
            when {
                ch == ',' && depth == 0 -> { out += cur.toString(); cur.clear() }
                else -> {
                    if (ch == '[' || ch == '{') depth++
                    if (ch == ']' || ch == '}') depth--
                    if (ch != '{' && ch != '}') cur.append(ch)
                }
            }
        }
        // The last part is added even when empty. A trailing comma therefore yields an empty part,
        // which the caller drops because it has no ':'.
        out += cur.toString()
        return out
    }

    // ── Cloudflare JSON (ответ регистрации) ─────────────────────────────────

    private fun parseCloudflareJson(input: String): WarpImportResult {
        val root = JSONObject(input)
        // Both a reply wrapped as {"result": {...}} and the bare registration object are accepted.
        val result = root.optJSONObject("result") ?: root
        val config = result.optJSONObject("config")
            ?: return WarpImportResult.Error("В JSON нет объекта config")
        // The private key is looked up on the root first, then inside result.
        val privateKey = root.optString("private_key", result.optString("private_key", ""))
        keyError("private_key", privateKey)?.let { return WarpImportResult.Error(it) }
        val peer = config.optJSONArray("peers")?.optJSONObject(0)
            ?: return WarpImportResult.Error("В config нет peers")
        val publicKey = peer.optString("public_key", "")
        keyError("public_key", publicKey)?.let { return WarpImportResult.Error(it) }
        val addrs = config.optJSONObject("interface")?.optJSONObject("addresses")
        val ipv4 = addrs?.optString("v4", "").orEmpty()
        if (ipv4.isBlank()) return WarpImportResult.Error("В config нет адреса v4")
        val ep = peer.optJSONObject("endpoint")
        // endpoint.v4 is used when it has a valid port; otherwise endpoint.host is used. Whichever
        // is chosen is validated again on the next line.
        val endpoint = ep?.optString("v4", "")?.takeIf { endpointError(it) == null } ?: ep?.optString("host", "").orEmpty()
        endpointError(endpoint)?.let { return WarpImportResult.Error(it) }
        val clientId = config.optString("client_id", "")
        val account = result.optJSONObject("account")
        val plus = account?.optBoolean("warp_plus", false) ?: false
        // isRegistered holds only when the reply carries a non-blank id. The account id falls back
        // to that same id.
        val profile = WarpProfile(
            accountId = account?.optString("id", "").orEmpty().ifBlank { result.optString("id", "") },
            token = result.optString("token", ""),
            clientId = clientId,
            licenseKey = account?.optString("license", "").orEmpty(),
            isWarpPlus = plus,
            entitlement = WarpEntitlement.fromType(account?.optString("account_type"), plus),
            privateKeyBase64 = privateKey,
            clientIpv4 = ipv4,
            clientIpv6 = addrs?.optString("v6", "").orEmpty(),
            reserved = formatClientIdToReserved(base64ToHex(clientId)),
            peerPublicKey = publicKey,
            peerEndpoint = endpoint,
            apiEndpoint = root.optString("api_endpoint", "").ifBlank { null },
            isRegistered = result.optString("id", "").isNotBlank(),
        )
        // The license key is passed on as a separate value only when the account has one.
        return WarpImportResult.Success(
            ImportedProfileType.CLOUDFLARE_JSON, profile, "Cloudflare · $endpoint",
            profile.licenseKey.ifBlank { null }
        )
    }

    // ── Проверки ─────────────────────────────────────────────────────────────

    private fun keyError(name: String, key: String): String? {
        // A blank key fails here, before any decoding.
        if (key.isBlank()) return "Не указан $name"
        // A key must decode to exactly 32 bytes, which is normally 44 base64 characters ending in
        // one '='. Text that cannot be decoded counts as failing.
        val bytes = try { Base64.decode(key, Base64.DEFAULT) } catch (_: IllegalArgumentException) { null }
        return if (bytes == null || bytes.size != 32) "$name не является 32-байтовым ключом base64" else null
    }

    private fun endpointError(endpoint: String): String? {
        if (endpoint.isBlank()) return "Не указан Endpoint"
        // The port is the text after the last ':'. For example, "host.example:2408" gives 2408,
        // while text without any ':' gives "" and fails.
        val port = endpoint.substringAfterLast(":", "").toIntOrNull()
        if (port == null || port !in 1..65535) return "Endpoint без корректного порта: $endpoint"
        return null
    }

    /**
     * Text that cannot be decoded gives an empty string instead of failing the import.
     */
    private fun base64ToHex(s: String): String = try {
        Base64.decode(s, Base64.DEFAULT).joinToString("") { "%02x".format(it) }
    } catch (_: IllegalArgumentException) { "" }
}
