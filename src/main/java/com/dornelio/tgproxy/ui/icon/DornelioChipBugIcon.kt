/*
 * Draws a small bug-shaped line icon on a Compose Canvas, laid out on a 24-unit grid that is
 * scaled and centred in whatever size the modifier gives. Stroke width is turned into pixels once
 * per density, and three Path objects are kept across redraws and rebuilt on every draw pass. When
 * animation is on, an infinite transition pulses only the alpha of the two antenna tips. A second
 * overload takes the colour as its first parameter and forwards it as the tint.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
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

@Composable
fun DornelioChipBugIcon(
    modifier: Modifier =
        Modifier.size(24.dp),
    tint: Color =
        LocalProtocolColors.current.primary,
    strokeWidth: Dp =
        1.5.dp,
    isAnimated: Boolean =
        false
) {
    val density = LocalDensity.current
    // Recomputed only when density or strokeWidth changes; for example, 1.5.dp at density 2 gives
    // 3 px.
    val strokePx = remember(density, strokeWidth) { with(density) { strokeWidth.toPx() } }
    // Keyed on strokePx so the Stroke is rebuilt only when the pixel width changes. Round caps and
    // joins keep line ends and leg bends from showing square corners.
    val strokeFill = remember(strokePx) {
        Stroke(
            width = strokePx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    // These Paths live across recompositions and draws, so every draw must reset them first;
    // otherwise segments would pile up on each frame.
    val chipBodyPath = remember { Path() }
    val chipDetailsPath = remember { Path() }
    val legsPath = remember { Path() }
    val isAnimationActive = rememberIconAnimationActive(isAnimated = isAnimated)
    // The transition exists only while the animation is active, so nothing animates otherwise.
    // Reading .value here runs the 0.7 to 1.0 ramp over 800 ms, then reverses, for a 1600 ms full
    // cycle.
    val alpha =
        if (isAnimationActive) {
            val transition = rememberInfiniteTransition("BugPulseTransition")
            transition.animateFloat(
                initialValue = 0.7f,
                targetValue = 1.0f,
                animationSpec = infiniteRepeatable(
                    tween(800, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "BugPulse"
            ).value
        } else {
            1f
        }
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // A zero-sized side would make the scale zero, so the whole drawing is skipped.
        if (w <= 0f || h <= 0f) return@Canvas
        // Fit a 24x24 design grid into the canvas, centered
        val s = min(w, h) / 24f
        // The leftover space on the longer side is split evenly. For a 48x24 canvas, s is 1, ox is
        // 12, oy is 0 and cx is 24.
        val ox = (w - s * 24f) * 0.5f
        val oy = (h - s * 24f) * 0.5f
        val canvasSize = s * 24f
        val cx = ox + canvasSize * 0.5f
        // Body outline
        chipBodyPath.reset()
        chipBodyPath.addRoundRect(
            RoundRect(
                left = ox + s * 8.2f,
                top = oy + s * 7f,
                right = ox + s * 15.8f,
                bottom = oy + s * 17.8f,
                cornerRadius = CornerRadius(s * 3.2f, s * 3.2f)
            )
        )
        drawPath(path = chipBodyPath, color = tint, style = strokeFill)
        // Vertical and horizontal seams across the body
        chipDetailsPath.reset()
        chipDetailsPath.moveTo(cx, oy + s * 8.5f)
        chipDetailsPath.lineTo(cx, oy + s * 16.5f)
        chipDetailsPath.moveTo(ox + s * 8.2f, oy + s * 12.2f)
        chipDetailsPath.lineTo(ox + s * 15.8f, oy + s * 12.2f)
        // The seams use a fixed 75% of the tint's alpha, so they read lighter than the outline.
        drawPath(path = chipDetailsPath, color = tint.copy(alpha = 0.75f), style = strokeFill)
        // Antennae and the three legs on each side
        legsPath.reset()
        // The antennae run from the body's top edge at y 7 up to y 3.5, where the tip dots are
        // later drawn.
        legsPath.moveTo(ox + s * 9.8f, oy + s * 7f)
        legsPath.lineTo(ox + s * 7.2f, oy + s * 3.5f)
        legsPath.moveTo(ox + s * 14.2f, oy + s * 7f)
        legsPath.lineTo(ox + s * 16.8f, oy + s * 3.5f)
        // Each leg is two segments from the body side. The right-side legs mirror these about x
        // 12; for example, 2.8 maps to 21.2.
        legsPath.moveTo(ox + s * 8.2f, oy + s * 9.5f)
        legsPath.lineTo(ox + s * 5.2f, oy + s * 8.5f)
        legsPath.lineTo(ox + s * 2.8f, oy + s * 7f)
        legsPath.moveTo(ox + s * 8.2f, oy + s * 12.4f)
        legsPath.lineTo(ox + s * 4.8f, oy + s * 12.4f)
        legsPath.lineTo(ox + s * 2.4f, oy + s * 12.4f)
        legsPath.moveTo(ox + s * 8.2f, oy + s * 15.3f)
        legsPath.lineTo(ox + s * 5.2f, oy + s * 16.3f)
        legsPath.lineTo(ox + s * 2.8f, oy + s * 17.8f)
        legsPath.moveTo(ox + s * 15.8f, oy + s * 9.5f)
        legsPath.lineTo(ox + s * 18.8f, oy + s * 8.5f)
        legsPath.lineTo(ox + s * 21.2f, oy + s * 7f)
        legsPath.moveTo(ox + s * 15.8f, oy + s * 12.4f)
        legsPath.lineTo(ox + s * 19.2f, oy + s * 12.4f)
        legsPath.lineTo(ox + s * 21.6f, oy + s * 12.4f)
        legsPath.moveTo(ox + s * 15.8f, oy + s * 15.3f)
        legsPath.lineTo(ox + s * 18.8f, oy + s * 16.3f)
        legsPath.lineTo(ox + s * 21.2f, oy + s * 17.8f)
        drawPath(path = legsPath, color = tint, style = strokeFill)
        // Antenna tips, pulsing when animated
        drawCircle(
            color = tint.copy(alpha = alpha),
            radius = strokePx * 0.55f,
            center = Offset(ox + s * 7.2f, oy + s * 3.5f)
        )
        // drawCircle fills by default. A radius of 0.55 times the stroke makes each dot slightly
        // wider than the line it caps.
        drawCircle(
            color = tint.copy(alpha = alpha),
            radius = strokePx * 0.55f,
            center = Offset(ox + s * 16.8f, oy + s * 3.5f)
        )
    }
}

@Composable
fun DornelioChipBugIcon(
    color: Color,
    modifier: Modifier =
        Modifier.size(24.dp),
    strokeWidth: Dp =
        1.5.dp,
    isAnimated: Boolean =
        false
) {
    // The named tint argument resolves this call to the first overload, since this one has no tint
    // parameter.
    com.dornelio.tgproxy.ui.icon.DornelioChipBugIcon(
        modifier = modifier,
        tint = color,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}
