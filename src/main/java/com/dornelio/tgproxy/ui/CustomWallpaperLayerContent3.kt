package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Calls customWallpaperLayerContent3 with the captured arguments and the composer it is given.
class CustomWallpaperLayerContent3(
    val text: String,
    val image: WallpaperImage,
    val firstValue: Float,
    val flag: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * The argument order must match customWallpaperLayerContent3. The captured changed and
     * defaults come before the caller's composer and changedFlags.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        customWallpaperLayerContent3(text, image, firstValue, flag, modifier, changed, defaults, composer, changedFlags)
    }
}
