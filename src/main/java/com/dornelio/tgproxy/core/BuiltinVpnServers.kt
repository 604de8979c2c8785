/*
 * Builds the fixed list of built-in VPN gateways. Each entry gets an endpoint from its host and
 * port, plus a full tunnel config text with that endpoint written into its Peer section. The host
 * override replaces every entry's host but keeps each port, so all entries then point at one
 * machine. Lookups by id fall back to the default gateway.
 */
package com.dornelio.tgproxy.core

/**
 * Встроенные шлюзы WARP (AmneziaWG). Адрес хоста всех шлюзов можно подменить системным
 * свойством `dornelio.vpn.endpointHost` (тесты направляют его на эту машину).
 */
object BuiltinVpnServers {
    const val AUTO_SERVER_ID = "builtin_auto"

    /**
     * Read once when the object is first initialised, and a blank value counts as unset, so
     * setting the property later does not change entries already built.
     */
    private val HOST_OVERRIDE: String? = System.getProperty("dornelio.vpn.endpointHost")?.takeIf { it.isNotBlank() }
    private const val PEER_PUBLIC_KEY = "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo="
    private const val CLIENT_PRIVATE_KEY = "yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs="

    private fun server(
        id: String, name: String, countryCode: String, host: String, port: Int,
        isTel: Boolean = false, isAnycast: Boolean = false
    ): BuiltinVpnServerItem {
        // The same endpoint string goes into both the item and its config text, so the two always
        // agree.
        val endpoint = "${HOST_OVERRIDE ?: host}:$port"
        return BuiltinVpnServerItem(
            id = id, name = name, countryCode = countryCode, endpoint = endpoint,
            isTel = isTel, isAnycast = isAnycast, rawConfig = awgIni(endpoint)
        )
    }

    /**
     * The config text is built per server, and only its Endpoint line differs between entries.
     */
    private fun awgIni(endpoint: String) = """
        [Interface]
        PrivateKey = $CLIENT_PRIVATE_KEY
        Address = 172.16.0.2/32, 2606:4700:110:8a36:df92:102a:9602:fa18/128
        DNS = 1.1.1.1, 1.0.0.1
        MTU = 1280
        Jc = 4
        Jmin = 40
        Jmax = 70
        S1 = 0
        S2 = 0
        H1 = 1
        H2 = 2
        H3 = 3
        H4 = 4

        [Peer]
        PublicKey = $PEER_PUBLIC_KEY
        AllowedIPs = 0.0.0.0/0, ::/0
        Endpoint = $endpoint
        PersistentKeepalive = 25
    """.trimIndent()

    val SERVER_BUILTIN_DEFAULT = server("builtin_default", "По умолчанию", "GLOBAL", "162.159.195.1", 4500, isAnycast = true)
    val SERVER_BUILTIN_ALT = server("builtin_alt", "Альтернативный", "GLOBAL", "162.159.195.2", 2408, isAnycast = true)
    val SERVER_BUILTIN_NL = server("builtin_nl", "Нидерланды", "NL", "188.114.96.2", 1701)
    val SERVER_BUILTIN_DE = server("builtin_de", "Германия", "DE", "188.114.97.1", 8854)
    val SERVER_BUILTIN_FI = server("builtin_fi", "Финляндия", "FI", "188.114.96.3", 3138)
    val SERVER_BUILTIN_TEL_FI = server("builtin_tel_fi", "TEL Финляндия", "FI", "188.114.97.3", 7559, isTel = true)

    /**
     * Callers see the servers in this order. AUTO_SERVER_ID matches none of these ids, so getById
     * returns the default server for it.
     */
    val ALL: List<BuiltinVpnServerItem> = listOf(
        SERVER_BUILTIN_DEFAULT,
        SERVER_BUILTIN_ALT,
        SERVER_BUILTIN_NL,
        SERVER_BUILTIN_DE,
        SERVER_BUILTIN_FI,
        SERVER_BUILTIN_TEL_FI,
    )

    /** Сервер по id; неизвестный id — сервер по умолчанию. */
    fun getById(id: String?): BuiltinVpnServerItem = ALL.firstOrNull { it.id == id } ?: SERVER_BUILTIN_DEFAULT
}
