/*
 * Supplies Compose blur effects whose radius follows a 0 to 1 progress value, scaled by display
 * density up to 16 density-independent pixels. Platform blur needs API 31, so below that every
 * result is null. The full-strength effect is built once at construction. Intermediate radii are
 * rounded to even pixel counts, so consecutive calls with the same rounded radius reuse one cached
 * effect.
 */
package com.dornelio.tgproxy.ui

import android.graphics.Shader
import android.os.Build
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import kotlin.math.roundToInt
import android.graphics.RenderEffect as AndroidRenderEffect

internal class RenderEffectBlurCache(private val density: Float) {
    private var lastQuantizedPx: Int = -1

    var fullBlurEffect: RenderEffect? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
            val fullPx = 16f * density
            AndroidRenderEffect.createBlurEffect(fullPx, fullPx, Shader.TileMode.CLAMP).asComposeRenderEffect()
        } catch (_: Throwable) {
            null
        }
    } else {
        null
    }

    private var cachedEffect: RenderEffect? = null

    fun getBlurEffect(progress: Float): RenderEffect? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        // Near the ends of the range, progress snaps to no blur or to the prebuilt full effect
        // instead of creating new objects.
        if (progress <= 0.02f) return null
        if (progress >= 0.98f) return fullBlurEffect

        // Round the radius to an even pixel count so nearby progress values share one effect
        val radiusPx = 16f * progress * density
        // Example: at density 2.75, progress 0.50 gives 22 px and progress 0.51 gives 22.44 px;
        // both halve and round to 11, so both use radius 22 and the second call hits the cache.
        val quantizedRadiusPx = ((radiusPx / 2f).roundToInt() * 2)
        // An even result is either 0 or at least 2, so this catches radii that round to zero, such
        // as 0.8 px at density 1 and progress 0.05.
        if (quantizedRadiusPx <= 1) return null
        if (quantizedRadiusPx == lastQuantizedPx && cachedEffect != null) return cachedEffect

        lastQuantizedPx = quantizedRadiusPx
        return try {
            AndroidRenderEffect.createBlurEffect(
                quantizedRadiusPx.toFloat(),
                quantizedRadiusPx.toFloat(),
                Shader.TileMode.CLAMP
            ).asComposeRenderEffect().also { cachedEffect = it }
        } catch (_: Throwable) {
            null
        }
    }
}
