/*
 * Draws two 24-unit line icons on a Compose Canvas, scaled to fit and centered in whatever size
 * the modifier gives. Each composable keeps one Stroke and one Path across recompositions, then
 * clears and rebuilds the path on every draw pass and strokes it once in the given color. Shapes
 * are open or closed subpaths started with moveTo, so the pieces never join. The round-trip icon
 * also fills a small center dot after stroking.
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

/** Telemetry protocol icon: a rounded frame holding "[01]". */
@Composable
fun DiagProtocolIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // Keyed on strokeWidth and density, so the pixel width is recomputed when either changes and
    // reused otherwise.
    val stroke = remember(strokeWidth, density) {
        Stroke(
            width = with(density) { strokeWidth.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // One Path object lives across recompositions and draws and is changed inside the draw lambda.
    val path = remember { Path() }
    Canvas(modifier = modifier) {
        // Uniform scale from the smaller side; for a 48x32 canvas, s = 32/24 ≈ 1.33, ox = (48 -
        // 32)/2 = 8 and oy = 0, giving a centered 32-pixel square.
        val s = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * s) / 2f
        val oy = (size.height - 24f * s) / 2f
        // Without this reset, each redraw would append another copy of every subpath to the shared
        // path.
        path.reset()
        // outer rounded frame
        path.moveTo(ox + 7f * s, oy + 4.5f * s)
        path.lineTo(ox + 17f * s, oy + 4.5f * s)
        // Each cubic rounds a corner, with control points near the corner; the frame spans x 2.5
        // to 21.5 and y 4.5 to 19.5.
        path.cubicTo(ox + 21f * s, oy + 4.5f * s, ox + 21.5f * s, oy + 8f * s, ox + 21.5f * s, oy + 12f * s)
        path.cubicTo(ox + 21.5f * s, oy + 16f * s, ox + 21f * s, oy + 19.5f * s, ox + 17f * s, oy + 19.5f * s)
        path.lineTo(ox + 7f * s, oy + 19.5f * s)
        path.cubicTo(ox + 3f * s, oy + 19.5f * s, ox + 2.5f * s, oy + 16f * s, ox + 2.5f * s, oy + 12f * s)
        path.cubicTo(ox + 2.5f * s, oy + 8f * s, ox + 3f * s, oy + 4.5f * s, ox + 7f * s, oy + 4.5f * s)
        path.close()
        // left bracket
        path.moveTo(ox + 6.2f * s, oy + 8f * s)
        // The bracket stays an open polyline, so the round caps finish its ends.
        path.lineTo(ox + 4.8f * s, oy + 8f * s)
        path.lineTo(ox + 4.8f * s, oy + 16f * s)
        path.lineTo(ox + 6.2f * s, oy + 16f * s)
        // right bracket
        path.moveTo(ox + 17.8f * s, oy + 8f * s)
        path.lineTo(ox + 19.2f * s, oy + 8f * s)
        path.lineTo(ox + 19.2f * s, oy + 16f * s)
        path.lineTo(ox + 17.8f * s, oy + 16f * s)
        // digit 0
        path.moveTo(ox + 9.5f * s, oy + 8.2f * s)
        // Four cubics trace an oval centered at (9.5, 12), 3.8 units wide and 7.6 tall.
        path.cubicTo(ox + 7.6f * s, oy + 8.2f * s, ox + 7.6f * s, oy + 10f * s, ox + 7.6f * s, oy + 12f * s)
        path.cubicTo(ox + 7.6f * s, oy + 14f * s, ox + 7.6f * s, oy + 15.8f * s, ox + 9.5f * s, oy + 15.8f * s)
        path.cubicTo(ox + 11.4f * s, oy + 15.8f * s, ox + 11.4f * s, oy + 14f * s, ox + 11.4f * s, oy + 12f * s)
        path.cubicTo(ox + 11.4f * s, oy + 10f * s, ox + 11.4f * s, oy + 8.2f * s, ox + 9.5f * s, oy + 8.2f * s)
        path.close()
        // digit 1: flag and stem
        path.moveTo(ox + 13f * s, oy + 10f * s)
        path.lineTo(ox + 14.8f * s, oy + 8.2f * s)
        path.lineTo(ox + 14.8f * s, oy + 15.8f * s)
        // digit 1: base
        path.moveTo(ox + 13.5f * s, oy + 15.8f * s)
        path.lineTo(ox + 16.2f * s, oy + 15.8f * s)
        // A single stroked draw renders every subpath with the same width and caps; nothing here
        // is filled.
        drawPath(path, color, style = stroke)
    }
}

/** Telemetry round-trip icon. */
@Composable
fun DiagRttIcon(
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
        val s = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * s) / 2f
        val oy = (size.height - 24f * s) / 2f
        path.reset()
        // Upper arc: left -> top -> right.
        path.moveTo(ox + 3.8f * s, oy + 12f * s)
        // Control points 4.5 units from each end approximate a quarter circle of radius 8.2 about
        // (12, 12), since 4.5 is about 0.55 × 8.2.
        path.cubicTo(ox + 3.8f * s, oy + 7.5f * s, ox + 7.5f * s, oy + 3.8f * s, ox + 12f * s, oy + 3.8f * s)
        path.cubicTo(ox + 16.5f * s, oy + 3.8f * s, ox + 20.2f * s, oy + 7.5f * s, ox + 20.2f * s, oy + 12f * s)
        // arrowhead at the right end
        path.moveTo(ox + 17.5f * s, oy + 9.8f * s)
        // Chevron whose apex is the arc's right end at (20.2, 12).
        path.lineTo(ox + 20.2f * s, oy + 12f * s)
        path.lineTo(ox + 22f * s, oy + 9.2f * s)
        // Lower arc: right -> bottom -> left.
        path.moveTo(ox + 20.2f * s, oy + 12f * s)
        path.cubicTo(ox + 20.2f * s, oy + 16.5f * s, ox + 16.5f * s, oy + 20.2f * s, ox + 12f * s, oy + 20.2f * s)
        path.cubicTo(ox + 7.5f * s, oy + 20.2f * s, ox + 3.8f * s, oy + 16.5f * s, ox + 3.8f * s, oy + 12f * s)
        // arrowhead at the left end
        path.moveTo(ox + 6.5f * s, oy + 14.2f * s)
        // Mirrors the right arrowhead, with its apex at the left end (3.8, 12).
        path.lineTo(ox + 3.8f * s, oy + 12f * s)
        path.lineTo(ox + 2f * s, oy + 14.8f * s)
        // clock hands
        path.moveTo(ox + 12f * s, oy + 12f * s)
        // One hand points straight up, 3.5 units long; the next runs diagonally to (14.5, 14.5).
        path.lineTo(ox + 12f * s, oy + 8.5f * s)
        path.moveTo(ox + 12f * s, oy + 12f * s)
        path.lineTo(ox + 14.5f * s, oy + 14.5f * s)
        drawPath(path, color, style = stroke)
        // Drawn after the stroke with the default fill style, so the dot covers where the hands
        // meet; its radius scales with s.
        drawCircle(color = color, radius = 1f * s, center = Offset(ox + 12f * s, oy + 12f * s))
    }
}
