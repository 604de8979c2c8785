/*
 * Three protocol modes that settings code chooses between.
 */
package com.dornelio.tgproxy.ui

enum class SettingsProtocolMode {
    MTPROTO,
    SOCKS5,
    VPN,
}
