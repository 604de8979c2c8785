/*
 * Lists the three home screen tabs, in declaration order.
 */
package com.dornelio.tgproxy.ui

enum class HomeScreenTab {
    MTPROTO,
    SOCKS5,
    VPN,
}
