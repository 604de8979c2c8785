/*
 * Draws two line icons, a bug and a licence document with a seal, on a Compose Canvas. Each is
 * laid out on a 24-unit grid that is scaled to the smaller side of the canvas and centred. Each
 * icon has a `tint` overload and a `color` overload, and one of the pair forwards to the other,
 * which does the drawing. The flag `isAnimated` passes through rememberIconAnimationActive. When
 * that result is true, an infinite reversing transition produces one float, which offsets fixed
 * grid coordinates.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Shared icon library for Dornelio AI docs.
 *
 * Visual rules:
 * - 24dp canvas, 1.5dp round strokes
 */
@Composable
fun DornelioBugIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    // The named `color` argument exists only on the other overload, so this call resolves there
    // rather than back to itself.
    DornelioBugIcon(modifier = modifier, color = tint, strokeWidth = strokeWidth, isAnimated = isAnimated)
}

/**
 * This overload does the drawing for the bug. `color` has no default, so callers must pass it.
 */
@Composable
fun DornelioBugIcon(
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    val density = LocalDensity.current
    val strokePx = with(density) { strokeWidth.toPx() }
    // The Stroke is cached on the pixel width, so it is rebuilt only when the width or the density
    // changes that value.
    val stroke = remember(strokePx) { Stroke(width = strokePx, cap = StrokeCap.Round) }
    val shouldAnimate = rememberIconAnimationActive(isAnimated)
    // The transition is created inside a branch. When `shouldAnimate` turns false, its state
    // leaves composition, and turning it back on restarts the motion from phase 0.
    val legLift = if (shouldAnimate) {
        val transition = rememberInfiniteTransition(label = "BugTransition")
        val phase by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 620, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "BugLegLift",
        )
        // The phase runs 0 to 1 over 620 ms and back, so the lift is 0 to 0.9 grid units. At s = 2
        // px per unit, the full lift is 1.8 px.
        phase * 0.9f
    } else {
        0f
    }
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // A zero or negative size would give s <= 0, so nothing is drawn in that case.
        if (w <= 0f || h <= 0f) return@Canvas
        // Worked example: a 48x30 canvas gives s = 1.25, ox = (48 - 30) / 2 = 9 and oy = 0. The
        // grid becomes a centred 30x30 square.
        val s = minOf(w, h) / 24f
        val ox = (w - 24f * s) * 0.5f
        val oy = (h - 24f * s) * 0.5f

        // The translucent fill is drawn first so that the outlines after it sit on top.
        drawRect(
            color = color.copy(alpha = 0.22f),
            topLeft = Offset(ox + 7f * s, oy + 4.5f * s),
            size = Size(10f * s, 12f * s),
        )

        // The body ring centred at (12, 10) with radius 6.5 spans y 3.5 to 16.5. The base line
        // below it at y 17.2 closes the shape.
        drawCircle(
            color = color,
            radius = 6.5f * s,
            center = Offset(ox + 12f * s, oy + 10f * s),
            style = stroke,
        )
        drawLine(
            color = color,
            start = Offset(ox + 7f * s, oy + 17.2f * s),
            end = Offset(ox + 17f * s, oy + 17.2f * s),
            strokeWidth = strokePx,
            cap = StrokeCap.Round,
        )
        // The centre seam at 60% alpha runs slightly past the ring, from y 4.2 to 17.8.
        drawLine(
            color = color.copy(alpha = 0.6f),
            start = Offset(ox + 12f * s, oy + 4.2f * s),
            end = Offset(ox + 12f * s, oy + 17.8f * s),
            strokeWidth = strokePx,
            cap = StrokeCap.Round,
        )

        // On each side the upper and lower legs move up by legLift at both ends, and the middle
        // leg stays fixed.
        drawLine(color = color, start = Offset(ox + 5f * s, oy + (10f - legLift) * s), end = Offset(ox + 2f * s, oy + (8f - legLift) * s), strokeWidth = strokePx, cap = StrokeCap.Round)
        drawLine(color = color, start = Offset(ox + 5f * s, oy + 12f * s), end = Offset(ox + 2f * s, oy + 12f * s), strokeWidth = strokePx, cap = StrokeCap.Round)
        drawLine(color = color, start = Offset(ox + 5f * s, oy + (14f - legLift) * s), end = Offset(ox + 2f * s, oy + (16f - legLift) * s), strokeWidth = strokePx, cap = StrokeCap.Round)

        // The right legs mirror the left ones about x = 12, so 5 maps to 19 and 2 maps to 22.
        drawLine(color = color, start = Offset(ox + 19f * s, oy + (10f - legLift) * s), end = Offset(ox + 22f * s, oy + (8f - legLift) * s), strokeWidth = strokePx, cap = StrokeCap.Round)
        drawLine(color = color, start = Offset(ox + 19f * s, oy + 12f * s), end = Offset(ox + 22f * s, oy + 12f * s), strokeWidth = strokePx, cap = StrokeCap.Round)
        drawLine(color = color, start = Offset(ox + 19f * s, oy + (14f - legLift) * s), end = Offset(ox + 22f * s, oy + (16f - legLift) * s), strokeWidth = strokePx, cap = StrokeCap.Round)

        // Antennae run from the top of the ring to y 0.9.
        drawLine(color = color, start = Offset(ox + 10f * s, oy + 2.7f * s), end = Offset(ox + 8f * s, oy + 0.9f * s), strokeWidth = strokePx, cap = StrokeCap.Round)
        drawLine(color = color, start = Offset(ox + 14f * s, oy + 2.7f * s), end = Offset(ox + 16f * s, oy + 0.9f * s), strokeWidth = strokePx, cap = StrokeCap.Round)
        // The eyes are drawn without a style, so they are filled rather than outlined.
        drawCircle(color = color, radius = 1.3f * s, center = Offset(ox + 9.7f * s, oy + 9.2f * s))
        drawCircle(color = color, radius = 1.3f * s, center = Offset(ox + 14.3f * s, oy + 9.2f * s))
    }
}

