/*
 * Draws line-art logs and history icons on a Compose Canvas. The logs entry points only pass their
 * colour, modifier, stroke width and animation flag on to a modifier-first DornelioLogsIcon
 * overload. The history icon is laid out on a 24-unit grid scaled to fit. While animation is
 * active, an infinite transition turns one clock hand backwards, and each frame redraws the icon
 * at the new angle.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Takes the colour before the modifier and passes all four values on unchanged.
 */
@Composable
fun DornelioLogsIcon(
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) = DornelioLogsIcon(modifier, color, strokeWidth, isAnimated)

/**
 * This has the same behaviour as DornelioLogsIcon, but the tint defaults to the theme's primary
 * colour.
 */
@Composable
fun DornelioIconLogs(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) = DornelioLogsIcon(modifier, tint, strokeWidth, isAnimated)

@Composable
fun DornelioHistoryIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    val density = LocalDensity.current
    // Recomputed only when the stroke width or density changes, so the Stroke below is rebuilt
    // only then too.
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    // Both paths survive recomposition and are reset before each draw, so they are reused rather
    // than reallocated.
    val cw = remember { Path() }
    val aw = remember { Path() }

    val shouldAnimate = rememberIconAnimationActive(isAnimated)
    // Without animation the hand rests at 0 degrees, pointing right. Going from 0 to -360 over
    // 4000 ms with linear easing turns it counter-clockwise at 90 degrees per second.
    val handAngle = if (shouldAnimate) {
        val transition = rememberInfiniteTransition("HistoryRewindTransition")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = -360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 4000, easing = LinearEasing)
            ),
            label = "HistoryHandAngle"
        ).value
    } else {
        0f
    }

    Canvas(modifier = modifier) {
        if (size.width <= 0f || size.height <= 0f) return@Canvas
        // Drawn on a 24x24 grid, scaled and centred in the canvas.
        val s = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * s) * 0.5f
        val oy = (size.height - 24f * s) * 0.5f
        val cx = ox + 12f * s
        val cy = oy + 12f * s
        val r = 8.5f * s

        // An open loop that runs from the upper right, round the bottom, to the upper left,
        // leaving a gap at the top.
        cw.reset()
        cw.moveTo(ox + 18f * s, oy + 6f * s)
        cw.cubicTo(ox + 20.5f * s, oy + 8.5f * s, ox + 20.5f * s, oy + 15.5f * s, ox + 17.5f * s, oy + 18.5f * s)
        cw.cubicTo(ox + 14.5f * s, oy + 21f * s, ox + 8.5f * s, oy + 21f * s, ox + 5.5f * s, oy + 18f * s)
        cw.cubicTo(ox + 3f * s, oy + 15f * s, ox + 3.2f * s, oy + 8.5f * s, ox + 6.8f * s, oy + 5.8f * s)
        drawPath(cw, tint, style = stroke)

        aw.reset()
        aw.moveTo(ox + 3.2f * s, oy + 6f * s)
        aw.lineTo(ox + 6.8f * s, oy + 5.8f * s)
        aw.lineTo(ox + 6.5f * s, oy + 2.2f * s)
        drawPath(aw, tint, style = stroke)

        drawCircle(tint, radius = 1f * s, center = Offset(cx, cy), style = stroke)
        drawLine(tint, Offset(cx, cy), Offset(cx, cy - 4.5f * s), strokePx, StrokeCap.Round)

        // Screen y grows downwards, so at -90 degrees cos is 0 and sin is -1, which puts the tip
        // 4s straight above the centre.
        val a = (handAngle * PI / 180.0).toFloat()
        val mr = 4f * s
        val mx = cx + cos(a) * mr
        val my = cy + sin(a) * mr
        drawLine(tint, Offset(cx, cy), Offset(mx, my), strokePx, StrokeCap.Round)
        drawLine(
            tint.copy(alpha = 0.4f),
            Offset(ox + 9.5f * s, oy + 12f * s),
            Offset(ox + 8f * s, oy + 12f * s),
            strokePx * 0.75f,
            StrokeCap.Round
        )
    }
}
