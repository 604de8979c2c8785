/*
 * Two composable icons draw stroked line art on a Canvas, using a 24-unit design grid scaled to
 * the real size. Each icon turns its stroke width into pixels and caches a rounded Stroke and one
 * reusable Path across recompositions. It adds a content description through semantics only when
 * one is given. On every draw pass it rebuilds the path from scratch, strokes it, and then draws
 * one extra circle.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Draws four corner brackets, four ticks at the middle of each edge, a baseline at y 18.5 with a
 * zigzag ridge above it that drops from its two peaks back to the baseline, and a circle at (16,
 * 6) with four short ticks around it.
 */
@Composable
fun DornelioIconWallpaper(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = "Обои и видоискатель",
) {
    val density = LocalDensity.current
    // Keyed on both density and strokeWidth, so a change in either recomputes the value; 1.5.dp at
    // density 2.0 gives 3 px.
    val strokePx = remember(density, strokeWidth) {
        with(density) { strokeWidth.toPx() }
    }
    val stroke = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }
    // A null description yields a plain Modifier, so no description is attached.
    val semHost = remember(contentDescription) {
        if (contentDescription != null) {
            Modifier.semantics { this.contentDescription = contentDescription }
        } else {
            Modifier
        }
    }
    Canvas(modifier.then(semHost)) {
        val w = size.width
        val h = size.height
        // A zero or negative size skips drawing entirely.
        if (w <= 0f || h <= 0f) return@Canvas
        // The axes scale independently, so a non-square size stretches the art; a 48 by 24 px
        // canvas gives sx 2 and sy 1.
        val sx = w / 24f
        val sy = h / 24f
        // The cached Path outlives each draw pass, so without this reset every redraw would add
        // another copy of the segments.
        path.reset()
        path.moveTo(2.5f * sx, 7.5f * sy)
        path.lineTo(2.5f * sx, 3.5f * sy)
        path.lineTo(7.5f * sx, 3.5f * sy)
        path.moveTo(16.5f * sx, 3.5f * sy)
        path.lineTo(21.5f * sx, 3.5f * sy)
        path.lineTo(21.5f * sx, 7.5f * sy)
        path.moveTo(2.5f * sx, 16.5f * sy)
        path.lineTo(2.5f * sx, 20.5f * sy)
        path.lineTo(7.5f * sx, 20.5f * sy)
        path.moveTo(16.5f * sx, 20.5f * sy)
        path.lineTo(21.5f * sx, 20.5f * sy)
        path.lineTo(21.5f * sx, 16.5f * sy)
        path.moveTo(12f * sx, 2f * sy)
        path.lineTo(12f * sx, 3.8f * sy)
        path.moveTo(12f * sx, 20.2f * sy)
        path.lineTo(12f * sx, 22f * sy)
        path.moveTo(2f * sx, 12f * sy)
        path.lineTo(3.8f * sx, 12f * sy)
        path.moveTo(20.2f * sx, 12f * sy)
        path.lineTo(22f * sx, 12f * sy)
        path.moveTo(3.5f * sx, 18.5f * sy)
        path.lineTo(20.5f * sx, 18.5f * sy)
        // The pen jumps back to the baseline's start so the ridge begins at the same corner as the
        // baseline.
        path.moveTo(3.5f * sx, 18.5f * sy)
        path.lineTo(8.5f * sx, 11f * sy)
        path.lineTo(13f * sx, 15.5f * sy)
        path.lineTo(17.5f * sx, 9.5f * sy)
        path.lineTo(20.5f * sx, 15f * sy)
        path.moveTo(8.5f * sx, 11f * sy)
        path.lineTo(10.5f * sx, 18.5f * sy)
        path.moveTo(17.5f * sx, 9.5f * sy)
        path.lineTo(15.5f * sx, 18.5f * sy)
        // The tick ends land on the circle's edge: for example 6 minus radius 1.7 gives 4.3, where
        // the top tick stops.
        path.moveTo(16f * sx, 3.5f * sy)
        path.lineTo(16f * sx, 4.3f * sy)
        path.moveTo(18.5f * sx, 6f * sy)
        path.lineTo(17.7f * sx, 6f * sy)
        path.moveTo(16f * sx, 8.5f * sy)
        path.lineTo(16f * sx, 7.7f * sy)
        path.moveTo(13.5f * sx, 6f * sy)
        path.lineTo(14.3f * sx, 6f * sy)
        drawPath(path, color, style = stroke)
        // The radius uses sx only, so on a stretched canvas the circle follows the width.
        drawCircle(
            color,
            radius = 1.7f * sx,
            center = Offset(16f * sx, 6f * sy),
            style = stroke,
        )
    }
}

/**
 * Draws a pulse line that starts low at the left, spikes up to y 7.2 and settles at 12.4 on the
 * right, with edge ticks and a faint circle at the centre.
 */
@Composable
fun DornelioIconTrafficPulse(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = "Пульс трафика и квантовая осциллограмма",
) {
    val density = LocalDensity.current
    val strokePx = remember(density, strokeWidth) {
        with(density) { strokeWidth.toPx() }
    }
    val stroke = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }
    val semHost = remember(contentDescription) {
        if (contentDescription != null) {
            Modifier.semantics { this.contentDescription = contentDescription }
        } else {
            Modifier
        }
    }
    Canvas(modifier.then(semHost)) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas
        val sx = w / 24f
        val sy = h / 24f
        path.reset()
        path.moveTo(2.5f * sx, 17.5f * sy)
        path.lineTo(4.8f * sx, 17.5f * sy)
        path.lineTo(6.5f * sx, 12.3f * sy)
        path.lineTo(9.6f * sx, 18.5f * sy)
        path.lineTo(11.3f * sx, 7.2f * sy)
        path.lineTo(13.7f * sx, 15.6f * sy)
        path.lineTo(18.4f * sx, 12.4f * sy)
        path.lineTo(21.5f * sx, 12.4f * sy)
        path.moveTo(12f * sx, 2f * sy)
        path.lineTo(12f * sx, 3.6f * sy)
        path.moveTo(12f * sx, 20.4f * sy)
        path.lineTo(12f * sx, 22f * sy)
        path.moveTo(2f * sx, 12f * sy)
        path.lineTo(3.6f * sx, 12f * sy)
        path.moveTo(20.4f * sx, 12f * sy)
        path.lineTo(22f * sx, 12f * sy)
        drawPath(path, color, style = stroke)
        // Drawn at 0.55 alpha with a stroke 0.85 times as thick, this circle builds its Stroke on
        // each draw instead of using a cached one.
        drawCircle(
            color,
            radius = 1.8f * sx,
            center = Offset(12f * sx, 12f * sy),
            alpha = 0.55f,
            style = Stroke(width = strokePx * 0.85f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
