/*
 * Holds one bundled server entry whose raw config text is parsed on demand into a WarpProfile.
 */
package com.dornelio.tgproxy.core

data class BuiltinVpnServerItem(
    val id: String,
    val name: String,
    val countryCode: String,
    val endpoint: String,
    val isTel: Boolean = false,
    val speedLimitText: String? = if (isTel) "Лимит 25 Мбит/с" else null,
    val isAnycast: Boolean = false,
    val rawConfig: String
) {
    fun parseProfile(): WarpProfile? {
        // Any parse result other than Success yields null.
        return (WarpProfileParser.parse(rawConfig) as? WarpImportResult.Success)?.profile
    }
}
