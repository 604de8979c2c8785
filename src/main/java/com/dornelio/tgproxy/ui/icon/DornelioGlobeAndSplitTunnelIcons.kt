/*
 * Draws line icons on a Compose Canvas by scaling points from a 24-unit design grid (256 units for
 * the bolt) to the actual canvas size. The stroked icons fall back to LocalProtocolColors when a
 * tint is Unspecified, turn dp stroke widths into remembered pixel Stroke objects, and keep two
 * remembered Path objects per icon. The paths are rebuilt inside the draw block only when the
 * canvas width or height differs from the last values seen. Each stroked icon then draws its first
 * path solid in the main tint and its second path dashed in a lighter secondary tint.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Theme colors are resolved here as default arguments, so DornelioGlobeIcon receives real colors
 * and its own Unspecified fallback is not used; stroke width and alpha stay at that function's
 * defaults.
 */
@Composable
fun DornelioIconGlobe(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    secondaryTint: Color = LocalProtocolColors.current.light,
) = DornelioGlobeIcon(modifier = modifier, tint = tint, secondaryTint = secondaryTint)

@Composable
fun DornelioSplitTunnelIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1f,
) {
    val proto = LocalProtocolColors.current
    // Alpha replaces the color's own alpha rather than multiplying it. The secondary gets three
    // quarters of it, so alpha 0.8 gives 0.6 on the dashed path.
    val effectiveTint = (if (tint != Color.Unspecified) tint else proto.primary).copy(alpha = alpha)
    val effectiveSecondary =
        (if (secondaryTint != Color.Unspecified) secondaryTint else proto.light)
            .copy(alpha = alpha * 0.75f)
    val density = LocalDensity.current
    // Keyed on density so a density change yields a new pixel width, which in turn re-keys both
    // strokes below.
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val solidStroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // The dash and gap are fixed dp lengths, so this stroke also depends on density directly. At
    // density 2 the pattern is a 5.2 px dash and a 4 px gap.
    val dashedStroke = remember(strokeWidthPx, density) {
        val dashPx = with(density) { 2.6.dp.toPx() }
        val gapPx = with(density) { 2.0.dp.toPx() }
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashPx, gapPx), 0f),
        )
    }
    val protectedPath = remember { Path() }
    val bypassPath = remember { Path() }
    // A -1 start value never matches a real canvas size, so the first draw always builds the
    // paths.
    val lastW = remember { mutableFloatStateOf(-1f) }
    val lastH = remember { mutableFloatStateOf(-1f) }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Rebuild the paths only when the canvas size changes.
        if (w != lastW.floatValue || h != lastH.floatValue) {
            lastW.floatValue = w
            lastH.floatValue = h
            // Separate x and y factors stretch the shape on a non-square canvas. On a 48 px canvas
            // sx is 2, so the point at 8.5 lands at 17 px.
            val sx = w / 24f
            val sy = h / 24f

            protectedPath.reset()
            protectedPath.moveTo(8.5f * sx, 11f * sy)
            protectedPath.lineTo(8.5f * sx, 7.7f * sy)
            // Traces the top half of the rect from its left midpoint (y 7.8) clockwise to its
            // right midpoint. With forceMoveTo false, a line joins the previous point at y 7.7 to
            // the arc start.
            protectedPath.arcTo(
                rect = Rect(8.5f * sx, 4f * sy, 15.5f * sx, 11.6f * sy),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 180f,
                forceMoveTo = false,
            )
            // Runs down the right side, then to the bottom point at (12, 14.5); close() returns to
            // the start at (8.5, 11).
            protectedPath.lineTo(15.5f * sx, 11f * sy)
            protectedPath.lineTo(12f * sx, 14.5f * sy)
            protectedPath.close()

            bypassPath.reset()
            // The path is empty after reset, so forceMoveTo true starts the contour at the arc's
            // left point (3.5, 12.3) instead of drawing a line from the origin.
            bypassPath.arcTo(
                rect = Rect(3.5f * sx, 8.5f * sy, 10.5f * sx, 16.1f * sy),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 180f,
                forceMoveTo = true,
            )
            bypassPath.lineTo(10.5f * sx, 19.5f * sy)
            // moveTo begins a separate short vertical stroke, unconnected to the arc and its tail.
            bypassPath.moveTo(12f * sx, 17f * sy)
            bypassPath.lineTo(12f * sx, 20f * sy)
        }

        // The dashed path is drawn second, so it lies over the solid one wherever they overlap.
        drawPath(path = protectedPath, color = effectiveTint, style = solidStroke)
        drawPath(path = bypassPath, color = effectiveSecondary, style = dashedStroke)
    }
}

