package com.dornelio.tgproxy.ui

/**
 * Two analytics tabs, each carrying the display label shown for it.
 */
enum class AnalyticsTab(val label: String) {
    SOCKS5("SOCKS5 (Cloudflare)"),
    MTPROTO("MTProto (DC & CDN)")
}
