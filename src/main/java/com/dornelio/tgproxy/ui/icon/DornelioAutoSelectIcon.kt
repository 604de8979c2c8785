/*
 * Draws an auto-select icon on a 24-unit design grid: two opposing arcs with arrowheads form a
 * rotation ring around a crosshair with a small centre circle. Colours come from the explicit
 * tints or, when those are unspecified, from LocalProtocolColors, and the alpha parameter is
 * applied to both. The three paths are remembered across recompositions and rebuilt inside the
 * draw block only when the canvas size changes. They are then all drawn with one shared round
 * stroke.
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
import kotlin.math.min

/**
 * 自寻 icon — 旋转箭头 (双 ↻ 弧套住准星)。
 *
 * 视觉: 外圈上下两条圆弧 (末端带箭头, 中心对称),构成一个旋转环,
 *      中央是十字准星 + 中心小圆。
 *
 * 颜色: 弧线用 protocolPrimary, 准星用 protocolLight (透明度为弧线的 0.85 倍)。
 */
@Composable
fun DornelioAutoSelectIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1f,
) {
    val proto = LocalProtocolColors.current
    // Copy replaces the colour's own alpha, so with alpha 0.6 the arcs draw at 0.6 and the
    // crosshair at 0.51.
    val effectiveTint = (if (tint != Color.Unspecified) tint else proto.primary)
        .copy(alpha = alpha)
    val effectiveSecondary = (if (secondaryTint != Color.Unspecified) secondaryTint else proto.light)
        .copy(alpha = alpha * 0.85f)

    val density = LocalDensity.current
    // Keyed on density as well as width, so 1.5dp becomes 3px at density 2 and is recomputed if
    // the density changes.
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val solidStroke = remember(strokePx) {
        Stroke(
            width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round,
        )
    }

    // 缓存三组 path
    val topArcPath = remember { Path() }
    val botArcPath = remember { Path() }
    val crosshairPath = remember { Path() }
    // The -1 sentinels can never equal a real canvas size, so the first draw always builds the
    // paths.
    var lastW by remember { mutableFloatStateOf(-1f) }
    var lastH by remember { mutableFloatStateOf(-1f) }

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // 仅在尺寸变化时重建 path
        if (w != lastW || h != lastH) {
            lastW = w; lastH = h
            // These map grid units to pixels. On a 48px canvas sx is 2, so an offset of 7.5 lands
            // 15px from the centre.
            val sx = w / 24f
            val sy = h / 24f
            val cx = w / 2f
            val cy = h / 2f

            // ── Top arc: 上半圆环, 右端带箭头 ──
            // 弧轨 (24 网格): 从左侧 (4.5,11.5) 经上方到右侧 (19,10.5)
            topArcPath.reset()
            topArcPath.moveTo(cx - 7.5f * sx, cy - 0.5f * sy)
            topArcPath.cubicTo(
                cx - 7.5f * sx, cy - 6.5f * sy,
                cx + 1f * sx,   cy - 7.5f * sy,
                cx + 7f * sx,   cy - 1.5f * sy,
            )
            // 右端箭头: 末端向上和向左各一条短线
            topArcPath.lineTo(cx + 7f * sx, cy - 5.5f * sy)
            // Moving back to the arc end makes the second arrow stroke start there, not at the top
            // of the first stroke.
            topArcPath.moveTo(cx + 7f * sx, cy - 1.5f * sy)
            topArcPath.lineTo(cx + 3f * sx, cy - 1.5f * sy)

            // ── Bottom arc: 下半, 左端带箭头 ──
            botArcPath.reset()
            // Every offset is the negated top-arc offset, so the bottom arc is the top arc rotated
            // 180 degrees about the centre.
            botArcPath.moveTo(cx + 7.5f * sx, cy + 0.5f * sy)
            botArcPath.cubicTo(
                cx + 7.5f * sx, cy + 6.5f * sy,
                cx - 1f * sx,   cy + 7.5f * sy,
                cx - 7f * sx,   cy + 1.5f * sy,
            )
            // 左端箭头
            botArcPath.lineTo(cx - 7f * sx, cy + 5.5f * sy)
            botArcPath.moveTo(cx - 7f * sx, cy + 1.5f * sy)
            botArcPath.lineTo(cx - 3f * sx, cy + 1.5f * sy)

            // ── Crosshair: 四向准星 + 中心小圆 ──
            // 准星由 4 条短线组成,中心一个半径 0.9 (24 网格) 的小圆
            crosshairPath.reset()
            // 上下左右短线
            crosshairPath.moveTo(cx, cy - 4.5f * sy); crosshairPath.lineTo(cx, cy - 2f * sy)
            crosshairPath.moveTo(cx, cy + 2f * sy);  crosshairPath.lineTo(cx, cy + 4.5f * sy)
            crosshairPath.moveTo(cx - 4.5f * sx, cy); crosshairPath.lineTo(cx - 2f * sx, cy)
            crosshairPath.moveTo(cx + 2f * sx, cy);   crosshairPath.lineTo(cx + 4.5f * sx, cy)
            // 中心小圆 — 与其余线条一样描边绘制
            val dotR = min(sx, sy) * 0.9f
            crosshairPath.addOval(
                Rect(
                    cx - dotR, cy - dotR, cx + dotR, cy + dotR,
                )
            )
        }

        // 绘制环(主色) + 准星(浅色)
        drawPath(topArcPath, effectiveTint, style = solidStroke)
        drawPath(botArcPath, effectiveTint, style = solidStroke)
        drawPath(crosshairPath, effectiveSecondary, style = solidStroke)
    }
}
