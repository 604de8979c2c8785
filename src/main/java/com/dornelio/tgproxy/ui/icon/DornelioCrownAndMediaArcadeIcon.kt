/*
 * Draws line icons on a Compose Canvas, scaling coordinates from a 24x24 grid to the space it is
 * given, and stroking them in the theme's primary color by default. DornelioIconCrown builds a
 * crown outline in one reused Path and adds a filled dot. DornelioMediaArcadeIcon picks one
 * drawing function by enum type and passes along the same modifier, color, stroke width and
 * description. A null description adds no semantics node, so screen readers skip the icon.
 */
package com.dornelio.tgproxy.ui.icon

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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

@Composable
fun DornelioIconCrown(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = "Титановая корона лидера",
) {
    val density = LocalDensity.current
    // Converted to pixels only when strokeWidth or density changes, e.g. 1.5.dp at density 2 gives
    // 3px.
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) { Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round) }
    // Allocated once per composition and reused on every draw, which is why the draw block resets
    // it first.
    val path = remember { Path() }
    val semantics = remember(contentDescription) {
        // A null description gives a plain Modifier, so no semantics are merged.
        if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription }
        else Modifier
    }
    Canvas(modifier.then(semantics)) {
        val w = size.width
        val h = size.height
        // A zero or negative size draws nothing.
        if (w <= 0f || h <= 0f) return@Canvas
        // Coordinates are given in a 24x24 viewport scaled to the canvas size.
        val sx = w / 24f
        // The two scales are separate, so a non-square canvas stretches the crown: at 48x24, sx=2
        // and sy=1, so the apex sits at (24, 3.5).
        val sy = h / 24f
        // Without reset, every redraw would add another copy of the segments to the same path.
        path.reset()
        // The closed outline has five peaks, the tallest in the middle, and a flat bottom edge at
        // y=17.5.
        path.moveTo(4.2f * sx, 17.5f * sy)
        path.lineTo(2.8f * sx, 7.8f * sy)
        path.lineTo(5.5f * sx, 11.8f * sy)
        path.lineTo(7.8f * sx, 6.8f * sy)
        path.lineTo(10.2f * sx, 10.8f * sy)
        path.lineTo(12f * sx, 3.5f * sy)
        path.lineTo(13.8f * sx, 10.8f * sy)
        path.lineTo(16.2f * sx, 6.8f * sy)
        path.lineTo(18.5f * sx, 11.8f * sy)
        path.lineTo(21.2f * sx, 7.8f * sy)
        path.lineTo(19.8f * sx, 17.5f * sy)
        path.close()
        // The bottom band at y=20.5 is joined to the outline's two lower corners by short side
        // strokes.
        path.moveTo(4.8f * sx, 20.5f * sy)
        path.lineTo(19.2f * sx, 20.5f * sy)
        path.moveTo(4.2f * sx, 17.5f * sy)
        path.lineTo(4.8f * sx, 20.5f * sy)
        path.moveTo(19.8f * sx, 17.5f * sy)
        path.lineTo(19.2f * sx, 20.5f * sy)
        // Interior ribs run from the peaks and valleys straight down to the base line.
        path.moveTo(12f * sx, 3.5f * sy)
        path.lineTo(12f * sx, 17.5f * sy)
        path.moveTo(10.2f * sx, 10.8f * sy)
        path.lineTo(12f * sx, 17.5f * sy)
        path.moveTo(13.8f * sx, 10.8f * sy)
        path.lineTo(12f * sx, 17.5f * sy)
        path.moveTo(7.8f * sx, 6.8f * sy)
        path.lineTo(7.8f * sx, 17.5f * sy)
        path.moveTo(16.2f * sx, 6.8f * sy)
        path.lineTo(16.2f * sx, 17.5f * sy)
        path.moveTo(5.5f * sx, 11.8f * sy)
        path.lineTo(4.2f * sx, 17.5f * sy)
        path.moveTo(18.5f * sx, 11.8f * sy)
        path.lineTo(19.8f * sx, 17.5f * sy)
        drawPath(path = path, color = color, style = stroke)
        // The default fill style draws a solid dot in the band, with its radius tied to the
        // stroke, so a 3px stroke gives a 2.85px radius.
        drawCircle(color = color, radius = strokePx * 0.95f, center = Offset(12f * sx, 19f * sy))
    }
}

@Composable
internal fun DornelioMediaArcadeIcon(
    type: DornelioMediaArcadeIconType,
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = type.iconName,
) {
    // All eight enum constants are listed, and each one maps to its own drawing function.
    when (type) {
        DornelioMediaArcadeIconType.WALLPAPER -> DornelioIconWallpaper(modifier, color, strokeWidth, contentDescription)
        DornelioMediaArcadeIconType.TRAFFIC_PULSE -> DornelioIconTrafficPulse(modifier, color, strokeWidth, contentDescription)
        DornelioMediaArcadeIconType.VOLUME_UP -> DornelioIconVolumeUp(modifier, color, strokeWidth, contentDescription)
        DornelioMediaArcadeIconType.VOLUME_OFF -> DornelioIconVolumeOff(modifier, color, strokeWidth, contentDescription)
        DornelioMediaArcadeIconType.VIBRATE -> DornelioIconVibrate(modifier, color, strokeWidth, contentDescription)
        DornelioMediaArcadeIconType.VIBRATE_OFF -> DornelioIconVibrateOff(modifier, color, strokeWidth, contentDescription)
        DornelioMediaArcadeIconType.GAMEPAD -> DornelioIconGamepad(modifier, color, strokeWidth, contentDescription)
        DornelioMediaArcadeIconType.CROWN -> DornelioIconCrown(modifier, color, strokeWidth, contentDescription)
    }
}
