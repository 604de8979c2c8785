/*
 * Holds one decoded wallpaper bitmap with its key, width, height and byte size.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.ui.graphics.ImageBitmap

class WallpaperImage(
    val key: String,
    val bitmap: ImageBitmap,
    val width: Int,
    val height: Int,
    val fileSizeBytes: Long
)
