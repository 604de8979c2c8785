/*
 * Draws a gamepad outline icon on a Compose Canvas by placing points on a 24-by-24 design grid and
 * scaling them to the actual canvas size. The stroke width is converted from dp to pixels and
 * remembered, and so is a single Path object. On every draw that Path is reset, refilled with the
 * body, shoulder, D-pad and centre-button segments, and stroked in one call. The four face-button
 * dots are then drawn as separate circles.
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

/**
 * Иконка "Игровой контроллер" — геймпад с кнопками.
 */
@Composable
fun DornelioIconGamepad(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    contentDescription: String? = "Игровой контроллер и аркада"
) {
    val density = LocalDensity.current
    // Keyed on both inputs, so the pixel width is recomputed when the density changes as well as
    // when the dp value changes.
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    // Remembered without keys and changed inside the draw block, which is why it has to be reset
    // before each redraw.
    val path = remember { Path() }

    val semantics = remember(contentDescription) {
        // When the description is null, a plain Modifier is used, so no description is attached.
        if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
    }

    Canvas(modifier = modifier.then(semantics)) {
        val w = size.width
        val h = size.height
        // A canvas with zero or negative size draws nothing.
        if (w <= 0f || h <= 0f) return@Canvas
        // Each axis is scaled separately, so a non-square canvas stretches the icon; for example,
        // at 48x24 px sx=2 and sy=1, so grid x=8 lands at 16 px.
        val sx = w / 24f
        val sy = h / 24f

        // Without this reset, each redraw would add its segments on top of the previous frame's.
        path.reset()
        // Корпус геймпада: две ручки и центр
        path.moveTo(8f * sx, 9f * sy)
        path.lineTo(16f * sx, 9f * sy)
        path.lineTo(19.5f * sx, 9.8f * sy)
        // Traces the body clockwise from the top-left: the right handle, the bottom curve between
        // the handles, then the left handle.
        path.quadraticBezierTo(21.8f * sx, 11f * sy, 21.8f * sx, 13.5f * sy)
        path.lineTo(20.2f * sx, 18f * sy)
        path.quadraticBezierTo(18.8f * sx, 19.5f * sy, 17.2f * sx, 18.2f * sy)
        path.lineTo(15.2f * sx, 15f * sy)
        path.quadraticBezierTo(12f * sx, 16.5f * sy, 8.8f * sx, 15f * sy)
        path.lineTo(6.8f * sx, 18.2f * sy)
        path.quadraticBezierTo(5.2f * sx, 19.5f * sy, 3.8f * sx, 18f * sy)
        path.lineTo(2.2f * sx, 13.5f * sy)
        path.quadraticBezierTo(2.2f * sx, 11f * sy, 4.5f * sx, 9.8f * sy)
        path.lineTo(8f * sx, 9f * sy)
        path.close()

        // Плечевые кнопки над корпусом
        path.moveTo(4.8f * sx, 6.8f * sy)
        // Each moveTo starts an open subpath, so these strokes stay separate from the closed body.
        path.lineTo(8.5f * sx, 6.8f * sy)
        path.moveTo(15.5f * sx, 6.8f * sy)
        path.lineTo(19.2f * sx, 6.8f * sy)

        // D-пад (крестовина)
        path.moveTo(5.2f * sx, 13.2f * sy)
        path.lineTo(9.2f * sx, 13.2f * sy)
        path.moveTo(7.2f * sx, 11.2f * sy)
        path.lineTo(7.2f * sx, 15.2f * sy)
        path.moveTo(5.2f * sx, 12.4f * sy)
        path.lineTo(5.2f * sx, 14f * sy)
        path.moveTo(9.2f * sx, 12.4f * sy)
        path.lineTo(9.2f * sx, 14f * sy)
        path.moveTo(6.4f * sx, 11.2f * sy)
        path.lineTo(8f * sx, 11.2f * sy)
        path.moveTo(6.4f * sx, 15.2f * sy)
        path.lineTo(8f * sx, 15.2f * sy)

        // Центральные кнопки select/start
        path.moveTo(10.8f * sx, 11.8f * sy)
        path.lineTo(11.6f * sx, 11.8f * sy)
        path.moveTo(12.4f * sx, 11.8f * sy)
        path.lineTo(13.2f * sx, 11.8f * sy)

        // Everything is drawn with a Stroke style, so the closed body is outlined, not filled.
        drawPath(path, color, style = stroke)

        // Точки кнопок
        val dotR = strokePx * 0.75f
        // The dots form a diamond 1.8 grid units around (16.8, 13.2) and are filled, because
        // drawCircle uses its default fill style.
        listOf(
            Offset(16.8f * sx, 11.4f * sy),
            Offset(16.8f * sx, 15f * sy),
            Offset(15f * sx, 13.2f * sy),
            Offset(18.6f * sx, 13.2f * sy)
        ).forEach { pos -> drawCircle(color, dotR, pos) }
    }
}
