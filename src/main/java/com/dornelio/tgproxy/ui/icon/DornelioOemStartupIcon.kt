/*
 * Draws a line icon on a Compose Canvas: a solid rocket outline over a dashed barrier in a second
 * colour, laid out on a 24-unit grid. Colours fall back to LocalProtocolColors when left
 * Unspecified. Stroke styles and two Path objects are cached across recompositions, and the paths
 * are refilled during drawing. The wrapper at the end forwards theme colours and keeps the default
 * stroke width and alpha.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

// The oem startup icon, drawn on a canvas with a rocket and a dashed barrier,
// and a wrapper that fills in its default colours from the theme.
@Composable
fun DornelioOemStartupIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1f,
) {
    val proto = LocalProtocolColors.current
    // copy replaces the colour's own alpha, so a half-transparent tint passed with alpha 1f is
    // drawn fully opaque.
    val effectiveTint = (if (tint != Color.Unspecified) tint else proto.primary).copy(alpha = alpha)
    val effectiveSecondary = (if (secondaryTint != Color.Unspecified) secondaryTint else proto.light).copy(alpha = alpha)
    val density = LocalDensity.current
    // Keyed on both inputs so the pixel width follows density changes; 1.5.dp at density 2 gives 3
    // px.
    val strokeWidthPx = remember(strokeWidth, density) {
        with(density) { strokeWidth.toPx() }
    }
    val solidStroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // Dash and gap are fixed in dp, so density is a key too; at density 2 they become 4.8 px and
    // 3.6 px.
    val dashedStroke = remember(strokeWidthPx, density) {
        val dashPx = with(density) { 2.4.dp.toPx() }
        val gapPx = with(density) { 1.8.dp.toPx() }
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(dashPx, gapPx),
                0f,
            ),
        )
    }
    // These Path objects live across recompositions and are cleared and refilled in place, not
    // reallocated.
    val rocketPath = remember { Path() }
    val barrierPath = remember { Path() }
    // Starting at -1 forces a build on the first draw, since a real canvas size is never negative.
    var lastW by remember { mutableFloatStateOf(-1f) }
    var lastH by remember { mutableFloatStateOf(-1f) }
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Paths are rebuilt only when the canvas size changes.
        if (w != lastW || h != lastH) {
            lastW = w; lastH = h
            // Axes scale independently, so a 48x24 px canvas gives sx 2 and sy 1, stretching the
            // shape horizontally.
            val sx = w / 24f
            val sy = h / 24f
            val cx = w / 2f
            // Without reset, each resize would append a second copy of every contour.
            barrierPath.reset(); rocketPath.reset()
            // The two arcs stop at x 8.2 and 15.8, just outside the body's 9 to 15 span, and then
            // tick upward.
            barrierPath.moveTo(2.5f * sx, 13.5f * sy)
            barrierPath.quadraticBezierTo(5.2f * sx, 10.8f * sy, 8.2f * sx, 10.5f * sy)
            barrierPath.moveTo(15.8f * sx, 10.5f * sy)
            barrierPath.quadraticBezierTo(18.8f * sx, 10.8f * sy, 21.5f * sx, 13.5f * sy)
            barrierPath.moveTo(8.2f * sx, 10.5f * sy)
            barrierPath.lineTo(7.2f * sx, 9.0f * sy)
            barrierPath.moveTo(15.8f * sx, 10.5f * sy)
            barrierPath.lineTo(16.8f * sx, 9.0f * sy)
            // The body runs from the nose at y 2 down both curved sides to a flat base at y 14.2,
            // then closes.
            rocketPath.moveTo(cx, 2.0f * sy)
            rocketPath.cubicTo(
                cx - 1.4f * sx, 5.0f * sy,
                cx - 2.8f * sx, 9.5f * sy,
                cx - 3.0f * sx, 14.2f * sy,
            )
            rocketPath.lineTo(cx + 3.0f * sx, 14.2f * sy)
            rocketPath.cubicTo(
                cx + 2.8f * sx, 9.5f * sy,
                cx + 1.4f * sx, 5.0f * sy,
                cx, 2.0f * sy,
            )
            rocketPath.close()
            // The fins and the exhaust V below are open polylines, so they are stroked but never
            // closed.
            rocketPath.moveTo(cx - 3.0f * sx, 11.2f * sy)
            rocketPath.lineTo(cx - 6.5f * sx, 15.5f * sy)
            rocketPath.lineTo(cx - 3.0f * sx, 14.5f * sy)
            rocketPath.moveTo(cx + 3.0f * sx, 11.2f * sy)
            rocketPath.lineTo(cx + 6.5f * sx, 15.5f * sy)
            rocketPath.lineTo(cx + 3.0f * sx, 14.5f * sy)
            rocketPath.moveTo(cx - 1.6f * sx, 14.8f * sy)
            rocketPath.lineTo(cx, 21.8f * sy)
            rocketPath.lineTo(cx + 1.6f * sx, 14.8f * sy)
            // Both radii come from sx, so the porthole stays a circle while its centre moves with
            // sy.
            val portR = 1.1f * sx
            rocketPath.addOval(Rect(cx - portR, 7.5f * sy - portR, cx + portR, 7.5f * sy + portR))
        }
        // The barrier is drawn first, so the rocket sits on top where the two overlap.
        drawPath(path = barrierPath, color = effectiveSecondary, style = dashedStroke)
        drawPath(path = rocketPath, color = effectiveTint, style = solidStroke)
    }
}

/**
 * Defaults read the theme at the call site and are passed explicitly, so the inner fallback only
 * applies when a caller passes Unspecified.
 */
@Composable
fun DornelioIconOemStartup(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    secondaryTint: Color = LocalProtocolColors.current.light,
) {
    DornelioOemStartupIcon(modifier, tint, secondaryTint)
}
