package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.BuiltinVpnServerItem
import com.dornelio.tgproxy.core.ImportedProfileType

/**
 * Преобразует встроенный сервер в сохранённый профиль WARP.
 * Если DNS из настроек не заданы, используются DNS Cloudflare.
 */
fun BuiltinVpnServerItem.toWarpSavedProfile(): WarpSavedProfile {
    val app = DornelioApplication.instance
    // An empty DNS list joins to "", which ifBlank replaces with the Cloudflare pair.
    val dnsString = app.config.effectiveVpnDnsIpv4.joinToString(", ").ifBlank {
        "1.1.1.1, 1.0.0.1"
    }
    return WarpSavedProfile(
        id,
        name,
        ImportedProfileType.AMNEZIA_WG_CONF,
        endpoint,
        dnsString,
        rawConfig,
        true,
        0L,
        false,
        origin = WarpProfileOrigin.BUILTIN
    )
}
