/*
 * Draws two line-art vibration icons into a Compose Canvas, with all coordinates given on a
 * 24-by-24 grid and scaled to the canvas size. Each composable turns its stroke width from dp into
 * pixels and keeps one Stroke, one Path and one semantics modifier in remember across
 * recompositions. The drawing code resets the shared path, adds every subpath, and strokes the
 * whole path with a single drawPath call. DornelioIconVibrate draws inline, while
 * DornelioIconVibrateOff hands its remembered path and stroke to drawVibrateOffIcon.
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

@Composable
fun DornelioIconVibrate(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = "Вибрация и тактильный отклик",
) {
    val density = LocalDensity.current
    // Keyed on density as well as strokeWidth, so a density change recomputes the width; for
    // example, 1.5 dp at density 2 gives 3 px.
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokeWidthPx) { Stroke(strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round) }
    // The same Path object is reused on every draw, so it must be reset before new segments are
    // added.
    val path = remember { Path() }
    // A null description adds no semantics, so accessibility services get no label for the icon.
    val semanticsModifier = remember(contentDescription) {
        if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
    }
    Canvas(
        modifier = modifier.then(semanticsModifier),
    ) {
        // A 48 px canvas gives sx = 2, so the grid point 10.3 maps to 20.6 px; width and height
        // scale separately, so a non-square canvas stretches the icon.
        val sx = size.width / 24f
        val sy = size.height / 24f
        // With zero or negative size nothing is drawn and the path is left as it was.
        if (sx <= 0f || sy <= 0f) return@Canvas
        // Without this reset, each redraw would append another copy of the shape to the remembered
        // path.
        path.reset()
        // Rounded phone body
        path.moveTo(10.3f * sx, 4.5f * sy)
        path.lineTo(13.7f * sx, 4.5f * sy)
        // Each corner is a quadratic curve whose control point is the square corner, which rounds
        // it by 1.8 grid units (15.5 - 13.7 and 6.3 - 4.5).
        path.quadraticBezierTo(15.5f * sx, 4.5f * sy, 15.5f * sx, 6.3f * sy)
        path.lineTo(15.5f * sx, 17.7f * sy)
        path.quadraticBezierTo(15.5f * sx, 19.5f * sy, 13.7f * sx, 19.5f * sy)
        path.lineTo(10.3f * sx, 19.5f * sy)
        path.quadraticBezierTo(8.5f * sx, 19.5f * sy, 8.5f * sx, 17.7f * sy)
        path.lineTo(8.5f * sx, 6.3f * sy)
        path.quadraticBezierTo(8.5f * sx, 4.5f * sy, 10.3f * sx, 4.5f * sy)
        path.close()
        // Speaker and button marks
        path.moveTo(11f * sx, 6.5f * sy)
        path.lineTo(13f * sx, 6.5f * sy)
        path.moveTo(11f * sx, 17.5f * sy)
        path.lineTo(13f * sx, 17.5f * sy)
        // Vibration chevrons on the left
        path.moveTo(6.5f * sx, 9.5f * sy)
        path.lineTo(5.2f * sx, 12f * sy)
        path.lineTo(6.5f * sx, 14.5f * sy)
        path.moveTo(4.5f * sx, 8.2f * sy)
        path.lineTo(3f * sx, 12f * sy)
        path.lineTo(4.5f * sx, 15.8f * sy)
        path.moveTo(2.5f * sx, 7f * sy)
        path.lineTo(0.9f * sx, 12f * sy)
        path.lineTo(2.5f * sx, 17f * sy)
        // Vibration chevrons on the right
        path.moveTo(17.5f * sx, 9.5f * sy)
        path.lineTo(18.8f * sx, 12f * sy)
        path.lineTo(17.5f * sx, 14.5f * sy)
        path.moveTo(19.5f * sx, 8.2f * sy)
        path.lineTo(21f * sx, 12f * sy)
        path.lineTo(19.5f * sx, 15.8f * sy)
        path.moveTo(21.5f * sx, 7f * sy)
        path.lineTo(23.1f * sx, 12f * sy)
        path.lineTo(21.5f * sx, 17f * sy)
        // One call strokes every subpath with the same color, width, round caps and round joins.
        drawPath(path, color, style = stroke)
    }
}

@Composable
fun DornelioIconVibrateOff(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = "Вибрация отключена",
) {
    val density = LocalDensity.current
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokeWidthPx) { Stroke(strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round) }
    val path = remember { Path() }
    val semanticsModifier = remember(contentDescription) {
        if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
    }
    Canvas(
        modifier = modifier.then(semanticsModifier),
    ) { drawVibrateOffIcon(path, color, stroke) }
}

/**
 * Draws a closed speaker box and cone with a diagonal slash, using the same grid and zero-size
 * check; it resets the path the caller passes in.
 */
