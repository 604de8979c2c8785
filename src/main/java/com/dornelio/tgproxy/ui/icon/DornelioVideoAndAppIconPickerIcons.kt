/*
 * Draws two stroked line icons on a Compose Canvas by scaling a 24-unit design grid to the
 * laid-out size. Each icon converts its dp stroke width to pixels and keeps one Path across
 * redraws. On every draw the Path is rebuilt as a rounded-rectangle outline plus an inner shape,
 * then stroked once with round caps and joins. The colour defaults to the theme's protocol primary
 * colour.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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

/** ### Dornelio: Video — rounded frame with an outlined play triangle. */
@Composable
fun DornelioIconVideo(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // Keyed on density and strokeWidth, so the pixel width is recomputed only when one of them
    // changes.
    val strokePx = remember(density, strokeWidth) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val roundedPath = remember { Path() }
    Canvas(modifier) {
        if (size.width <= 0f || size.height <= 0f) return@Canvas
        // The axes scale separately, so a non-square size stretches the icon; at 48px wide, sx is
        // 2 and the frame's left edge at 3 lands at 6px.
        val sx = size.width / 24f
        val sy = size.height / 24f
        // The Path is reused between draws, so without this reset each redraw would add another
        // copy of the shapes.
        roundedPath.reset()
        roundedPath.addRoundRect(
            RoundRect(3f * sx, 4f * sy, 21f * sx, 20f * sy, 2.5f * sx, 2.5f * sy),
        )
        // The triangle's apex at y 12 sits at the frame's vertical centre, halfway between 4 and
        // 20.
        roundedPath.moveTo(10f * sx, 8.5f * sy)
        roundedPath.lineTo(16f * sx, 12f * sy)
        roundedPath.lineTo(10f * sx, 15.5f * sy)
        roundedPath.close()
        drawPath(roundedPath, color, style = stroke)
    }
}

/** Same icon as [DornelioIconVideo], with the colour named `tint`. */
@Composable
fun DornelioVideoIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) = DornelioIconVideo(modifier, tint, strokeWidth)

/** ### Dornelio: AppIconPicker — rounded square with a pointer arrow. */
@Composable
fun DornelioIconAppIconPicker(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val strokePx = remember(density, strokeWidth) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val roundedPath = remember { Path() }
    Canvas(modifier) {
        if (size.width <= 0f || size.height <= 0f) return@Canvas
        val sx = size.width / 24f
        val sy = size.height / 24f
        roundedPath.reset()
        roundedPath.addRoundRect(
            RoundRect(3.5f * sx, 3.5f * sy, 20.5f * sx, 20.5f * sy, 4.5f * sx, 4.5f * sy),
        )
        // This subpath is the arrowhead outline, closed back to the tip at (16.6, 8.2).
        roundedPath.moveTo(16.6f * sx, 8.2f * sy)
        roundedPath.lineTo(7.8f * sx, 11.7f * sy)
        roundedPath.lineTo(11.3f * sx, 13.1f * sy)
        roundedPath.lineTo(12.7f * sx, 16.4f * sy)
        roundedPath.close()
        // This open subpath runs from the arrowhead's inner corner to its tip, drawing a single
        // stroked line inside the head.
        roundedPath.moveTo(11.3f * sx, 13.1f * sy)
        roundedPath.lineTo(16.6f * sx, 8.2f * sy)
        drawPath(roundedPath, color, style = stroke)
    }
}
