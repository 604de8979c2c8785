/*
 * Draws a watchdog icon as two stroked vector paths in a Compose Canvas. Colours come from the
 * caller or, when left unspecified, from the theme's protocol colours, and alpha is applied to
 * both. Both paths are laid out on a 24-unit grid scaled to the canvas. They are held across
 * recompositions and redrawn each frame with the same rounded stroke. The second composable is a
 * thin wrapper that fills in theme colours.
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
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Watchdog clock icon composables: a gear outline with a pulse mark inside,
// drawn on a Canvas. Paths are rebuilt only when the canvas size changes.
@Composable
fun DornelioWatchdogClockIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1f
) {
    val proto = LocalProtocolColors.current
    // Alpha is applied after the fallback, so theme colours fade as well.
    val effectiveTint = (if (tint != Color.Unspecified) tint else proto.primary).copy(alpha = alpha)
    val effectiveSecondary = (if (secondaryTint != Color.Unspecified) secondaryTint else proto.light).copy(alpha = alpha)
    val density = LocalDensity.current
    val strokeWidthPx = remember(density, strokeWidth) { with(density) { strokeWidth.toPx() } }
    val gearStroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    // Both paths are mutated in place during drawing, so they survive recomposition and are only
    // refilled when the size check below passes.
    val gearPath = remember { Path() }
    val clockPath = remember { Path() }
    // Starting at -1 guarantees the first draw builds the paths, because measured sizes are never
    // negative.
    val lastW = remember { mutableFloatStateOf(-1f) }
    val lastH = remember { mutableFloatStateOf(-1f) }
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val sizeChanged = (w != lastW.floatValue || h != lastH.floatValue)
        if (sizeChanged) {
            lastW.floatValue = w
            lastH.floatValue = h
            val sx = w / 24f
            val sy = h / 24f
            val cx = w / 2f
            val cy = h / 2f
            // The gear uses the smaller axis so it stays round, while the inner mark uses sx and
            // sy separately and stretches on non-square canvases.
            val scale = min(sx, sy)
            val rOuter = 9.8f * scale
            val rInner = 7.5f * scale
            val teeth = 8
            // Each tooth spans 45°. For a 48 px square, scale is 2, the outer radius is 19.6 and
            // the inner radius is 15.
            val tooth = (2.0 * PI / teeth).toFloat()
            gearPath.reset()
            for (i in 0 until teeth) {
                // Within each 45° sector, the outline follows the outer rim from 0° to 12.6°. It
                // then drops to the inner rim at 19.8°, runs along it to 37.8°, and climbs to the
                // next sector's start.
                val a0 = i * tooth
                val a1 = a0 + tooth * 0.28f
                val a2 = a0 + tooth * 0.44f
                val a3 = a0 + tooth * 0.84f
                val x0 = cx + cos(a0) * rOuter
                val y0 = cy + sin(a0) * rOuter
                val x1 = cx + cos(a1) * rOuter
                val y1 = cy + sin(a1) * rOuter
                val x2 = cx + cos(a2) * rInner
                val y2 = cy + sin(a2) * rInner
                val x3 = cx + cos(a3) * rInner
                val y3 = cy + sin(a3) * rInner
                // Only the first vertex starts the contour, so all eight teeth form one closed
                // outline.
                if (i == 0) gearPath.moveTo(x0, y0) else gearPath.lineTo(x0, y0)
                gearPath.lineTo(x1, y1)
                gearPath.lineTo(x2, y2)
                gearPath.lineTo(x3, y3)
            }
            gearPath.close()
            val bodyR = 5.8f * scale
            // The body circle is a separate closed contour inside the teeth.
            gearPath.addOval(
                oval = Rect(
                    cx - bodyR,
                    cy - bodyR,
                    cx + bodyR,
                    cy + bodyR
                )
            )
            clockPath.reset()
            // This four-point zigzag runs from the upper right down to the lower left. It is left
            // open, so the round caps show at both ends.
            clockPath.moveTo(cx + 1.4f * sx, cy - 4.4f * sy)
            clockPath.lineTo(cx - 1.4f * sx, cy - 0.2f * sy)
            clockPath.lineTo(cx + 1.2f * sx, cy - 0.2f * sy)
            clockPath.lineTo(cx - 1.6f * sx, cy + 4.6f * sy)
        }
        drawPath(gearPath, effectiveTint, style = gearStroke)
        drawPath(clockPath, effectiveSecondary, style = gearStroke)
    }
}

/**
 * Theme colours are resolved here at the call site, while stroke width and alpha keep their
 * defaults.
 */
@Composable
fun DornelioIconWatchdogClock(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    secondaryTint: Color = LocalProtocolColors.current.light
) {
    DornelioWatchdogClockIcon(modifier = modifier, tint = tint, secondaryTint = secondaryTint)
}