internal fun DrawScope.drawVolumeOffIcon(
path: Path,
color: Color,
stroke: Stroke,
) {
val sx = size.width / 24f
val sy = size.height / 24f
if (sx <= 0f || sy <= 0f) return

path.reset()
path.moveTo(2.5f * sx, 9.5f * sy)
path.lineTo(5.5f * sx, 9.5f * sy)
path.lineTo(5.5f * sx, 14.5f * sy)
path.lineTo(2.5f * sx, 14.5f * sy)
path.close()
path.moveTo(5.5f * sx, 9.5f * sy)
path.lineTo(11f * sx, 5.2f * sy)
path.lineTo(11f * sx, 18.8f * sy)
path.lineTo(5.5f * sx, 14.5f * sy)
path.close()

path.moveTo(11f * sx, 5.2f * sy)
// The control point at x 10.2 bows this curve to x 10.6 at its midpoint, just inside the cone's
// straight edge at x 11.
path.quadraticBezierTo(10.2f * sx, 12f * sy, 11f * sx, 18.8f * sy)
path.moveTo(3.5f * sx, 3.5f * sy)
path.lineTo(20.5f * sx, 20.5f * sy)

drawPath(path, color, style = stroke)
}

/**
 * The phone of the vibrate icon with one chevron a side and a slash across, on the same grid.
 */
private fun DrawScope.drawVibrateOffIcon(
path: Path,
color: Color,
stroke: Stroke,
) {
val sx = size.width / 24f
val sy = size.height / 24f
if (sx <= 0f || sy <= 0f) return

path.reset()
path.moveTo(10.3f * sx, 4.5f * sy)
path.lineTo(13.7f * sx, 4.5f * sy)
path.quadraticBezierTo(15.5f * sx, 4.5f * sy, 15.5f * sx, 6.3f * sy)
path.lineTo(15.5f * sx, 17.7f * sy)
path.quadraticBezierTo(15.5f * sx, 19.5f * sy, 13.7f * sx, 19.5f * sy)
path.lineTo(10.3f * sx, 19.5f * sy)
path.quadraticBezierTo(8.5f * sx, 19.5f * sy, 8.5f * sx, 17.7f * sy)
path.lineTo(8.5f * sx, 6.3f * sy)
path.quadraticBezierTo(8.5f * sx, 4.5f * sy, 10.3f * sx, 4.5f * sy)
path.close()
// Only the innermost chevron on each side is drawn, at the same coordinates the vibrate icon uses.
path.moveTo(6.5f * sx, 9.5f * sy)
path.lineTo(5.2f * sx, 12f * sy)
path.lineTo(6.5f * sx, 14.5f * sy)
path.moveTo(17.5f * sx, 9.5f * sy)
path.lineTo(18.8f * sx, 12f * sy)
path.lineTo(17.5f * sx, 14.5f * sy)
// The diagonal runs corner to corner across the phone to mark vibration as off.
path.moveTo(3.5f * sx, 3.5f * sy)
path.lineTo(20.5f * sx, 20.5f * sy)

drawPath(path, color, style = stroke)
}
