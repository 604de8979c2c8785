package com.dornelio.tgproxy.service

import androidx.annotation.StringRes
import java.io.File

/** Where the update download stands; the update screen draws it. */
sealed class DownloadStatus {
    data object Idle : DownloadStatus()
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long) : DownloadStatus() {
        /** 0..1, or -1 while the size is unknown. */
        val progress: Float get() = if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes else -1f
    }
    data object Verifying : DownloadStatus()
    /** Downloaded and its SHA-256 matched one the release publishes. */
    data class ReadyToInstall(val file: File, val sha256: String) : DownloadStatus()
    data class Error(@StringRes val messageRes: Int, val detail: String = "") : DownloadStatus()
}
