/*
 * Draws outline status and notification glyphs with Compose Canvas, on a 24 by 24 design grid that
 * is scaled to the real canvas size. Each composable converts its stroke width from dp to pixels
 * at the current density and remembers a round-capped Stroke keyed on that pixel width. It also
 * remembers a Path that it resets and rebuilds at the start of every draw pass, then strokes that
 * path, and sometimes fills dots, in the tint. DornelioNotificationIcon at the end maps a
 * DornelioNotificationIconType to one glyph and forwards modifier, tint and stroke width
 * unchanged.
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/** Статус: активен и отвечает. Щит с точкой и двумя штрихами. */
@Composable
fun DornelioStatProxyConnectedIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // Pre-convert once or on density change
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    // The key is the pixel width, so a new Stroke is built only when strokeWidth or density
    // changes; for example, 1.5.dp at density 2 gives a 3 px stroke.
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    // Reuse Path object to avoid per-frame allocation
    val path = remember { Path() }

    // The canvas takes its size from the modifier, which is 24.dp square by default.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // sx and sy turn design units into pixels; on a 48 px canvas sx is 2, so design x 12 lands
        // at 24 px. Width and height scale separately, so a non-square modifier stretches the
        // glyph.
        val sx = w / 24f
        val sy = h / 24f

        // The Path is remembered across draws, so without reset each redraw would append another
        // copy of the shape to the old segments.
        path.reset()
        // Shield outline: top point, right shoulder, straight side down to y 12, a curve to the
        // bottom tip at 21.5, a mirrored curve back up, then the left side.
        path.moveTo(sx * 12f, sy * 2.5f)
        path.lineTo(sx * 19.5f, sy * 5.5f)
        path.lineTo(sx * 19.5f, sy * 12f)
        path.cubicTo(
            sx * 19.5f, sy * 16.5f,
            sx * 15.5f, sy * 19.8f,
            sx * 12f, sy * 21.5f
        )
        path.cubicTo(
            sx * 8.5f, sy * 19.8f,
            sx * 4.5f, sy * 16.5f,
            sx * 4.5f, sy * 12f
        )
        path.lineTo(sx * 4.5f, sy * 5.5f)
        path.close()

        // Strokes above and below the dot
        path.moveTo(sx * 12f, sy * 6.5f)
        path.lineTo(sx * 12f, sy * 8.5f)
        path.moveTo(sx * 12f, sy * 14.5f)
        path.lineTo(sx * 12f, sy * 16.5f)
        // A single drawPath strokes the outline and both ticks, so they share tint and width.
        drawPath(path, tint, style = stroke)

        // No style is given, so the dot is filled. Its radius scales with sx only.
        drawCircle(tint, radius = sx * 1.25f, center = Offset(sx * 12f, sy * 11.5f))
    }
}

/** Ошибка: шестиугольник с разрывом снизу и крестом внутри. */
@Composable
fun DornelioStatProxyErrorIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val sx = w / 24f
        val sy = h / 24f

        path.reset()
        // The hexagon is left open: it runs from x 14.5 on the bottom edge around through the six
        // corners back to x 9.5, leaving a 5-unit gap at the bottom.
        path.moveTo(sx * 14.5f, sy * 19f)
        path.lineTo(sx * 16f, sy * 19f)
        path.lineTo(sx * 20.5f, sy * 11f)
        path.lineTo(sx * 16f, sy * 3f)
        path.lineTo(sx * 8f, sy * 3f)
        path.lineTo(sx * 3.5f, sy * 11f)
        path.lineTo(sx * 8f, sy * 19f)
        path.lineTo(sx * 9.5f, sy * 19f)

        // The cross diagonals span 8.5 to 15.5 on both axes and are centred at (12, 11), the
        // vertical middle of the hexagon's 3 to 19 range.
        path.moveTo(sx * 8.5f, sy * 7.5f)
        path.lineTo(sx * 15.5f, sy * 14.5f)
        path.moveTo(sx * 15.5f, sy * 7.5f)
        path.lineTo(sx * 8.5f, sy * 14.5f)
        drawPath(path, tint, style = stroke)
    }
}

/** Предупреждение: треугольник с восклицанием. */
@Composable
fun DornelioStatProxyWarningIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val sx = w / 24f
        val sy = h / 24f

        path.reset()
        // Triangle with rounded corners: each cubic stands in for a corner, and the straight
        // segments join the ends of those curves.
        path.moveTo(sx * 10.7f, sy * 4.8f)
        path.cubicTo(sx * 11.3f, sy * 3.7f, sx * 12.7f, sy * 3.7f, sx * 13.3f, sy * 4.8f)
        path.lineTo(sx * 20.7f, sy * 17.8f)
        path.cubicTo(sx * 21.3f, sy * 18.9f, sx * 20.6f, sy * 20f, sx * 19.4f, sy * 20f)
        path.lineTo(sx * 4.6f, sy * 20f)
        path.cubicTo(sx * 3.4f, sy * 20f, sx * 2.7f, sy * 18.9f, sx * 3.3f, sy * 17.8f)
        path.close()

        // The exclamation bar runs from 8.5 to 13.5; the filled dot below is centred at 16.5 with
        // radius 0.85, leaving about 2.15 units between them.
        path.moveTo(sx * 12f, sy * 8.5f)
        path.lineTo(sx * 12f, sy * 13.5f)
        drawPath(path, tint, style = stroke)
        drawCircle(tint, radius = sx * 0.85f, center = Offset(sx * 12f, sy * 16.5f))
    }
}