// Alias of DornelioBugIcon.
@Composable
fun DornelioIconBug(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    // Forwards every argument unchanged to the `tint` overload of DornelioBugIcon.
    DornelioBugIcon(modifier = modifier, tint = tint, strokeWidth = strokeWidth, isAnimated = isAnimated)
}

@Composable
fun DornelioLicenseIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    val density = LocalDensity.current
    // Unlike the bug, the pixel width is also remembered, keyed on both the Dp value and the
    // density.
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) { Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round) }
    // Both Paths are allocated once and then mutated during every draw. This avoids allocating a
    // new Path on each animation frame.
    val documentPath = remember { Path() }
    val ribbonPath = remember { Path() }
    val shouldAnimate = rememberIconAnimationActive(isAnimated)
    val ribbonSway = if (shouldAnimate) {
        val transition = rememberInfiniteTransition(label = "LicenseRibbonTransition")
        // The sway runs from -0.5 to 0.5 grid units over 1800 ms and reverses, so it is centred on
        // the resting ribbon.
        val sway by transition.animateFloat(
            initialValue = -0.5f,
            targetValue = 0.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(1800, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "LicenseRibbonSway",
        )
        sway
    } else {
        0f
    }
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas
        val s = minOf(w, h) / 24f
        val ox = (w - 24f * s) * 0.5f
        val oy = (h - 24f * s) * 0.5f

        // The reset must come first. Without it, each frame would append another outline to the
        // same Path.
        documentPath.reset()
        // The outline is a rounded rectangle from x 4.8 to 19.5. Its cubic corners pull the bottom
        // edge down toward y 18.2 around the flat run at 17.2.
        documentPath.apply {
            moveTo(ox + 4.8f * s, oy + 5.5f * s)
            cubicTo(ox + 4.8f * s, oy + 3.2f * s, ox + 6.8f * s, oy + 2.5f * s, ox + 9.5f * s, oy + 2.5f * s)
            lineTo(ox + 16.5f * s, oy + 2.5f * s)
            cubicTo(ox + 18.5f * s, oy + 2.5f * s, ox + 19.5f * s, oy + 3.8f * s, ox + 19.5f * s, oy + 5.5f * s)
            lineTo(ox + 19.5f * s, oy + 16.5f * s)
            cubicTo(ox + 19.5f * s, oy + 17.8f * s, ox + 18.2f * s, oy + 18.2f * s, ox + 16.8f * s, oy + 17.2f * s)
            lineTo(ox + 7.5f * s, oy + 17.2f * s)
            cubicTo(ox + 5.8f * s, oy + 18.2f * s, ox + 4.8f * s, oy + 17.8f * s, ox + 4.8f * s, oy + 16.5f * s)
            lineTo(ox + 4.8f * s, oy + 5.5f * s)
            close()
        }
        drawPath(path = documentPath, color = tint, style = stroke)

        // The header rule is drawn at 55% alpha with 85% of the stroke width, which sets it apart
        // from the text lines below.
        drawLine(
            color = tint.copy(alpha = 0.55f),
            start = Offset(ox + 6.2f * s, oy + 5.2f * s),
            end = Offset(ox + 18f * s, oy + 5.2f * s),
            strokeWidth = strokePx * 0.85f,
            cap = StrokeCap.Round,
        )
        drawLine(color = tint, start = Offset(ox + 7.8f * s, oy + 8.2f * s), end = Offset(ox + 16.2f * s, oy + 8.2f * s), strokeWidth = strokePx, cap = StrokeCap.Round)
        drawLine(color = tint, start = Offset(ox + 7.8f * s, oy + 11.2f * s), end = Offset(ox + 16.2f * s, oy + 11.2f * s), strokeWidth = strokePx, cap = StrokeCap.Round)
        // The third text line stops at x 11.8, which leaves room for the seal to its right.
        drawLine(color = tint, start = Offset(ox + 7.8f * s, oy + 14.2f * s), end = Offset(ox + 11.8f * s, oy + 14.2f * s), strokeWidth = strokePx, cap = StrokeCap.Round)

        // The seal ring has radius 2.4 around (15.5, 16.8), so it overlaps the bottom edge of the
        // document.
        val sealCenter = Offset(ox + 15.5f * s, oy + 16.8f * s)
        drawCircle(color = tint, radius = 2.4f * s, center = sealCenter, style = stroke)
        // The ribbon is two open polylines, and the second moveTo starts a separate subpath. The
        // left tail adds the sway and the right tail subtracts it. At sway 0 the tips sit at x
        // 13.1 and 17.9, and at 0.5 they sit at 13.6 and 17.4.
        ribbonPath.reset()
        ribbonPath.apply {
            moveTo(sealCenter.x - 1.2f * s, sealCenter.y + 2.4f * s)
            lineTo(sealCenter.x - 2.4f * s + ribbonSway * s, oy + 22f * s)
            lineTo(sealCenter.x - 0.8f * s + ribbonSway * s, oy + 20.8f * s)
            moveTo(sealCenter.x + 1.2f * s, sealCenter.y + 2.4f * s)
            lineTo(sealCenter.x + 2.4f * s - ribbonSway * s, oy + 22f * s)
            lineTo(sealCenter.x + 0.8f * s - ribbonSway * s, oy + 20.8f * s)
        }
        // The stroke uses a round join, so the bend in each tail is rounded.
        drawPath(path = ribbonPath, color = tint, style = stroke)
    }
}

@Composable
fun DornelioLicenseIcon(
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    // This pair forwards in the opposite direction to the bug pair: the `color` overload calls the
    // `tint` overload, which does the drawing.
    DornelioLicenseIcon(modifier = modifier, tint = color, strokeWidth = strokeWidth, isAnimated = isAnimated)
}
