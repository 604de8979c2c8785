/*
 * Draws stroked speaker-volume icons and a traffic-pulse glyph with Compose Canvas, authoring
 * every point on a 24x24 grid scaled to the canvas size. Each icon composable remembers its pixel
 * stroke width, a round-capped Stroke, one reusable Path and an optional semantics modifier. Its
 * draw lambda resets that Path and rebuilds it on every draw. The pulse helper gets its Path and
 * Stroke from the caller and draws into the given DrawScope.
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Пульс сетевого трафика: две границы с засечками и ломаная линия между ними,
 * пики отмечены точками.
 */
private fun drawTrafficPulse(
    path: Path,
    color: Color,
    stroke: Stroke,
    strokeWidthPx: Float,
    drawScope: DrawScope
) {
    // X and Y scale separately, so a non-square canvas stretches the glyph: a 48x24 px canvas
    // gives scaleX 2 and scaleY 1, putting x 21.5 at 43 px.
    with(drawScope) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return
        val scaleX = w / 24f
        val scaleY = h / 24f

        // The Path comes from the caller and may still hold earlier segments, which reset clears
        // so they are not drawn again.
        path.reset()
        path.moveTo(2.5f * scaleX, 5.5f * scaleY)
        path.lineTo(21.5f * scaleX, 5.5f * scaleY)
        // Tick marks run from 4.3 to 6.7, 1.2 units either side of the rail; the lower rail's
        // ticks repeat this around 18.5.
        path.moveTo(2.5f * scaleX, 4.3f * scaleY)
        path.lineTo(2.5f * scaleX, 6.7f * scaleY)
        path.moveTo(21.5f * scaleX, 4.3f * scaleY)
        path.lineTo(21.5f * scaleX, 6.7f * scaleY)
        path.moveTo(2.5f * scaleX, 18.5f * scaleY)
        path.lineTo(21.5f * scaleX, 18.5f * scaleY)
        path.moveTo(2.5f * scaleX, 17.3f * scaleY)
        path.lineTo(2.5f * scaleX, 19.7f * scaleY)
        path.moveTo(21.5f * scaleX, 17.3f * scaleY)
        path.lineTo(21.5f * scaleX, 19.7f * scaleY)
        // The zigzag's peaks at y 5.5 and 18.5 land exactly on the two rails.
        path.moveTo(2.5f * scaleX, 12f * scaleY)
        path.lineTo(6.5f * scaleX, 12f * scaleY)
        path.lineTo(8.5f * scaleX, 13.5f * scaleY)
        path.lineTo(11f * scaleX, 5.5f * scaleY)
        path.lineTo(13.5f * scaleX, 18.5f * scaleY)
        path.lineTo(15.5f * scaleX, 9.5f * scaleY)
        path.lineTo(17.5f * scaleX, 12f * scaleY)
        path.lineTo(21.5f * scaleX, 12f * scaleY)
        drawPath(path, color, style = stroke)
        // Peak dots use radius 1.05 times the stroke width: a 3 px stroke gives 3.15 px, about
        // twice the line's thickness across.
        drawCircle(
            color = color,
            radius = strokeWidthPx * 1.05f,
            center = Offset(11f * scaleX, 5.5f * scaleY),
        )
        drawCircle(
            color = color,
            radius = strokeWidthPx * 1.05f,
            center = Offset(13.5f * scaleX, 18.5f * scaleY),
        )
    }
}

@Composable
fun DornelioIconVolumeUp(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = "Звук включен",
) {
    val density = LocalDensity.current
    // Recomputed only when the dp value or density changes; 1.5 dp at density 3 gives 4.5 px.
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // One Path per composition, reused on each draw instead of allocated every frame.
    val path = remember { Path() }
    // A null description adds no semantics, so accessibility services treat the icon as
    // decorative.
    val semanticsModifier = remember(contentDescription) {
        if (contentDescription != null) {
            Modifier.semantics { this.contentDescription = contentDescription }
        } else {
            Modifier
        }
    }

    Canvas(modifier = modifier.then(semanticsModifier)) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas
        val scaleX = w / 24f
        val scaleY = h / 24f

        path.reset()
        // Speaker body is a closed rectangle from x 2.5 to 5.5, y 9.5 to 14.5; closing it lets the
        // round join apply at every corner.
        path.moveTo(2.5f * scaleX, 9.5f * scaleY)
        path.lineTo(5.5f * scaleX, 9.5f * scaleY)
        path.lineTo(5.5f * scaleX, 14.5f * scaleY)
        path.lineTo(2.5f * scaleX, 14.5f * scaleY)
        path.close()
        // The cone widens from the body's right edge to x 11, spanning y 5.2 to 18.8.
        path.moveTo(5.5f * scaleX, 9.5f * scaleY)
        path.lineTo(11f * scaleX, 5.2f * scaleY)
        path.lineTo(11f * scaleX, 18.8f * scaleY)
        path.lineTo(5.5f * scaleX, 14.5f * scaleY)
        path.close()
        path.moveTo(11f * scaleX, 5.2f * scaleY)
        path.quadraticBezierTo(10.2f * scaleX, 12f * scaleY, 11f * scaleX, 18.8f * scaleY)
        // A quadratic curve reaches halfway to its control point, so the inner wave peaks at x
        // 14.9 and the outer one (control 21.2) at 19.35.
        path.moveTo(13.8f * scaleX, 8.2f * scaleY)
        path.quadraticBezierTo(16f * scaleX, 12f * scaleY, 13.8f * scaleX, 15.8f * scaleY)
        path.moveTo(17.5f * scaleX, 5.5f * scaleY)
        path.quadraticBezierTo(21.2f * scaleX, 12f * scaleY, 17.5f * scaleX, 18.5f * scaleY)
        drawPath(path, color, style = stroke)
    }
}

@Composable
fun DornelioIconVolumeOff(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = "Звук выключен",
) {
    val density = LocalDensity.current
    // Same caching as DornelioIconVolumeUp: pixel width and Stroke are rebuilt only when their
    // inputs change.
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    val path = remember { Path() }
    val semanticsModifier = remember(contentDescription) {
        if (contentDescription != null) {
            Modifier.semantics { this.contentDescription = contentDescription }
        } else {
            Modifier
        }
    }

    Canvas(modifier = modifier.then(semanticsModifier)) {
        // Unlike DornelioIconVolumeUp, this lambda has no zero-size check of its own before
        // drawing.
        drawVolumeOffIcon(path, color, stroke)
    }
}
