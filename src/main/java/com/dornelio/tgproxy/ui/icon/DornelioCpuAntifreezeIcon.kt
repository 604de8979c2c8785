/*
 * Draws a processor-style icon on a 24-unit grid: a rounded square body with three pins on each
 * side, plus a diamond with crossing lines in its centre. Colours come from the caller or fall
 * back to the LocalProtocolColors theme, and the alpha argument is applied to both. The two paths
 * are kept across recompositions and rebuilt inside the Canvas only when the drawing size differs
 * from the size last stored in two remembered float states. The wrapper at the end forwards to the
 * main composable with theme colours already filled in.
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
import androidx.compose.ui.geometry.CornerRadius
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

@Composable
fun DornelioCpuAntifreezeIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1f,
) {
    val protoSystem = LocalProtocolColors.current
    // copy(alpha = alpha) replaces any alpha the tint already had, so a tint at 0.5 alpha drawn
    // with the default alpha of 1f becomes fully opaque.
    val tintResolved = (tint.takeIf { it != Color.Unspecified } ?: protoSystem.primary).copy(alpha = alpha)
    val crystalTintResolved = (secondaryTint.takeIf { it != Color.Unspecified } ?: protoSystem.light).copy(alpha = alpha)
    val d = LocalDensity.current
    // The width is converted to pixels once per width and density; 1.5dp at density 2 gives a 3px
    // stroke.
    val sw = remember(strokeWidth, d) { with(d) { strokeWidth.toPx() } }

    val packageStroke = remember(sw) {
        Stroke(
            width = sw,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }

    val packagePath = remember { Path() }
    val crystalPath = remember { Path() }
    // Both start at -1 because a canvas size is never negative, so the first draw always builds
    // the paths.
    var packageCrystalSize by remember { mutableFloatStateOf(-1f) }
    var packageCrystalHeight by remember { mutableFloatStateOf(-1f) }

    Canvas(
        modifier = modifier,
    ) {
        val w = size.width
        val h = size.height
        
        // Paths are rebuilt only when the canvas size changes.
        if (w != packageCrystalSize || h != packageCrystalHeight) {
            packageCrystalSize = w
            packageCrystalHeight = h
            // The coordinates are on a 24-unit grid centred on the canvas. For a 48px canvas, sx =
            // 2 and cx = 24, so the body spans 12 to 36px and the pins reach 24 − 9.8·2 = 4.4px.
            val sx = w / 24f
            val sy = h / 24f
            val cx = w / 2f
            val cy = h / 2f
            
            packagePath.reset()
            packagePath.addRoundRect(RoundRect(cx - 6f * sx, cy - 6f * sy, cx + 6f * sx, cy + 6f * sy, CornerRadius(2f * sx, 2f * sx)))
            // Each pin runs from the body edge at 6 units out to 9.8 units, leaving a margin of
            // 2.2 units before the grid edge for the round caps.
            packagePath.moveTo(cx - 3f * sx, cy - 6f * sy); packagePath.lineTo(cx - 3f * sx, cy - 9.8f * sy)
            packagePath.moveTo(cx, cy - 6f * sy); packagePath.lineTo(cx, cy - 9.8f * sy)
            packagePath.moveTo(cx + 3f * sx, cy - 6f * sy); packagePath.lineTo(cx + 3f * sx, cy - 9.8f * sy)
            packagePath.moveTo(cx - 3f * sx, cy + 6f * sy); packagePath.lineTo(cx - 3f * sx, cy + 9.8f * sy)
            packagePath.moveTo(cx, cy + 6f * sy); packagePath.lineTo(cx, cy + 9.8f * sy)
            packagePath.moveTo(cx + 3f * sx, cy + 6f * sy); packagePath.lineTo(cx + 3f * sx, cy + 9.8f * sy)
            packagePath.moveTo(cx - 6f * sx, cy - 3f * sy); packagePath.lineTo(cx - 9.8f * sx, cy - 3f * sy)
            packagePath.moveTo(cx - 6f * sx, cy); packagePath.lineTo(cx - 9.8f * sx, cy)
            packagePath.moveTo(cx - 6f * sx, cy + 3f * sy); packagePath.lineTo(cx - 9.8f * sx, cy + 3f * sy)
            packagePath.moveTo(cx + 6f * sx, cy - 3f * sy); packagePath.lineTo(cx + 9.8f * sx, cy - 3f * sy)
            packagePath.moveTo(cx + 6f * sx, cy); packagePath.lineTo(cx + 9.8f * sx, cy)
            packagePath.moveTo(cx + 6f * sx, cy + 3f * sy); packagePath.lineTo(cx + 9.8f * sx, cy + 3f * sy)

            crystalPath.reset()
            // The diamond's tips lie 3.4 units from the centre, and the two axis lines span it
            // from tip to tip. The short diagonals reach only 1.4 units out.
            crystalPath.moveTo(cx, cy - 3.4f * sy); crystalPath.lineTo(cx + 3.4f * sx, cy); crystalPath.lineTo(cx, cy + 3.4f * sy); crystalPath.lineTo(cx - 3.4f * sx, cy); crystalPath.close()
            crystalPath.moveTo(cx, cy - 3.4f * sy); crystalPath.lineTo(cx, cy + 3.4f * sy)
            crystalPath.moveTo(cx - 3.4f * sx, cy); crystalPath.lineTo(cx + 3.4f * sx, cy)
            crystalPath.moveTo(cx - 1.4f * sx, cy - 1.4f * sy); crystalPath.lineTo(cx + 1.4f * sx, cy + 1.4f * sy)
            crystalPath.moveTo(cx + 1.4f * sx, cy - 1.4f * sy); crystalPath.lineTo(cx - 1.4f * sx, cy + 1.4f * sy)
        }

        // Both paths share one stroke. The crystal path is drawn second, so its colour lies over
        // the package where they overlap.
        drawPath(packagePath, tintResolved, style = packageStroke)
        drawPath(crystalPath, crystalTintResolved, style = packageStroke)
    }
}

@Composable
fun DornelioIconCpuAntifreeze(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    secondaryTint: Color = LocalProtocolColors.current.light,
) {
    // strokeWidth and alpha are not forwarded, so this wrapper always uses 1.5dp and full opacity.
    DornelioCpuAntifreezeIcon(modifier = modifier, tint = tint, secondaryTint = secondaryTint)
}
