/*
 * Two composable icons draw line art on a Canvas from coordinates laid out on a 24-by-24 grid.
 * Both remember a round-capped Stroke keyed on width and density, plus one Path reused across
 * draws. On each draw the grid is scaled by the smaller canvas side and centered, the path is
 * reset and rebuilt, stroked once, and then a filled circle is added. Color defaults to the
 * theme's primary protocol color.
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import kotlin.math.min

// Diagnostic icons, each drawn as stroked paths with a filled dot on a 24-unit grid.

@Composable
fun DiagAntennaIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // Pixel width depends on density, so both are keys; otherwise a density change would keep the
    // old pixel width.
    val stroke = remember(strokeWidth, density) {
        Stroke(
            width = with(density) { strokeWidth.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // The same Path survives recompositions and draw passes, so it must be reset before rebuilding
    // or earlier segments would pile up.
    val path = remember { Path() }
    Canvas(modifier = modifier) {
        // A 48 by 32 canvas gives scale 32/24 ≈ 1.33 and a 32 px icon; ox = (48 - 32) / 2 = 8 and
        // oy = 0, so it sits centered horizontally.
        val scale = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * scale) / 2f
        val oy = (size.height - 24f * scale) / 2f
        fun x(v: Float) = ox + v * scale
        fun y(v: Float) = oy + v * scale
        path.reset()
        // Both mast legs form one open polyline through the apex, and the next segment extends the
        // mast up to the dot.
        path.moveTo(x(4.5f), y(21.5f)); path.lineTo(x(9f), y(6.5f)); path.lineTo(x(13.5f), y(21.5f))
        path.moveTo(x(9f), y(6.5f)); path.lineTo(x(9f), y(3f))
        path.moveTo(x(5.8f), y(17f)); path.lineTo(x(12.2f), y(17f))
        path.moveTo(x(7.2f), y(12f)); path.lineTo(x(10.8f), y(12f))
        // Cross braces of the mast, then three signal arcs growing outward.
        path.moveTo(x(5.8f), y(17f)); path.lineTo(x(10.8f), y(12f))
        path.moveTo(x(12.2f), y(17f)); path.lineTo(x(7.2f), y(12f))
        // Each moveTo starts a separate subpath, so the arcs never join the mast strokes.
        path.moveTo(x(11.5f), y(2f)); path.cubicTo(x(13.5f), y(4.5f), x(13.5f), y(6f), x(12f), y(7.5f))
        path.moveTo(x(14.5f), y(1.2f)); path.cubicTo(x(17.5f), y(4.8f), x(17.5f), y(7.5f), x(15.5f), y(10.5f))
        path.moveTo(x(17.8f), y(0.8f)); path.cubicTo(x(22f), y(5.2f), x(22f), y(9.5f), x(19f), y(13.5f))
        drawPath(path, color, style = stroke)
        // The dot's radius is 0.85 grid units, centered on the mast tip at (9, 3).
        drawCircle(color, 0.85f * scale, Offset(x(9f), y(3f)))
    }
}

@Composable
fun DiagBufferbloatIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val stroke = remember(strokeWidth, density) {
        Stroke(
            width = with(density) { strokeWidth.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    val path = remember { Path() }
    Canvas(modifier = modifier) {
        val scale = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * scale) / 2f
        val oy = (size.height - 24f * scale) / 2f
        fun x(v: Float) = ox + v * scale
        fun y(v: Float) = oy + v * scale
        path.reset()
        path.moveTo(x(9f), y(5f)); path.lineTo(x(15f), y(5f))
        // The flask outline is one continuous subpath: neck, left side, rounded bottom corners via
        // cubics, then the right side back up to the neck at (14, 5).
        path.moveTo(x(10f), y(5f)); path.lineTo(x(10f), y(9f)); path.lineTo(x(5f), y(19.5f))
        path.cubicTo(x(4.5f), y(20.8f), x(5.5f), y(21f), x(7f), y(21f))
        path.lineTo(x(17f), y(21f))
        path.cubicTo(x(18.5f), y(21f), x(19.5f), y(20.8f), x(19f), y(19.5f))
        path.lineTo(x(14f), y(9f)); path.lineTo(x(14f), y(5f))
        path.moveTo(x(7f), y(18.5f)); path.lineTo(x(17f), y(18.5f))
        // Fill level marks inside the flask.
        path.moveTo(x(8.5f), y(15f)); path.lineTo(x(15.5f), y(15f))
        path.moveTo(x(9.8f), y(11.5f)); path.lineTo(x(14.2f), y(11.5f))
        path.moveTo(x(10.5f), y(7.5f)); path.lineTo(x(13.5f), y(7.5f))
        // Small curls leave both ends of the rim line at y 5.
        path.moveTo(x(9f), y(5f)); path.cubicTo(x(7.5f), y(5.2f), x(7f), y(6.5f), x(7.2f), y(7.2f))
        path.moveTo(x(15f), y(5f)); path.cubicTo(x(16.5f), y(5.2f), x(17f), y(6.5f), x(16.8f), y(7.2f))
        path.moveTo(x(12f), y(0.8f)); path.lineTo(x(12f), y(3f))
        drawPath(path, color, style = stroke)
        // The dot has a 0.75 grid-unit radius at (12, 4.2), just below the short vertical line
        // that ends at y 3.
        drawCircle(color, 0.75f * scale, Offset(x(12f), y(4.2f)))
    }
}
