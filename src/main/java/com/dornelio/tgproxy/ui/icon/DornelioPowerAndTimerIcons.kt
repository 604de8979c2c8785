/*
 * Draws a stopwatch-style timer icon on a Compose Canvas in two colors, and offers wrappers that
 * pass theme-defaulted colors to icon composables. DornelioTimerIcon resolves its colors from
 * LocalProtocolColors, applies one alpha to both, converts the stroke width to pixels, then lays
 * out housing and hand paths on a 24-unit grid scaled to the canvas. The paths are kept across
 * recompositions and refilled in the draw block only when the canvas size differs from the last
 * recorded size.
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Forwards its modifier and both colors unchanged to DornelioPowerIcon.
 */
@Composable
fun DornelioIconPower(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    secondaryTint: Color = LocalProtocolColors.current.light
) = DornelioPowerIcon(
    modifier = modifier,
    tint = tint,
    secondaryTint = secondaryTint
)

@Composable
fun DornelioTimerIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1.0f,
) {
    val proto = LocalProtocolColors.current
    // Color.Unspecified means "use the theme": primary for the housing, light for the hand.
    val primary   = if (tint == Color.Unspecified)          proto.primary else tint
    val secondary = if (secondaryTint == Color.Unspecified) proto.light   else secondaryTint
    // copy replaces the color's own alpha rather than multiplying it, so a half-transparent tint
    // with alpha = 1f draws fully opaque.
    val effectiveTint = primary.copy(alpha = alpha)
    val effectiveSecondary = secondary.copy(alpha = alpha)

    val density = LocalDensity.current
    // Keyed on density too, so 1.5.dp becomes 3px at density 2 and is recomputed if density
    // changes.
    val swPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }

    // The scaled paths and the stroke are cached and rebuilt only when the
    // canvas size or the stroke width changes.
    val solidStroke = remember(swPx) {
        Stroke(width = swPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val housing = remember { Path() }
    val hand = remember { Path() }
    // Canvas size the paths were last built for; -1 forces the first build.
    val lastW = remember { mutableFloatStateOf(-1f) }
    val lastH = remember { mutableFloatStateOf(-1f) }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        if (w != lastW.floatValue || h != lastH.floatValue) {
            lastW.floatValue = w
            lastH.floatValue = h
            // One grid unit per axis, so a 48px square canvas gives sx = sy = 2 and the crown bar
            // at 3.2 units lands at 6.4px.
            val sx = w / 24f
            val sy = h / 24f

            // Housing: dial ring, top stem, crown bar and three side ticks.
            val cx = w / 2f
            val cy = 13.2f * sy
            // The smaller scale keeps the ring circular on a non-square canvas, while the stem,
            // bar and ticks stretch with sx and sy separately.
            val r  = 7.6f * minOf(sx, sy)

            housing.reset()
            housing.addOval(Rect(cx - r, cy - r, cx + r, cy + r))
            housing.moveTo(cx, cy - r);             housing.lineTo(cx, 3.8f * sy)
            housing.moveTo(cx - 2.8f * sx, 3.2f * sy); housing.lineTo(cx + 2.8f * sx, 3.2f * sy)
            // Each tick runs 1.4 units inward from the ring, at the right, bottom and left.
            housing.moveTo(cx + r - 1.4f * sx, cy); housing.lineTo(cx + r, cy)
            housing.moveTo(cx, cy + r - 1.4f * sy); housing.lineTo(cx, cy + r)
            housing.moveTo(cx - r, cy);              housing.lineTo(cx - r + 1.4f * sx, cy)

            // Hand: pivot dot and a stem pointing up from the center.
            hand.reset()
            val dc = 1.0f * sx
            hand.addOval(Rect(cx - dc, cy - dc, cx + dc, cy + dc))
            // The hand always points straight up and, at 5.5 units, stays inside the 7.6-unit
            // ring.
            hand.moveTo(cx, cy);                    hand.lineTo(cx, cy - 5.5f * sy)
        }

        // Primary color: housing.
        drawPath(housing, effectiveTint, style = solidStroke)
        // Secondary color: hand.
        drawPath(hand, effectiveSecondary, style = solidStroke)
    }
}

@Composable
fun DornelioIconTimer(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    secondaryTint: Color = LocalProtocolColors.current.light
) = DornelioTimerIcon(
    modifier = modifier,
    tint = tint,
    secondaryTint = secondaryTint
)
