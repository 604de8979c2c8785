package com.dornelio.tgproxy.core

/** One APK file of a release, with the SHA-256 the feed publishes for it (if any). */
data class ReleaseApkAsset(
    val apkType: ApkType,
    val downloadUrl: String,
    val sha256: String?,
    val name: String = "",
    val size: Long = 0L,
)
