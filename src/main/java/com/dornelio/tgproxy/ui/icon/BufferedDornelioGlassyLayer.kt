package com.dornelio.tgproxy.ui.icon

import android.graphics.BlurMaskFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin

/**
 * The path and paints AnimatedCyberAegis reuses on every frame, so drawing a frame allocates no
 * Path or Paint. Shared state: only the UI thread draws with it.
 */
internal object BufferedDornelioGlassyLayer {
    /** Scratch path; each frame resets it and adds the scaled outline. */
    val cachedDisconnectingPath = Path()

    /** The blurred glow stroke drawn under the outline while the shield beats. */
    val cyberBeatPaint = strokePaint()

    /** The sharp outline stroke. */
    val cyberDornelioGlassyPaint = strokePaint()

    /** Blur radius in pixels at sigma 1. */
    private const val BEAT_BLUR_PX = 12f

    private fun strokePaint() = Paint().apply {
        isAntiAlias = true
        style = PaintingStyle.Stroke
        strokeCap = StrokeCap.Round
        strokeJoin = StrokeJoin.Round
    }

    /**
     * Sets the glow for one frame. [sigma] must be above 0 (the caller skips the glow at 0); it
     * scales the blur and widens the stroke from the width of the last outline pass.
     */
    fun refreshBeatPaint(sigma: Float, color: Color) {
        cyberBeatPaint.color = color
        cyberBeatPaint.strokeWidth = cyberDornelioGlassyPaint.strokeWidth * (2f + sigma)
        cyberBeatPaint.asFrameworkPaint().maskFilter = BlurMaskFilter(BEAT_BLUR_PX * sigma, BlurMaskFilter.Blur.NORMAL)
    }

    /** Sets the outline's width in pixels and its colour. */
    fun refreshDornelioGlassyPaint(strokeWidthPx: Float, color: Color) {
        cyberDornelioGlassyPaint.strokeWidth = strokeWidthPx
        cyberDornelioGlassyPaint.color = color
    }
}
