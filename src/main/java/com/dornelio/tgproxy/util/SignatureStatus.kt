/*
 * Holds the three verdicts SignatureVerifier returns for the installed app or an APK file.
 */
package com.dornelio.tgproxy.util

enum class SignatureStatus {
    OFFICIAL_RELEASE,
    DEBUG_BUILD,
    UNOFFICIAL_MODIFIED
}
