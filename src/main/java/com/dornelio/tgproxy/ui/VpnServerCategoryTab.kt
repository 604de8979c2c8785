/*
 * Defines the server category tabs, each tied to a string resource for its title.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.R

internal enum class VpnServerCategoryTab(
    val titleRes: Int,
) {
    ALL(R.string.vpn_server_tab_all),
    TELEGRAM(R.string.vpn_server_tab_telegram),
    ANYCAST(R.string.vpn_server_tab_anycast),
}
