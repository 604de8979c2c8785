/*
 * Outcome of a WARP import: only a license key, a parsed profile with summary and optional key, or
 * an error message.
 */
package com.dornelio.tgproxy.core

sealed class WarpImportResult {
    data class LicenseKeyOnly(val licenseKey: String) : WarpImportResult()

    data class Success(
        val type: ImportedProfileType,
        val profile: WarpProfile,
        val summary: String,
        val licenseKey: String? = null
    ) : WarpImportResult()

    data class Error(val message: String) : WarpImportResult()
}
