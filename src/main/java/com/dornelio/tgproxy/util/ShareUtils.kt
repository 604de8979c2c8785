/*
 * Adds a Context extension that shares the app's share text as plain text through a system
 * chooser, launched with FLAG_ACTIVITY_NEW_TASK so contexts outside an activity can start it.
 */
package com.dornelio.tgproxy.util

import android.content.Context
import android.content.Intent
import com.dornelio.tgproxy.R

/**
 * 分享应用文本
 */
fun Context.shareApp() {
    val shareText = getString(R.string.share_app_text)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    try {
        val chooser = Intent.createChooser(intent, getString(R.string.share_app_chooser_title))
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(chooser)
    } catch (e: Exception) {
    }
}
