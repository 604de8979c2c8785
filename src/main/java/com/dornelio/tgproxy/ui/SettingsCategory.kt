/*
 * Five settings categories, each holding the string resource id for its title, with ALL listed
 * first.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.R

enum class SettingsCategory(val titleRes: Int) {
    ALL(R.string.settings_category_all),
    NETWORK(R.string.settings_category_network),
    UPLINK(R.string.settings_category_uplink),
    SYSTEM(R.string.settings_category_system),
    MISC(R.string.settings_category_other)
}
