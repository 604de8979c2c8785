/*
 * Two composables draw stroked line icons on a Canvas, and each hands its remembered Path, colour
 * and Stroke to a private helper that rebuilds the path on every draw pass. The default colour
 * comes from LocalProtocolColors, and strokeWidth is converted to pixels with the current density.
 * Each helper resets the Path before adding subpaths, so reusing it across frames never stacks old
 * geometry.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

// Each icon is drawn on a 24x24 grid that is scaled to fit and centred in the canvas.
@Composable
fun DiagCloudflareIcon(modifier: Modifier = Modifier.size(24.dp), color: Color = LocalProtocolColors.current.primary, strokeWidth: Dp = 1.5.dp) {
    val d = LocalDensity.current
    // The Stroke uses round caps and joins with a miter limit of 0. Keying remember on density and
    // strokeWidth recomputes the pixel width when either changes.
    val sp = remember(d, strokeWidth) { with(d) { Stroke(strokeWidth.toPx(), 0f, StrokeCap.Round, StrokeJoin.Round) } }
    // One Path per composition is reused by every draw, which avoids allocating a new one each
    // frame.
    val p = remember { Path() }
    Canvas(modifier) { drawCloudflareIcon(p, color, sp, this) }
}
/**
 * sc fits the 24-unit grid into the shorter side, and ox and oy split the leftover space evenly.
 * On a 48x32 canvas, sc = 32/24 ≈ 1.333, the grid spans 32px, ox = 8 and oy = 0.
 */
private fun drawCloudflareIcon(p: Path, c: Color, s: Stroke, d: DrawScope) = with(d) { val sc = minOf(size.width, size.height) / 24f; val ox = (size.width - 24f * sc) / 2f; val oy = (size.height - 24f * sc) / 2f; p.reset()
    // The outline starts with a straight bottom edge at y=18, then five cubics run anticlockwise
    // and end back at (6.5,18).
    p.moveTo(ox + sc * 6.5f,  oy + sc * 18f); p.lineTo(ox + sc * 17.5f, oy + sc * 18f)
    p.cubicTo(ox + sc * 20.5f, oy + sc * 18f,   ox + sc * 22.5f, oy + sc * 16f,   ox + sc * 22.5f, oy + sc * 13.5f)
    p.cubicTo(ox + sc * 22.5f, oy + sc * 11.2f, ox + sc * 20.8f, oy + sc * 9.5f,  ox + sc * 18.8f, oy + sc * 9.2f)
    p.cubicTo(ox + sc * 18.2f, oy + sc * 5.8f,  ox + sc * 15.5f, oy + sc * 3.8f,  ox + sc * 12.2f, oy + sc * 3.8f)
    p.cubicTo(ox + sc * 9.2f,  oy + sc * 3.8f,  ox + sc * 6.6f,  oy + sc * 6f,    ox + sc * 5.8f,  oy + sc * 9f)
    p.cubicTo(ox + sc * 3.2f,  oy + sc * 9.5f,  ox + sc * 1.5f,  oy + sc * 11.5f, ox + sc * 1.5f,  oy + sc * 14f)
    p.cubicTo(ox + sc * 1.5f,  oy + sc * 16.5f, ox + sc * 3.8f,  oy + sc * 18f,   ox + sc * 6.5f,  oy + sc * 18f)
    // A separate zigzag polyline crosses from x=2 to x=22, starting and ending at y=13.5.
    p.moveTo(ox + sc * 2f,    oy + sc * 13.5f); p.lineTo(ox + sc * 6f,    oy + sc * 13.5f); p.lineTo(ox + sc * 8.5f,  oy + sc * 10.5f); p.lineTo(ox + sc * 11.5f, oy + sc * 16.5f); p.lineTo(ox + sc * 14.5f, oy + sc * 10.5f); p.lineTo(ox + sc * 17f,   oy + sc * 13.5f); p.lineTo(ox + sc * 22f,   oy + sc * 13.5f)
    // This chevron's tip at (22,13.5) coincides with the zigzag's last point.
    p.moveTo(ox + sc * 19.5f, oy + sc * 11.2f); p.lineTo(ox + sc * 22f, oy + sc * 13.5f); p.lineTo(ox + sc * 19.5f, oy + sc * 15.8f)
    drawPath(p, c, style = s) }

