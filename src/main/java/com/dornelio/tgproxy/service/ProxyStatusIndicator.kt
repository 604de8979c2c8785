/*
 * Pairs each of three proxy states with a status icon drawable and a packed color value for
 * display.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.R

enum class ProxyStatusIndicator(
    val iconRes: Int,
    val color: Int
) {
    GREEN(
        R.drawable.ic_stat_proxy_connected,
        -0xef467f
    ),
    YELLOW(
        R.drawable.ic_stat_proxy_warning,
        -0xa61f5
    ),
    RED(
        R.drawable.ic_stat_proxy_error,
        -0x10bbbc
    )
}
