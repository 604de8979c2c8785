package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// ═════════════════════════════════════════════════════════════════════════════
//  Report-diagnostics iconography
//
//  Single-colour contour icons drawn with round caps and round joins.
// ═════════════════════════════════════════════════════════════════════════════

/**
 * Voice-call path: a handset outline with sound arcs on its right side.
 * Fully static, one colour. Computed as a normalised 24-unit grid projected
 * onto the Canvas so icons render at any dp size.
 */
@Composable
fun DiagVoipIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // Only the stroke width is converted to pixels, not scaled by s, so line thickness stays in dp
    // whatever size the icon is drawn at.
    val stroke = remember(strokeWidth, density) {
        Stroke(width = with(density) { strokeWidth.toPx() }, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    // The path is reused rather than allocated inside the draw lambda, which can run on every
    // frame.
    val path = remember { Path() }

    Canvas(modifier) {
        // Scale one grid unit to the shorter side so the 24-unit grid fits without distortion. For
        // example, a 48×32 px canvas gives s = 32/24 ≈ 1.33, ox = (48 − 32)/2 = 8 and oy = 0,
        // which centres the grid horizontally.
        val s = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * s) / 2f
        val oy = (size.height - 24f * s) / 2f

        fun x(v: Float) = ox + v * s
        fun y(v: Float) = oy + v * s

        // The remembered Path persists across draws, so without this reset every redraw would
        // append another copy of the outline.
        path.reset()

        // receiver shell
        path.moveTo(x(5f), y(8.5f)); path.cubicTo(x(5f), y(4.5f), x(8.5f), y(3.2f), x(13f), y(3.2f))
        path.moveTo(x(4.2f), y(8.5f)); path.lineTo(x(4.2f), y(15.5f))
        path.moveTo(x(4.2f), y(9.2f)); path.lineTo(x(7.5f), y(10.8f)); path.lineTo(x(7.5f), y(13.2f)); path.lineTo(x(4.2f), y(14.8f))
        path.moveTo(x(4.2f), y(15.5f))
        path.cubicTo(x(4.2f), y(18.5f), x(6f), y(20.5f), x(8.8f), y(20.5f))
        path.lineTo(x(10.5f), y(20.5f))

        // speaker pocket
        path.moveTo(x(10.5f), y(9.5f))
        path.cubicTo(x(12f), y(10.8f), x(12f), y(13.2f), x(10.5f), y(14.5f))

        // inner field ring, one step larger
        path.moveTo(x(14.2f), y(7.5f))
        path.cubicTo(x(16.5f), y(9.5f), x(16.5f), y(14.5f), x(14.2f), y(16.5f))

        // outer ring
        path.moveTo(x(18f), y(5.5f))
        path.cubicTo(x(21.2f), y(8.5f), x(21.2f), y(15.5f), x(18f), y(18.5f))

        drawPath(path, color, style = stroke)
    }
}

/**
 * Worker instance: a chip outline — chamfered frame with pins on all four
 * sides — holding a small "V" stroke and two stacked rings, circled by an
 * elliptical orbit tilted by about 30°. A single accent dot on the orbit
 * marks the local worker.
 */
@Composable
fun DiagWorkerIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val stroke = remember(strokeWidth, density) {
        Stroke(width = with(density) { strokeWidth.toPx() }, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier) {
        val s = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * s) / 2f
        val oy = (size.height - 24f * s) / 2f

        fun x(v: Float) = ox + v * s
        fun y(v: Float) = oy + v * s

        path.reset()

        // chip frame with chamfered corners
        path.moveTo(x(7.5f), y(5.5f))
        path.lineTo(x(16.5f), y(5.5f))
        path.lineTo(x(18.5f), y(7.5f))
        path.lineTo(x(18.5f), y(16.5f))
        path.lineTo(x(16.5f), y(18.5f))
        path.lineTo(x(7.5f), y(18.5f))
        path.lineTo(x(5.5f), y(16.5f))
        path.lineTo(x(5.5f), y(7.5f))
        path.close()

        // pins: top, bottom, left, right
        path.moveTo(x(9.5f), y(3f)); path.lineTo(x(9.5f), y(5.5f))
        path.moveTo(x(14.5f), y(3f)); path.lineTo(x(14.5f), y(5.5f))
        path.moveTo(x(9.5f), y(18.5f)); path.lineTo(x(9.5f), y(21f))
        path.moveTo(x(14.5f), y(18.5f)); path.lineTo(x(14.5f), y(21f))
        path.moveTo(x(3f), y(9.5f)); path.lineTo(x(5.5f), y(9.5f))
        path.moveTo(x(3f), y(14.5f)); path.lineTo(x(5.5f), y(14.5f))
        path.moveTo(x(18.5f), y(9.5f)); path.lineTo(x(21f), y(9.5f))
        path.moveTo(x(18.5f), y(14.5f)); path.lineTo(x(21f), y(14.5f))

        // glyph inside the frame: a "V" and two stacked rings
        path.moveTo(x(8.2f), y(9.5f))
        path.lineTo(x(10.5f), y(14.5f))
        path.lineTo(x(12.5f), y(9.5f))
        // A full 360° arc adds the oval as a separate closed contour.
        path.addArc(Rect(x(13.5f), y(9.2f), x(16.5f), y(12f)), 0f, 360f)
        path.addArc(Rect(x(13.2f), y(11.8f), x(16.8f), y(15f)), 0f, 360f)

        // orbit: ellipse around the chip, rotated by -0.5236 rad, as a closed polyline
        val cx = 12f
        val cy = 12f
        val rx = 9.8f
        val ry = 4.2f
        val rotRad = -0.5236f
        val cosR = cos(rotRad)
        val sinR = sin(rotRad)
        val steps = 32
        // The range 0..steps is inclusive, giving 33 points. The last one, at θ = 2π, lands on the
        // first, so the polyline closes without close().
        for (i in 0..steps) {
            val theta = i.toFloat() / steps * 2f * PI.toFloat()
            val ex = cos(theta) * rx
            val ey = sin(theta) * ry
            // This rotates the ellipse point (ex, ey) by rotRad around (cx, cy). Here −0.5236 rad
            // is about −30°.
            val px = cx + ex * cosR - ey * sinR
            val py = cy + ex * sinR + ey * cosR
            if (i == 0) {
                path.moveTo(x(px), y(py))
            } else {
                path.lineTo(x(px), y(py))
            }
        }

        // The orbit is stroked first so the filled dot drawn next sits on top of the line.
        drawPath(path, color, style = stroke)

        // accent: the local worker, marked on the orbit
        val electronTheta = 0.85f
        val ex0 = cos(electronTheta) * rx
        val ey0 = sin(electronTheta) * ry
        val elX = cx + ex0 * cosR - ey0 * sinR
        val elY = cy + ex0 * sinR + ey0 * cosR
        drawCircle(
            color = color,
            radius = 1.1f * s,
            center = Offset(x(elX), y(elY)),
        )
    }
}
