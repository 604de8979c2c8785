/*
 * Draws two stroke-only line icons, a speed gauge with an "A" and a leaf, on a 24-unit design
 * grid. Each grid point becomes pixels as grid × scale plus a centering offset, so the icon keeps
 * its shape in any canvas. All segments go into one remembered Path, which is reset and rebuilt on
 * every draw and then stroked once. The tint defaults to the primary color from
 * LocalProtocolColors.
 */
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
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Speed gauge with a needle and an "A" mark below the hub. */
@Composable
fun SpeedAutoIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // The stroke is rebuilt only when the width or density changes, because the Dp-to-pixel
    // conversion depends on both.
    val stroke = remember(strokeWidth, density) {
        Stroke(
            width = with(density) { strokeWidth.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // A single Path is kept across recompositions, so each draw must reset it before adding
    // segments.
    val path = remember { Path() }
    Canvas(modifier) {
        // Scale uses the smaller side so the square grid fits, e.g. a 48×36 px canvas gives scale
        // 1.5.
        val scale = min(size.width, size.height) / 24f
        // The offsets center the grid on the longer axis. For 48×36 this gives ox = (48 − 36) / 2
        // = 6 and oy = 0.
        val ox = (size.width - 24f * scale) / 2f
        val oy = (size.height - 24f * scale) / 2f
        path.reset()

        val cx = 12f
        val cy = 13f
        val r = 8.5f
        // Angles run clockwise from +x because y points down. The arc starts at 145° and ends at
        // 395° (35°), so it leaves a 110° gap centered at the bottom.
        path.addArc(
            Rect(
                left = ox + (cx - r) * scale,
                top = oy + (cy - r) * scale,
                right = ox + (cx + r) * scale,
                bottom = oy + (cy + r) * scale,
            ),
            startAngleDegrees = 145f,
            sweepAngleDegrees = 250f,
        )

        // Gauge ticks along the arc.
        val tickAngles = floatArrayOf(155f, 210f, 270f, 330f, 385f)
        // Every tick angle lies inside 145°–395°, so each tick sits on the drawn arc. 385° gives
        // the same point as 25° through cos and sin.
        for (deg in tickAngles) {
            val rad = Math.PI.toFloat() * deg / 180f
            // Each tick runs inward from radius 8.3 to 6.5, staying just inside the arc line.
            val x1 = cx + (r - 0.2f) * cos(rad)
            val y1 = cy + (r - 0.2f) * sin(rad)
            val x2 = cx + (r - 2.0f) * cos(rad)
            val y2 = cy + (r - 2.0f) * sin(rad)
            path.moveTo(ox + x1 * scale, oy + y1 * scale)
            path.lineTo(ox + x2 * scale, oy + y2 * scale)
        }

        // Short needle pointing to the upper right.
        val needleRad = Math.PI.toFloat() * 315f / 180f
        // At 315°, cos ≈ 0.707 and sin ≈ −0.707, so the tip lands near (16.81, 8.19), up and right
        // of the hub.
        val tipX = cx + cos(needleRad) * 6.8f
        val tipY = cy + sin(needleRad) * 6.8f
        path.moveTo(ox + cx * scale, oy + cy * scale)
        path.lineTo(ox + tipX * scale, oy + tipY * scale)

        // Compact arrowhead.
        path.moveTo(ox + (tipX - 1.8f) * scale, oy + tipY * scale)
        // The two arms run 1.8 units left of the tip and 1.8 units below it, forming a corner that
        // points along the needle.
        path.lineTo(ox + tipX * scale, oy + tipY * scale)
        path.lineTo(ox + tipX * scale, oy + (tipY + 1.8f) * scale)

        // Letter "A" below the hub.
        path.moveTo(ox + 12f * scale, oy + 15f * scale)
        // The apex of the A is at y = 15, just below the hub disc, whose radius of 1.4 reaches y =
        // 14.4.
        path.lineTo(ox + 9.5f * scale, oy + 21f * scale)
        path.moveTo(ox + 12f * scale, oy + 15f * scale)
        path.lineTo(ox + 14.5f * scale, oy + 21f * scale)
        path.moveTo(ox + 10.5f * scale, oy + 18.8f * scale)
        path.lineTo(ox + 13.5f * scale, oy + 18.8f * scale)

        drawPath(path = path, color = color, style = stroke)
        // The hub is drawn after the path with the default fill style, so it appears as a solid
        // disc over the needle's base.
        drawCircle(
            color = color,
            radius = 1.4f * scale,
            center = Offset(ox + cx * scale, oy + cy * scale),
        )
    }
}

/** Leaf mark. */
@Composable
fun SpeedEcoIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // Same stroke caching as in the gauge icon.
    val stroke = remember(strokeWidth, density) {
        Stroke(
            width = with(density) { strokeWidth.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    val path = remember { Path() }
    Canvas(modifier) {
        // Same grid fitting and centering as in the gauge icon.
        val scale = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * scale) / 2f
        val oy = (size.height - 24f * scale) / 2f
        path.reset()

        // Leaf stem.
        path.moveTo(ox + 3f * scale, oy + 21f * scale)
        path.lineTo(ox + 6f * scale, oy + 18f * scale)

        // Midrib and upper leaf edge.
        path.moveTo(ox + 6f * scale, oy + 18f * scale)
        // The midrib runs from the stem joint (6,18) to the leaf tip (21,3).
        path.cubicTo(
            ox + 10f * scale, oy + 14.5f * scale,
            ox + 15f * scale, oy + 9.5f * scale,
            ox + 21f * scale, oy + 3f * scale,
        )
        // Each edge restarts at the stem joint, so the midrib and both edges stay separate open
        // subpaths that are only stroked.
        path.moveTo(ox + 6f * scale, oy + 18f * scale)
        path.cubicTo(
            ox + 5.5f * scale, oy + 12.5f * scale,
            ox + 9.5f * scale, oy + 6.5f * scale,
            ox + 15f * scale, oy + 4.8f * scale,
        )
        // The second curve of the upper edge closes on the same tip (21,3) as the midrib.
        path.cubicTo(
            ox + 17.5f * scale, oy + 4f * scale,
            ox + 19.5f * scale, oy + 3.2f * scale,
            ox + 21f * scale, oy + 3f * scale,
        )

        // Lower leaf edge.
        path.moveTo(ox + 6f * scale, oy + 18f * scale)
        // The lower edge bulges toward the lower right and also meets the tip at (21,3).
        path.cubicTo(
            ox + 11.5f * scale, oy + 18.5f * scale,
            ox + 16.5f * scale, oy + 14.5f * scale,
            ox + 18.5f * scale, oy + 9f * scale,
        )
        path.cubicTo(
            ox + 19.5f * scale, oy + 6.5f * scale,
            ox + 20.5f * scale, oy + 4.5f * scale,
            ox + 21f * scale, oy + 3f * scale,
        )

        // Vein marks.
        path.moveTo(ox + 11f * scale, oy + 9.5f * scale)
        // The two vein strokes sit between the midrib and the upper edge.
        path.lineTo(ox + 13.5f * scale, oy + 7.5f * scale)
        path.moveTo(ox + 14.5f * scale, oy + 7f * scale)
        path.lineTo(ox + 17f * scale, oy + 5f * scale)

        // Stem tip.
        path.moveTo(ox + 1.8f * scale, oy + 22.2f * scale)
        // This segment lies on the stem's line x + y = 24 and extends it down-left to (1.8, 22.2).
        path.lineTo(ox + 3.2f * scale, oy + 20.8f * scale)

        drawPath(path = path, color = color, style = stroke)
    }
}
