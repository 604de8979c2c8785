/*
 * Draws two outline icons, a jitter waveform and a clapperboard with a play triangle, by mapping
 * points on a 24-unit grid into whatever box the modifier gives. Each composable remembers a
 * round-capped Stroke and one reusable Path. On every draw it works out a scale and centring
 * offsets, rebuilds the path from grid points, and strokes it once in the given colour.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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

/** Jitter waveform with capped spike, drawn as a stroked path on a 24x24 grid. */
@Composable
fun DiagJitterIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // Keyed on strokeWidth and density, so the pixel width is recomputed only when either changes.
    val stroke = remember(strokeWidth, density) {
        Stroke(width = with(density) { strokeWidth.toPx() }, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    // Created once per composition and shared across draws, which is why it must be reset before
    // each rebuild.
    val path = remember { Path() }
    Canvas(modifier) {
        // One grid unit in pixels, taken from the shorter side so the icon keeps its aspect ratio;
        // a 48x32 px box gives s = 32/24 ≈ 1.33.
        val s = min(size.width, size.height) / 24f
        // Centres the grid on the longer axis; for that 48x32 box ox = (48 − 32)/2 = 8 and oy = 0.
        val ox = (size.width - 24f * s) / 2f
        val oy = (size.height - 24f * s) / 2f
        // Without this, segments from earlier frames would pile up in the remembered path.
        path.reset()
        // heartbeat: p(1.5,12)→(3,12)→(4,8)→(5.5,8)→(7,8)→(8,16)→(9.5,16)→(12.5,3)
        path.moveTo(ox + 1.5f * s, oy + 12f * s); path.cubicTo(ox + 3f * s, oy + 12f * s, ox + 4f * s, oy + 8f * s, ox + 5.5f * s, oy + 8f * s)
        // In each cubicTo the first two points are control points, so the curve meets only
        // (5.5,8), (9.5,16) and so on, not (3,12) or (4,8).
        path.cubicTo(ox + 7f * s, oy + 8f * s, ox + 8f * s, oy + 16f * s, ox + 9.5f * s, oy + 16f * s)
        // Straight rise to the spike top at y=3, where the upper cap attaches.
        path.lineTo(ox + 12.5f * s, oy + 3f * s)
        // ecg: →(14.8,21)→(17.2,6)→(18.8,15.5)→(20.2,9.5)→(22.5,12)
        path.lineTo(ox + 14.8f * s, oy + 21f * s)
        path.lineTo(ox + 17.2f * s, oy + 6f * s)
        path.lineTo(ox + 18.8f * s, oy + 15.5f * s)
        path.lineTo(ox + 20.2f * s, oy + 9.5f * s)
        path.lineTo(ox + 22.5f * s, oy + 12f * s)
        // caps
        path.moveTo(ox + 11f * s, oy + 1.8f * s); path.lineTo(ox + 14f * s, oy + 1.8f * s)
        path.moveTo(ox + 12.5f * s, oy + 1.8f * s); path.lineTo(ox + 12.5f * s, oy + 3f * s)
        path.moveTo(ox + 13.3f * s, oy + 22.2f * s); path.lineTo(ox + 16.3f * s, oy + 22.2f * s)
        path.moveTo(ox + 14.8f * s, oy + 21f * s); path.lineTo(ox + 14.8f * s, oy + 22.2f * s)
        // Stroke style only, so nothing in the path is filled.
        drawPath(path, color, style = stroke)
    }
}

/** clapperboard + play. */
@Composable
fun DiagMediaIcon(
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
        path.reset()
        // body rect roundRect(2.5,4.5,19,15,2.5)
        path.moveTo(ox + 5f * s, oy + 4.5f * s); path.lineTo(ox + 19f * s, oy + 4.5f * s)
        // Each corner is a cubic bending across 2.5 units, from (19,4.5) to (21.5,7) here, giving
        // a rectangle from x 2.5 to 21.5 and y 4.5 to 19.5.
        path.cubicTo(ox + 21f * s, oy + 4.5f * s, ox + 21.5f * s, oy + 5f * s, ox + 21.5f * s, oy + 7f * s)
        path.lineTo(ox + 21.5f * s, oy + 17f * s)
        path.cubicTo(ox + 21.5f * s, oy + 19f * s, ox + 21f * s, oy + 19.5f * s, ox + 19f * s, oy + 19.5f * s)
        path.lineTo(ox + 5f * s, oy + 19.5f * s)
        path.cubicTo(ox + 3f * s, oy + 19.5f * s, ox + 2.5f * s, oy + 19f * s, ox + 2.5f * s, oy + 17f * s)
        path.lineTo(ox + 2.5f * s, oy + 7f * s)
        path.cubicTo(ox + 2.5f * s, oy + 5f * s, ox + 3f * s, oy + 4.5f * s, ox + 5f * s, oy + 4.5f * s)
        path.close()
        // divider + side ticks
        path.moveTo(ox + 6.8f * s, oy + 4.5f * s); path.lineTo(ox + 6.8f * s, oy + 19.5f * s)
        path.moveTo(ox + 17.2f * s, oy + 4.5f * s); path.lineTo(ox + 17.2f * s, oy + 19.5f * s)
        // Ticks sit at y 7, 12 and 17, the same heights where the corner curves end and where the
        // play triangle is centred.
        path.moveTo(ox + 3.8f * s, oy + 7f * s); path.lineTo(ox + 5.5f * s, oy + 7f * s)
        path.moveTo(ox + 3.8f * s, oy + 12f * s); path.lineTo(ox + 5.5f * s, oy + 12f * s)
        path.moveTo(ox + 3.8f * s, oy + 17f * s); path.lineTo(ox + 5.5f * s, oy + 17f * s)
        path.moveTo(ox + 18.5f * s, oy + 7f * s); path.lineTo(ox + 20.2f * s, oy + 7f * s)
        path.moveTo(ox + 18.5f * s, oy + 12f * s); path.lineTo(ox + 20.2f * s, oy + 12f * s)
        path.moveTo(ox + 18.5f * s, oy + 17f * s); path.lineTo(ox + 20.2f * s, oy + 17f * s)
        // play triangle (10.5,8.5)→(15,12)→(10.5,15.5) closed
        path.moveTo(ox + 10.5f * s, oy + 8.5f * s); path.lineTo(ox + 15f * s, oy + 12f * s)
        path.lineTo(ox + 10.5f * s, oy + 15.5f * s); path.close()
        drawPath(path, color, style = stroke)
    }
}