@Composable
fun DornelioGlobeIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1f,
) {
    val proto = LocalProtocolColors.current
    val effectiveTint = (if (tint != Color.Unspecified) tint else proto.primary).copy(alpha = alpha)
    val effectiveSecondary =
        (if (secondaryTint != Color.Unspecified) secondaryTint else proto.light)
            .copy(alpha = alpha * 0.78f)
    val density = LocalDensity.current
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) {
        Stroke(
            width = strokePx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // The dashed stroke is 0.82 times the main width, so a 3 px outline pairs with 2.46 px dashes.
    val dashedStroke = remember(strokePx, density) {
        val dashPx = with(density) { 2.1.dp.toPx() }
        val gapPx = with(density) { 1.45.dp.toPx() }
        Stroke(
            width = strokePx * 0.82f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashPx, gapPx), 0f),
        )
    }
    val spherePath = remember { Path() }
    val meridiansPath = remember { Path() }
    val lastW = remember { mutableFloatStateOf(-1f) }
    val lastH = remember { mutableFloatStateOf(-1f) }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Rebuild the paths only when the canvas size changes.
        if (w != lastW.floatValue || h != lastH.floatValue) {
            lastW.floatValue = w
            lastH.floatValue = h
            val sx = w / 24f
            val sy = h / 24f
            val cx = w / 2f
            val cy = h / 2f
            // Using the smaller scale keeps the circle round on a non-square canvas. On a 24 by 48
            // px canvas, sx is 1, sy is 2 and r is 9.2 px.
            val r = minOf(sx, sy) * 9.2f

            spherePath.reset()
            spherePath.addOval(Rect(cx - r, cy - r, cx + r, cy + r))
            // Short ticks run 1.4 units past the top and bottom of the circle. They scale with sy,
            // not r, so on tall canvases they grow longer.
            spherePath.moveTo(cx, cy - r)
            spherePath.lineTo(cx, cy - r - sy * 1.4f)
            spherePath.moveTo(cx, cy + r)
            spherePath.lineTo(cx, cy + r + sy * 1.4f)

            meridiansPath.reset()
            meridiansPath.moveTo(cx - r, cy)
            meridiansPath.lineTo(cx + r, cy)
            // The curves above and below the equator end at plus or minus 7.6 units horizontally,
            // with control points 3.4 units from center, so each bows toward the equator.
            meridiansPath.moveTo(cx - sx * 7.6f, cy - sy * 4.8f)
            meridiansPath.quadraticBezierTo(
                cx,
                cy - sy * 3.4f,
                cx + sx * 7.6f,
                cy - sy * 4.8f,
            )
            meridiansPath.moveTo(cx - sx * 7.6f, cy + sy * 4.8f)
            meridiansPath.quadraticBezierTo(
                cx,
                cy + sy * 3.4f,
                cx + sx * 7.6f,
                cy + sy * 4.8f,
            )
            meridiansPath.moveTo(cx, cy - r)
            meridiansPath.lineTo(cx, cy + r)
            // Each cubic runs from the top of the circle to the bottom, with both control points
            // 7.2 units to one side, giving one curve bulging left and one bulging right.
            meridiansPath.moveTo(cx, cy - r)
            meridiansPath.cubicTo(
                cx - sx * 7.2f,
                cy - sy * 5.5f,
                cx - sx * 7.2f,
                cy + sy * 5.5f,
                cx,
                cy + r,
            )
            meridiansPath.moveTo(cx, cy - r)
            meridiansPath.cubicTo(
                cx + sx * 7.2f,
                cy - sy * 5.5f,
                cx + sx * 7.2f,
                cy + sy * 5.5f,
                cx,
                cy + r,
            )
        }

        drawPath(path = spherePath, color = effectiveTint, style = stroke)
        drawPath(path = meridiansPath, color = effectiveSecondary, style = dashedStroke)
    }
}

@Composable
fun DornelioOnboardingGlobeIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
) = DornelioGlobeIcon(modifier = modifier, tint = tint, secondaryTint = secondaryTint)

@Composable
fun DornelioOnboardingBoltIcon(
    modifier: Modifier = Modifier.size(88.dp),
    tint: Color = Color.Unspecified,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // There is no theme fallback here. An Unspecified tint draws nothing and returns from the
        // draw block.
        val proto = tint.takeUnless { it == Color.Unspecified } ?: return@Canvas
        val sx = w / 256f
        val sy = h / 256f
        // The bolt is rebuilt on every draw and filled with the default Fill style, unlike the
        // cached stroked paths above.
        val bolt = Path().apply {
            moveTo(146f * sx, 20f * sy)
            lineTo(82f * sx, 132f * sy)
            lineTo(126f * sx, 132f * sy)
            lineTo(107f * sx, 236f * sy)
            lineTo(184f * sx, 100f * sy)
            lineTo(140f * sx, 100f * sy)
            close()
        }
        drawPath(path = bolt, color = proto)
    }
}
