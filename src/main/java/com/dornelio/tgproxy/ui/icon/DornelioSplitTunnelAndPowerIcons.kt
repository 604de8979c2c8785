/*
 * Draws two line icons on a Compose Canvas, laid out on a 24-unit grid that is scaled to the
 * canvas size. The first is a stem that splits into two upward arrowed branches, and the second is
 * an open ring crossed by a vertical pin. Each DrawScope helper receives its Path objects and
 * last-size states from the caller. It rebuilds the paths only when the size differs from the
 * stored one, then strokes them on every draw. The power icon keeps the paths and sizes across
 * recompositions with remember, so resizing is the only thing that rebuilds them.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Omitted colors default to the theme's primary and light values, read when this composable is
 * called.
 */
@Composable
fun DornelioIconSplitTunnel(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    secondaryTint: Color = LocalProtocolColors.current.light,
) {
    DornelioSplitTunnelIcon(modifier, tint, secondaryTint)
}

// Rebuilds the cached paths only when the canvas size changes.
private fun DrawScope.drawSplitTunnelIcon(
    protectedPath: Path,
    bypassPath: Path,
    effectiveTint: Color,
    solidStroke: Stroke,
    effectiveSecondary: Color,
    dashedStroke: Stroke,
    lastW: MutableFloatState,
    lastH: MutableFloatState,
) {
    // Exact float comparison; with a 48×48 canvas, sx = sy = 2 and cx = 24, so one grid unit is 2
    // px.
    if (size.width != lastW.floatValue || size.height != lastH.floatValue) {
        lastW.floatValue = size.width
        lastH.floatValue = size.height
        val sx = size.width / 24f
        val sy = size.height / 24f
        val cx = size.width / 2f
        protectedPath.reset()
        // The radius uses sx on both axes, so the dot stays round. On a square canvas its top
        // lands at grid y 19.3 (20.5 − 1.2), where the stem starts.
        protectedPath.addOval(
            Rect(
                cx - sx * 1.2f,
                sy * 20.5f - sx * 1.2f,
                cx + sx * 1.2f,
                sy * 20.5f + sx * 1.2f
            )
        )
        // The stem rises to the fork at grid y 13, then curves left to x = cx − 5.5 by y 5.5.
        protectedPath.moveTo(cx, sy * 19.3f)
        protectedPath.lineTo(cx, sy * 13.0f)
        protectedPath.cubicTo(
            cx,
            sy * 9.2f,
            cx - sx * 5.5f,
            sy * 10.0f,
            cx - sx * 5.5f,
            sy * 5.5f
        )
        protectedPath.lineTo(cx - sx * 5.5f, sy * 3.2f)
        // moveTo starts a new subpath, so the arrowhead chevron around the tip at y 3.2 isn't
        // joined to the branch by a stray line.
        protectedPath.moveTo(cx - sx * 8.0f, sy * 5.6f)
        protectedPath.lineTo(cx - sx * 5.5f, sy * 3.2f)
        protectedPath.lineTo(cx - sx * 3.0f, sy * 5.6f)
        // Separate horizontal bar across the left branch at grid y 8.5, from 7 to 4 units left of
        // centre.
        protectedPath.moveTo(cx - sx * 7.0f, sy * 8.5f)
        protectedPath.lineTo(cx - sx * 4.0f, sy * 8.5f)

        bypassPath.reset()
        // Starts at the same fork point and mirrors the left curve and arrowhead, but has no
        // crossbar.
        bypassPath.moveTo(cx, sy * 13.0f)
        bypassPath.cubicTo(
            cx,
            sy * 9.2f,
            cx + sx * 5.5f,
            sy * 10.0f,
            cx + sx * 5.5f,
            sy * 5.5f
        )
        bypassPath.lineTo(cx + sx * 5.5f, sy * 3.2f)
        bypassPath.moveTo(cx + sx * 3.0f, sy * 5.6f)
        bypassPath.lineTo(cx + sx * 5.5f, sy * 3.2f)
        bypassPath.lineTo(cx + sx * 8.0f, sy * 5.6f)
    }
    drawPath(protectedPath, effectiveTint, style = solidStroke)
    drawPath(bypassPath, effectiveSecondary, style = dashedStroke)
}

@Composable
fun DornelioPowerIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.8.dp,
    alpha: Float = 1f,
) {
    val proto = LocalProtocolColors.current
    // takeOrElse swaps Color.Unspecified for the theme colour, and copy then replaces any alpha
    // the caller's tint had.
    val effectiveTint = tint.takeOrElse { proto.primary }.copy(alpha = alpha)
    val effectiveSecondary = secondaryTint.takeOrElse { proto.light }.copy(alpha = alpha)
    val density = LocalDensity.current
    // Keyed on density too, so the pixel width updates when the density changes while strokeWidth
    // stays the same.
    val strokeWidthPx = remember(strokeWidth, density) {
        with(density) { strokeWidth.toPx() }
    }
    val powerStroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val arcPath = remember { Path() }
    val pinPath = remember { Path() }
    // −1 can never equal a real canvas size, so the first draw always builds the paths.
    val lastW = remember { mutableFloatStateOf(-1f) }
    val lastH = remember { mutableFloatStateOf(-1f) }
    Canvas(modifier) {
        drawPowerIcon(
            arcPath,
            pinPath,
            effectiveTint,
            powerStroke,
            effectiveSecondary,
            lastW,
            lastH
        )
    }
}

// Rebuilds the cached paths only when the canvas size changes.
private fun DrawScope.drawPowerIcon(
    arcPath: Path,
    pinPath: Path,
    effectiveTint: Color,
    powerStroke: Stroke,
    effectiveSecondary: Color,
    lastW: MutableFloatState,
    lastH: MutableFloatState,
) {
    if (size.width != lastW.floatValue || size.height != lastH.floatValue) {
        lastW.floatValue = size.width
        lastH.floatValue = size.height
        val sx = size.width / 24f
        val sy = size.height / 24f
        val cx = size.width / 2f
        // On a 24×24 canvas, sx = sy = 1, giving a centre at (12, 11.2) and r = 7.6. Taking minOf
        // keeps the ring circular inside the narrower axis.
        val cy = sy * 11.2f
        val r = minOf(sx, sy) * 7.6f

        arcPath.reset()
        // Angles run clockwise from the +x axis. The arc ends at 305° + 290° = 595° (235°), leaving
        // a 70° opening between 235° and 305°.
        arcPath.arcTo(
            Rect(cx - r, cy - r, cx + r, cy + r),
            startAngleDegrees = 305f,
            sweepAngleDegrees = 290f,
            forceMoveTo = true
        )

        pinPath.reset()
        // The pin starts 2 units above the ring's top, passing through the opening, and ends 2.4
        // units below the centre. At 24×24 that runs from y 1.6 to y 13.6.
        val pinTopY = cy - r - sy * 2.0f
        pinPath.moveTo(cx, pinTopY)
        pinPath.lineTo(cx, cy + sy * 2.4f)
        // A 2.4-unit crossbar at the pin's lower end.
        pinPath.moveTo(cx - sx * 1.2f, cy + sy * 2.4f)
        pinPath.lineTo(cx + sx * 1.2f, cy + sy * 2.4f)
    }
    // The ring and the pin share one Stroke and differ only in colour.
    drawPath(arcPath, effectiveTint, style = powerStroke)
    drawPath(pinPath, effectiveSecondary, style = powerStroke)
}
