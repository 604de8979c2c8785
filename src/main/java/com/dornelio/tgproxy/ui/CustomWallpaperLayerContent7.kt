/*
 * Keeps the whole argument list of customWallpaperLayerContent7 as fields and exposes it as a
 * (Composer, Int) -> Unit that reruns the composable with the composer and int it is given.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Calls customWallpaperLayerContent7 with the captured arguments and the composer it is given.
class CustomWallpaperLayerContent7(
    val text: String,
    val secondText: String,
    val image: WallpaperImage,
    val firstValue: Float,
    val secondValue: Float,
    val firstFlag: Boolean,
    val thirdValue: Float,
    val secondFlag: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedFlags: Int) {
        // Three Float and two Boolean values share types here, so the compiler would not catch a
        // reordering against the function's parameters.
        customWallpaperLayerContent7(text, secondText, image, firstValue, secondValue, firstFlag, thirdValue, secondFlag, modifier, changed, defaults, composer, changedFlags)
    }
}
