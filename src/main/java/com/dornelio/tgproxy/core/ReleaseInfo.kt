package com.dornelio.tgproxy.core

/** A release of the app from the update feed, and the version installed when it was fetched. */
data class ReleaseInfo(
    val versionName: String,
    val installedVersionName: String,
    /** The release-wide APK (the universal build), and the release page. */
    val downloadUrl: String? = null,
    val htmlUrl: String? = null,
    val changelog: String = "",
    /** The universal build's published SHA-256, and the hashes the release notes list. */
    val expectedSha256: String? = null,
    val expectedSha256List: List<String> = emptyList(),
    val assets: List<ReleaseApkAsset> = emptyList(),
) {
    /** True when the release's dotted version is above the installed one ("2.2.0" > "2.1.3"). */
    fun isUpdateAvailable(): Boolean {
        val a = versionName.trimStart('v').split('.').map { it.toIntOrNull() ?: 0 }
        val b = installedVersionName.trimStart('v').split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
