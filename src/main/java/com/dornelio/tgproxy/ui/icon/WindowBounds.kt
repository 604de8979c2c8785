package com.dornelio.tgproxy.ui.icon

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.WindowManager

/**
 * The bounds of the app's window in screen pixels. Before API 30 (or without a window service) the
 * display size from the resources stands in, with its top at 0.
 */
internal fun getWindowBounds(context: Context): Rect {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.getSystemService(WindowManager::class.java)?.let { return it.currentWindowMetrics.bounds }
    }
    val metrics = context.resources.displayMetrics
    return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
}
