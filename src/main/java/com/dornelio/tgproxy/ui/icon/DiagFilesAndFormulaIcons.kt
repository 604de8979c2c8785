package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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
 * "Файлы диагностики". Лист с отогнутым уголком, строками текста, стрелкой
 * вниз и чертой у нижнего края. Рисуется в сетке 24×24 (stroke 1.5),
 * цвет — LocalProtocolColors.current.primary.
 */
@Composable
fun DiagFilesIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // The stroke width is not multiplied by u, so it stays 1.5 dp at any icon size. The stroke is
    // rebuilt only when density or strokeWidth changes.
    val stroke = remember(density, strokeWidth) {
        Stroke(
            width = with(density) { strokeWidth.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    val path = remember { Path() }
    Canvas(modifier = modifier) {
        // One unit of the 24×24 grid, taken from the shorter side so the icon stays square. For a
        // 48×32 px canvas, u = 32/24 ≈ 1.33.
        val u = min(size.width, size.height) / 24f
        // The offsets center that square on the longer axis. For 48×32 px, ox = (48 − 32) / 2 = 8
        // and oy = 0.
        val ox = (size.width - 24f * u) / 2f
        val oy = (size.height - 24f * u) / 2f
        val p = path.apply {
            // The Path is reused across draws, so without reset() the segments from every earlier
            // frame would pile up.
            reset()
            // лист с отогнутым правым верхним углом (M5 3h9l5 5v13H5V3)
            moveTo(5f * u + ox, 3f * u + oy)
            lineTo(14f * u + ox, 3f * u + oy)
            lineTo(19f * u + ox, 8f * u + oy)
            lineTo(19f * u + ox, 21f * u + oy)
            lineTo(5f * u + ox, 21f * u + oy)
            close()
            // уголок отворота (M14 3v5h5)
            moveTo(14f * u + ox, 3f * u + oy)
            lineTo(14f * u + ox, 8f * u + oy)
            lineTo(19f * u + ox, 8f * u + oy)
            // строки текста
            moveTo(7.5f * u + ox, 8f * u + oy)
            lineTo(11.5f * u + ox, 8f * u + oy)
            moveTo(7.5f * u + ox, 12f * u + oy)
            lineTo(10f * u + ox, 12f * u + oy)
            // вертикальная линия стрелки загрузки (M12 1.2v16.3)
            moveTo(12f * u + ox, 1.2f * u + oy)
            lineTo(12f * u + ox, 17.5f * u + oy)
            // наконечник вниз (M9 14.5 12 17.5 15 14.5)
            moveTo(9f * u + ox, 14.5f * u + oy)
            lineTo(12f * u + ox, 17.5f * u + oy)
            lineTo(15f * u + ox, 14.5f * u + oy)
            // черта-основание (M8.5 21h7)
            moveTo(8.5f * u + ox, 21f * u + oy)
            lineTo(15.5f * u + ox, 21f * u + oy)
        }
        drawPath(p, color, style = stroke)
    }
}

/**
 * "Формула диагностики". Знак суммы Σ с короткой чертой у вершины, справа
 * треугольник и под ним небольшая отметка. Рисуется в сетке 24×24
 * (stroke 1.5), цвет — LocalProtocolColors.current.primary.
 */
@Composable
fun DiagFormulaIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val stroke = remember(density, strokeWidth) {
        Stroke(
            width = with(density) { strokeWidth.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    val path = remember { Path() }
    Canvas(modifier = modifier) {
        val u = min(size.width, size.height) / 24f
        val ox = (size.width - 24f * u) / 2f
        val oy = (size.height - 24f * u) / 2f
        val p = path.apply {
            reset()
            // сигма (M3.5 6.8v-2.3h9l-5.5 7.5 5.5 7.5h-9v-2.3)
            moveTo(3.5f * u + ox, 6.8f * u + oy)
            lineTo(3.5f * u + ox, 4.5f * u + oy)
            lineTo(12.5f * u + ox, 4.5f * u + oy)
            lineTo(7f * u + ox, 12f * u + oy)
            lineTo(12.5f * u + ox, 19.5f * u + oy)
            lineTo(3.5f * u + ox, 19.5f * u + oy)
            lineTo(3.5f * u + ox, 17.2f * u + oy)
            // треугольник (M17.5 7 13.5 15h8z)
            moveTo(17.5f * u + ox, 7f * u + oy)
            lineTo(13.5f * u + ox, 15f * u + oy)
            lineTo(21.5f * u + ox, 15f * u + oy)
            close()
            // отметка под треугольником (M16.5 17.5h2 M17.5 17.5v3h1.5)
            moveTo(16.5f * u + ox, 17.5f * u + oy)
            lineTo(18.5f * u + ox, 17.5f * u + oy)
            moveTo(17.5f * u + ox, 17.5f * u + oy)
            lineTo(17.5f * u + ox, 20.5f * u + oy)
            lineTo(19f * u + ox, 20.5f * u + oy)
            // черта у вершины сигмы (M10.5 12h2.5)
            moveTo(10.5f * u + ox, 12f * u + oy)
            lineTo(13f * u + ox, 12f * u + oy)
        }
        drawPath(p, color, style = stroke)
    }
}