/** Таймер: секундомер с кнопкой и стрелками. */
@Composable
fun DornelioStatTimerIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    // Path reuse: straight lines only, no state inside -> safe to reset and redraw each frame
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val sx = w / 24f
        val sy = h / 24f

        path.reset()
        // crown
        path.moveTo(sx * 10f, sy * 2f)
        path.lineTo(sx * 14f, sy * 2f)
        // stem
        path.moveTo(sx * 12f, sy * 2f)
        path.lineTo(sx * 12f, sy * 4.5f)
        // hands
        path.moveTo(sx * 12f, sy * 8f)
        path.lineTo(sx * 12f, sy * 13f)
        path.lineTo(sx * 16.5f, sy * 13f)
        drawPath(path, tint, style = stroke)
        // Round clock face
        drawCircle(tint, radius = sx * 8.5f, center = Offset(sx * 12f, sy * 13f), style = stroke)
    }
}

/** Обновление: стрелка вверх над основанием с боковыми дугами. */
@Composable
fun DornelioStatUpdateIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val sx = w / 24f
        val sy = h / 24f

        path.reset()
        // Side curves and base
        path.moveTo(sx * 3.5f, sy * 15f)
        path.cubicTo(sx * 5.5f, sy * 12.5f, sx * 7.5f, sy * 11.2f, sx * 9.5f, sy * 11f)
        path.moveTo(sx * 14.5f, sy * 11f)
        path.cubicTo(sx * 16.5f, sy * 11.2f, sx * 18.5f, sy * 12.5f, sx * 20.5f, sy * 15f)
        path.moveTo(sx * 9.5f, sy * 20.5f)
        path.lineTo(sx * 14.5f, sy * 20.5f)
        // Up arrow
        path.moveTo(sx * 12f, sy * 20.5f)
        path.lineTo(sx * 12f, sy * 3.5f)
        path.moveTo(sx * 7f, sy * 8.5f)
        path.lineTo(sx * 12f, sy * 3.5f)
        path.lineTo(sx * 17f, sy * 8.5f)
        drawPath(path, tint, style = stroke)
    }
}

/** Отмена: octagon с квадратом (стоп). Style как у статусов. */
@Composable
fun DornelioNotifStopIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val sx = w / 24f
        val sy = h / 24f

        path.reset()
        // Octagon outer
        path.moveTo(sx * 8f, sy * 2.5f)
        path.lineTo(sx * 16f, sy * 2.5f)
        path.lineTo(sx * 21.5f, sy * 8f)
        path.lineTo(sx * 21.5f, sy * 16f)
        path.lineTo(sx * 16f, sy * 21.5f)
        path.lineTo(sx * 8f, sy * 21.5f)
        path.lineTo(sx * 2.5f, sy * 16f)
        path.lineTo(sx * 2.5f, sy * 8f)
        path.close()

        // Square inside
        path.moveTo(sx * 8.5f, sy * 8.5f)
        path.lineTo(sx * 15.5f, sy * 8.5f)
        path.lineTo(sx * 15.5f, sy * 15.5f)
        path.lineTo(sx * 8.5f, sy * 15.5f)
        path.close()
        drawPath(path, tint, style = stroke)
    }
}

/** Быстрая плитка: ракета с орбитой (прокси). Style как у статусов. Вызывающий задаёт tint. */
@Composable
fun DornelioQsProxyIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val sx = w / 24f
        val sy = h / 24f

        path.reset()
        // Rocket: nose, then wings
        path.moveTo(sx * 12f, sy * 2.5f)
        path.lineTo(sx * 14f, sy * 7.5f)
        path.lineTo(sx * 20.5f, sy * 17.5f)
        path.lineTo(sx * 13.5f, sy * 15f)
        path.lineTo(sx * 12f, sy * 14f)
        path.lineTo(sx * 10.5f, sy * 15f)
        path.lineTo(sx * 3.5f, sy * 17.5f)
        path.lineTo(sx * 10f, sy * 7.5f)
        path.close()

        // Center line and orbit ellipse
        path.moveTo(sx * 12f, sy * 2.5f)
        path.lineTo(sx * 12f, sy * 14f)
        // The orbit is an ellipse built from four cubics, centred at (12, 11.5) with half-width
        // 9.5 and half-height 4. It overlaps the rocket body.
        path.moveTo(sx * 2.5f, sy * 11.5f)
        path.cubicTo(sx * 2.5f, sy * 9.3f, sx * 6.7f, sy * 7.5f, sx * 12f, sy * 7.5f)
        path.cubicTo(sx * 17.3f, sy * 7.5f, sx * 21.5f, sy * 9.3f, sx * 21.5f, sy * 11.5f)
        path.cubicTo(sx * 21.5f, sy * 13.7f, sx * 17.3f, sy * 15.5f, sx * 12f, sy * 15.5f)
        path.cubicTo(sx * 6.7f, sy * 15.5f, sx * 2.5f, sy * 13.7f, sx * 2.5f, sy * 11.5f)
        path.close()
        drawPath(path, tint, style = stroke)
    }
}

