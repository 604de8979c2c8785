/*
 * Enumerates the four strategies for automatic VPN selection, each with an id equal to its
 * constant name plus title and subtitle string resources. No entry passes the plain-text title or
 * subtitle, so both always stay empty.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.R

enum class VpnAutoSelectStrategy(
    val id: String,
    val titleRes: Int,
    val subtitleRes: Int,
    val title: String = "",
    val subtitle: String = ""
) {
    TEL_FIRST(
        "TEL_FIRST",
        R.string.vpn_auto_strat_tel_title,
        R.string.vpn_auto_strat_tel_sub
    ),
    LOWEST_PING(
        "LOWEST_PING",
        R.string.vpn_auto_strat_ping_title,
        R.string.vpn_auto_strat_ping_sub
    ),
    ANYCAST_FIRST(
        "ANYCAST_FIRST",
        R.string.vpn_auto_strat_anycast_title,
        R.string.vpn_auto_strat_anycast_sub
    ),
    CUSTOM_ORDER(
        "CUSTOM_ORDER",
        R.string.vpn_auto_strat_custom_title,
        R.string.vpn_auto_strat_custom_sub
    )
}
