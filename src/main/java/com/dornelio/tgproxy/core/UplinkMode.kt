/*
 * Defines the two selectable uplink transports, each holding only a display name and a subtitle.
 */
package com.dornelio.tgproxy.core

enum class UplinkMode(
    val displayName: String,
    val subtitle: String
) {
    WORKER(
        displayName = "Cloudflare Worker · WSS",
        subtitle = "Классический режим туннелирования. Надежный WebSocket-транспорт через Cloudflare Workers"
    ),
    AWG(
        displayName = "WARP AmneziaWG",
        subtitle = "Замаскированный протокол WireGuard Anycast с защитой от блокировок через QUIC"
    )
}
