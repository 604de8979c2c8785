/*
 * Stores a fixed set of arguments and exposes them as a (Composer, Int) -> Unit, so code holding
 * only a composer and an int can run customWallpaperLayerContent2 again with the same inputs.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Calls customWallpaperLayerContent2 with the captured arguments and the composer it is given.
class CustomWallpaperLayerContent2(
    val text: String,
    val secondText: String,
    val image: WallpaperImage,
    val longValue: Long,
    val flag: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // text and secondText are both String, so swapping them here would still compile.
        customWallpaperLayerContent2(text, secondText, image, longValue, flag, modifier, changed, defaults, composer, changedFlags)
    }
}
