/*
 * Enumerates the three VPN auto-selection categories, each pairing an id equal to its constant
 * name with title and description string resources; no entry passes the plain-text title or
 * description, so both stay empty.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.R

enum class VpnAutoCategory(
    val id: String,
    val titleRes: Int,
    val descriptionRes: Int,
    val title: String = "",
    val description: String = ""
) {
    TEL(
        "TEL",
        R.string.vpn_auto_cat_tel_title,
        R.string.vpn_auto_cat_tel_desc
    ),
    ANYCAST(
        "ANYCAST",
        R.string.vpn_auto_cat_anycast_title,
        R.string.vpn_auto_cat_anycast_desc
    ),
    DEDICATED(
        "DEDICATED",
        R.string.vpn_auto_cat_dedicated_title,
        R.string.vpn_auto_cat_dedicated_desc
    )
}
