/*
 * Provides a squircle Shape by sampling points around the superellipse and joining them into a
 * closed polygon sized to the layout bounds.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/** A superellipse (|x|^4 + |y|^4 = 1) filling the bounds: the launcher's squircle mask. */
object SquircleShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path()
        val rx = size.width / 2f
        val ry = size.height / 2f
        // The loop runs from 0 through steps inclusive, so the 97th point lands on the first one
        // and the outline closes without a seam.
        val steps = 96
        for (i in 0..steps) {
            val t = 2.0 * Math.PI * i / steps
            val c = cos(t)
            val s = sin(t)
            // The signed square root of cos and sin gives points where |x|^4 + |y|^4 = cos² + sin²
            // = 1. For example, at t = π/4, c ≈ 0.707 and √c ≈ 0.841, so x ≈ rx·1.841, which is
            // well toward the corner, past a circle's 1.707.
            val x = rx + rx * (sign(c) * abs(c).pow(0.5)).toFloat()
            val y = ry + ry * (sign(s) * abs(s).pow(0.5)).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        return Outline.Generic(path)
    }
}