@Composable
fun DiagDeliveryIcon(modifier: Modifier = Modifier.size(24.dp), color: Color = LocalProtocolColors.current.primary, strokeWidth: Dp = 1.5.dp) {
    val d = LocalDensity.current
    val sp = remember(d, strokeWidth) { with(d) { Stroke(strokeWidth.toPx(), 0f, StrokeCap.Round, StrokeJoin.Round) } }
    val p = remember { Path() }
    Canvas(modifier) { drawDeliveryIcon(p, color, sp, this) }
}
private fun drawDeliveryIcon(p: Path, c: Color, s: Stroke, d: DrawScope) = with(d) { val sc = minOf(size.width, size.height) / 24f; val ox = (size.width - 24f * sc) / 2f; val oy = (size.height - 24f * sc) / 2f; p.reset()
    // The ring is centred at (15,9) with radius 6.2. rx and ry are equal, so the bounds form a
    // square and the arc is a circle.
    val scx = 15f; val scy = 9f; val rx = 6.2f; val ry = 6.2f
    // A 0 to 360 degree sweep adds a full ellipse, and the next call adds an inner ring of radius
    // 2.8.
    p.addArc(Rect(ox + (scx - rx) * sc, oy + (scy - ry) * sc, ox + (scx + rx) * sc, oy + (scy + ry) * sc), 0f, 360f)
    p.addArc(Rect(ox + (scx - 2.8f) * sc, oy + (scy - 2.8f) * sc, ox + (scx + 2.8f) * sc, oy + (scy + 2.8f) * sc), 0f, 360f)
    // Each tick runs from the outer ring to 8 units from the centre: up to y=1, then down to y=17,
    // then right to x=23.
    p.moveTo(ox + scx * sc, oy + (scy - ry) * sc); p.lineTo(ox + scx * sc, oy + (scy - 8f) * sc)
    p.moveTo(ox + scx * sc, oy + (scy + ry) * sc); p.lineTo(ox + scx * sc, oy + (scy + 8f) * sc)
    p.moveTo(ox + (scx + rx) * sc, oy + scy * sc); p.lineTo(ox + (scx + 8f) * sc, oy + scy * sc)
    // close() joins (14.2,11.8) back to the ring centre, which makes a closed five-point shape.
    p.moveTo(ox + scx * sc, oy + scy * sc); p.lineTo(ox + 12.2f * sc, oy + 9.8f * sc); p.lineTo(ox + 8f * sc, oy + 14f * sc); p.lineTo(ox + 10f * sc, oy + 16f * sc); p.lineTo(ox + 14.2f * sc, oy + 11.8f * sc); p.close()
    // This open polyline and the next one end on that shape's corners at (8,14) and (10,16).
    p.moveTo(ox + 9.2f * sc, oy + 12.8f * sc); p.lineTo(ox + 7.5f * sc, oy + 10.2f * sc); p.lineTo(ox + 6.5f * sc, oy + 13.2f * sc); p.lineTo(ox + 8f * sc, oy + 14f * sc)
    p.moveTo(ox + 11.2f * sc, oy + 14.8f * sc); p.lineTo(ox + 13.8f * sc, oy + 16.5f * sc); p.lineTo(ox + 10.8f * sc, oy + 17.5f * sc); p.lineTo(ox + 10f * sc, oy + 16f * sc)
    p.moveTo(ox + 2.5f * sc, oy + 21.5f * sc); p.lineTo(ox + 6.5f * sc, oy + 17.5f * sc)
    drawPath(p, c, style = s)
    // drawCircle uses the default fill, so the 0.9-unit dot at the ring centre is solid and is
    // painted over the stroked path.
    drawCircle(c, 0.9f * sc, Offset(ox + scx * sc, oy + scy * sc)) }