/** Уведомление о конфликте портов: два нода (слева и справа) и искра-молния между ними.
 *  Ноды рисуются чуть прозрачнее, чтобы молния тянула взгляд.
 *  Style как у статусов, tint задаётся вызывающим. */
@Composable
fun DornelioPortConflictIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    // Two paths are needed because the nodes and the bolt are drawn at different alphas, and a
    // single drawPath takes only one color.
    val nodesPath = remember { Path() }
    val sparkPath = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val sx = w / 24f
        val sy = h / 24f

        // Each node is a horizontal centre line plus upper and lower branches bent toward the
        // middle, with tips at x 9.5 and 14.5. The right node mirrors the left about x 12.
        nodesPath.reset()
        // Left node: center line and upper branch
        nodesPath.moveTo(sx * 2.5f, sy * 12f)
        nodesPath.lineTo(sx * 8f, sy * 12f)
        nodesPath.moveTo(sx * 4.5f, sy * 8f)
        nodesPath.lineTo(sx * 7.5f, sy * 8f)
        nodesPath.lineTo(sx * 9.5f, sy * 10f)
        // Left lower branch
        nodesPath.moveTo(sx * 4.5f, sy * 16f)
        nodesPath.lineTo(sx * 7.5f, sy * 16f)
        nodesPath.lineTo(sx * 9.5f, sy * 14f)
        // Right node: center line and upper branch
        nodesPath.moveTo(sx * 21.5f, sy * 12f)
        nodesPath.lineTo(sx * 16f, sy * 12f)
        nodesPath.moveTo(sx * 19.5f, sy * 8f)
        nodesPath.lineTo(sx * 16.5f, sy * 8f)
        nodesPath.lineTo(sx * 14.5f, sy * 10f)
        // Right lower branch
        nodesPath.moveTo(sx * 19.5f, sy * 16f)
        nodesPath.lineTo(sx * 16.5f, sy * 16f)
        nodesPath.lineTo(sx * 14.5f, sy * 14f)
        // copy(alpha = 0.85f) replaces the tint's alpha rather than multiplying it, so a tint that
        // is already translucent is drawn here at 0.85.
        drawPath(nodesPath, tint.copy(alpha = 0.85f), style = stroke)

        // Bolt
        sparkPath.reset()
        // The bolt zigzags from (13.5, 4.5) down to (10.5, 19.5), passing through the 5-unit gap
        // between the node branch tips.
        sparkPath.moveTo(sx * 13.5f, sy * 4.5f)
        sparkPath.lineTo(sx * 10.5f, sy * 11.5f)
        sparkPath.lineTo(sx * 13.5f, sy * 12.5f)
        sparkPath.lineTo(sx * 10.5f, sy * 19.5f)
        drawPath(sparkPath, tint, style = stroke)
    }
}

/**
 * Selects a glyph by type and passes modifier, tint and strokeWidth by position, in the same order
 * the glyph functions declare them.
 */
@Composable
fun DornelioNotificationIcon(
    type: DornelioNotificationIconType,
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    when (type) {
        DornelioNotificationIconType.PROXY_CONNECTED -> DornelioStatProxyConnectedIcon(modifier, tint, strokeWidth)
        DornelioNotificationIconType.PROXY_ERROR -> DornelioStatProxyErrorIcon(modifier, tint, strokeWidth)
        DornelioNotificationIconType.PROXY_WARNING -> DornelioStatProxyWarningIcon(modifier, tint, strokeWidth)
        DornelioNotificationIconType.TIMER -> DornelioStatTimerIcon(modifier, tint, strokeWidth)
        DornelioNotificationIconType.UPDATE -> DornelioStatUpdateIcon(modifier, tint, strokeWidth)
        DornelioNotificationIconType.NOTIF_STOP -> DornelioNotifStopIcon(modifier, tint, strokeWidth)
        DornelioNotificationIconType.QS_PROXY -> DornelioQsProxyIcon(modifier, tint, strokeWidth)
    }
}
