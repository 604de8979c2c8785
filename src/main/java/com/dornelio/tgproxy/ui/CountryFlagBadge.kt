/*
 * Draws a small rounded badge for a node location. Known two-letter codes get a pattern of stripes
 * or crosses painted on a Canvas, the codes RANDOM and CUSTOM get their own icons, and any other
 * code gets an outlined globe. CountryFlagBadge sizes, clips and borders the box, then picks one
 * drawing by the uppercased code. The two icon composables paint into whatever size the box gives
 * them, placing most shapes at fractions of width and height. No state is kept between calls.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Lays out a 24×16 dp box and fills it with one drawing chosen by code. Matching ignores case
 * because the code is uppercased first, and Kotlin's uppercase() does not depend on the device
 * locale, so "random" also reaches the RANDOM branch. Only the fallback globe reads accentColor.
 */
@Composable
fun CountryFlagBadge(
    countryCode: String,
    modifier: Modifier = Modifier,
    accentColor: Color? = null,
) {
    val w = 24.dp
    val h = 16.dp
    val code = countryCode.uppercase()
    // The same shape goes to clip and border, so the children are cut to the rounded outline and
    // the border follows it.
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier
            .size(w, h)
            .clip(shape)
            .border(0.8.dp, Color(0xFF33333A), shape),
    ) {
        // Each Canvas fills the box, so its size is the box size in pixels; at a density of 2 that
        // is 48×32 px.
        when (code) {
            "RANDOM" -> RandomNodeBadgeIcon()
            "CUSTOM" -> CustomNodeBadgeIcon()
            "US" -> Canvas(Modifier.fillMaxSize()) {
                // Seven equal stripes: indices 0, 2, 4 and 6 get the coloured fill and the three
                // odd ones are white, so the top and bottom stripes are coloured. At 32 px height
                // each stripe is about 4.57 px.
                val th = size.height / 7f
                for (i in 0 until 7) {
                    val c = if (i % 2 == 0) Color(0xFFB22234) else Color.White
                    drawRect(c, Offset(0f, i * th), Size(size.width, th))
                }
                // The corner block spans 44% of the width and the top four stripes, and it is
                // drawn after them so it covers them.
                val cw = size.width * 0.44f
                val ch = th * 4f
                drawRect(Color(0xFF3C3B6E), Offset(0f, 0f), Size(cw, ch))
                // The dots use a fixed 0.9 px radius rather than dp, so they get smaller relative
                // to the badge on denser screens.
                drawCircle(Color.White, radius = 0.9f, center = Offset(cw * 0.35f, ch * 0.35f))
                drawCircle(Color.White, radius = 0.9f, center = Offset(cw * 0.65f, ch * 0.35f))
                drawCircle(Color.White, radius = 0.9f, center = Offset(cw * 0.5f, ch * 0.65f))
            }
            "DE" -> Canvas(Modifier.fillMaxSize()) {
                val th = size.height / 3f
                drawRect(Color(0xFF1B1B1B), Offset(0f, 0f), Size(size.width, th))
                drawRect(Color(0xFFD00000), Offset(0f, th), Size(size.width, th))
                drawRect(Color(0xFFFFCE00), Offset(0f, th * 2f), Size(size.width, th))
            }
            "NL" -> Canvas(Modifier.fillMaxSize()) {
                val th = size.height / 3f
                drawRect(Color(0xFFA81024), Offset(0f, 0f), Size(size.width, th))
                drawRect(Color.White, Offset(0f, th), Size(size.width, th))
                drawRect(Color(0xFF1E4287), Offset(0f, th * 2f), Size(size.width, th))
            }
            "SE" -> Canvas(Modifier.fillMaxSize()) {
                // drawRect with no offset or size fills the whole canvas as the background before
                // the cross is drawn on top.
                drawRect(Color(0xFF005293))
                // The vertical bar runs from 32% to 52% of the width, left of centre, and the
                // horizontal bar is 26% of the height, centred. At 48×32 px that gives x
                // 15.36..24.96 and y about 11.84..20.16.
                val cw = size.width * 0.2f
                val ch = size.height * 0.26f
                val cx = size.width * 0.32f
                drawRect(Color(0xFFFECC00), Offset(cx, 0f), Size(cw, size.height))
                drawRect(Color(0xFFFECC00), Offset(0f, (size.height - ch) / 2f), Size(size.width, ch))
            }
            "FR" -> Canvas(Modifier.fillMaxSize()) {
                val tw = size.width / 3f
                drawRect(Color(0xFF002654), Offset(0f, 0f), Size(tw, size.height))
                drawRect(Color.White, Offset(tw, 0f), Size(tw, size.height))
                drawRect(Color(0xFFED2939), Offset(tw * 2f, 0f), Size(tw, size.height))
            }
            "FI" -> Canvas(Modifier.fillMaxSize()) {
                drawRect(Color.White)
                val cw = size.width * 0.2f
                // Same layout as the SE cross, but the horizontal bar is slightly taller at 28% of
                // the height.
                val ch = size.height * 0.28f
                val cx = size.width * 0.32f
                drawRect(Color(0xFF003580), Offset(cx, 0f), Size(cw, size.height))
                drawRect(Color(0xFF003580), Offset(0f, (size.height - ch) / 2f), Size(size.width, ch))
            }
            "GB" -> Canvas(Modifier.fillMaxSize()) {
                drawRect(Color(0xFF012169))
                // Layers are painted back to front: wide white diagonals, thinner red diagonals on
                // the same lines, the white upright cross, and then the narrower red cross. Each
                // later layer covers the centre of the one before it, so changing the order
                // changes which colour shows.
                val diagThick = size.height * 0.26f
                val diagThin = size.height * 0.12f
                drawLine(
                    Color.White,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height),
                    strokeWidth = diagThick,
                )
                drawLine(
                    Color.White,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f),
                    strokeWidth = diagThick,
                )
                drawLine(
                    Color(0xFFC8102E),
                    start = Offset(0f, 0f),
                    end = Offset(size.width, size.height),
                    strokeWidth = diagThin,
                )
                drawLine(
                    Color(0xFFC8102E),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, 0f),
                    strokeWidth = diagThin,
                )
                // Both crosses are centred on both axes. The red one is narrower (18% of width
                // against 28%, 22% of height against 38%), which leaves a white edge on each side.
                val cwW = size.width * 0.28f
                val chW = size.height * 0.38f
                val cxW = (size.width - cwW) / 2f
                drawRect(Color.White, Offset(cxW, 0f), Size(cwW, size.height))
                drawRect(Color.White, Offset(0f, (size.height - chW) / 2f), Size(size.width, chW))
                val cwR = size.width * 0.18f
                val chR = size.height * 0.22f
                drawRect(Color(0xFFC8102E), Offset((size.width - cwR) / 2f, 0f), Size(cwR, size.height))
                drawRect(Color(0xFFC8102E), Offset(0f, (size.height - chR) / 2f), Size(size.width, chR))
            }
            // Неизвестный код: контурный глобус
            else -> Canvas(
                Modifier
                    .fillMaxSize()
                    .background(Color.Transparent),
            ) {
                // Reached by any code not matched above, including an empty string.
                val cx = size.width / 2f
                val cy = size.height / 2f
                // The radius is 78% of half the height, so at 32 px height r is 12.48 and the
                // circle stays inside the box with room for its stroke.
                val r = (size.height / 2f) * 0.78f
                val stroke = accentColor ?: Color(0xFFFF6B2B)
                drawCircle(
                    color = stroke,
                    radius = r,
                    style = Stroke(width = 1.1f),
                )
                // Stroke widths in this globe are raw pixels, not dp.
                drawLine(
                    stroke.copy(alpha = 0.85f),
                    Offset(cx - r, cy),
                    Offset(cx + r, cy),
                    strokeWidth = 0.9f,
                )
                drawLine(
                    stroke.copy(alpha = 0.85f),
                    Offset(cx, cy - r),
                    Offset(cx, cy + r),
                    strokeWidth = 0.9f,
                )
                // The oval is 1.1r wide and 2r tall and centred on cx. It spans cx − 0.55r to cx +
                // 0.55r and meets the circle at the top and bottom.
                drawOval(
                    stroke.copy(alpha = 0.65f),
                    Offset(cx - r * 0.55f, cy - r),
                    Size(r * 1.1f, r * 2f),
                    style = Stroke(width = 0.8f),
                )
            }
        }
    }
}

/** Два перекрещённых потока со стрелками и узлами. */
@Composable
fun RandomNodeBadgeIcon(modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxSize().background(Color.Transparent)) {
        // The drawCircle below gives no radius or centre, so it fills half the smaller side around
        // the canvas centre. The gradient radius of 0.85h is larger than that, so at the disc edge
        // the fade is only about 59% done (0.5 / 0.85).
        val w = size.width
        val h = size.height
        // Тёплый радиальный фон
        drawCircle(
            brush =
            Brush.radialGradient(
                colors =
                listOf(
                    Color(0x40FF9E0B),
                    Color(0x00FF9E0B),
                ),
                center = Offset(w * 0.5f, h * 0.5f),
                radius = h * 0.85f,
            ),
        )
        // Two short, faint ticks above and below the centre, covering 8%–20% and 80%–92% of the
        // height.
        val line = Color(0x22FFB703)
        drawLine(line, Offset(w * 0.5f, h * 0.08f), Offset(w * 0.5f, h * 0.2f), strokeWidth = 1.0f)
        drawLine(line, Offset(w * 0.5f, h * 0.8f), Offset(w * 0.5f, h * 0.92f), strokeWidth = 1.0f)

        val y1 = h * 0.32f
        val y2 = h * 0.68f
        val x0 = w * 0.16f
        val xc1 = w * 0.44f
        val xc2 = w * 0.56f
        val xEnd = w * 0.74f
        val sw = 1.35.dp.toPx()

        // Both paths start at x0, run flat to 28% of the width, curve to the other row and run
        // flat to xEnd. Their cubic control points mirror each other, so at t = 0.5 both curves
        // reach the same point (0.495w, 0.5h), which the centre node drawn last covers.
        val pathDown = Path().apply {
            moveTo(x0, y1)
            lineTo(w * 0.28f, y1)
            cubicTo(xc1, y1, xc2, y2, w * 0.68f, y2)
            lineTo(xEnd, y2)
        }
        val pathUp = Path().apply {
            moveTo(x0, y2)
            lineTo(w * 0.28f, y2)
            cubicTo(xc1, y2, xc2, y1, w * 0.68f, y1)
            lineTo(xEnd, y1)
        }
        // A wider, translucent copy of each path is drawn first as a glow, and the gradient
        // strokes at width sw go over it.
        drawPath(pathDown, Color(0x35FF9E0B), style = Stroke(width = sw * 2.2f, cap = StrokeCap.Round))
        drawPath(pathUp, Color(0x35FFB703), style = Stroke(width = sw * 2.2f, cap = StrokeCap.Round))
        // The gradient spans x0..xEnd, so colour depends on horizontal position, not on which path
        // a stroke belongs to.
        val grad = Brush.horizontalGradient(
            colors =
            listOf(
                Color(0xFFFFB703),
                Color(0xFFFF9E0B),
                Color(0xFFFF6D00),
            ),
            startX = x0,
            endX = xEnd,
        )
        drawPath(pathDown, grad, style = Stroke(width = sw, cap = StrokeCap.Round))
        drawPath(pathUp, grad, style = Stroke(width = sw, cap = StrokeCap.Round))

        // Each arrowhead is a four-point shape pointing right: the tip is at 88% of the width, the
        // back corners are at 73% and 2.4 dp above and below the row, and a notch sits 1.2 dp in
        // from the back. The back at 0.73w starts before the path end at 0.74w, so no gap shows
        // between line and head.
        val ax = w * 0.88f
        val base = w * 0.73f
        val aw = 2.4.dp.toPx()
        val ah = aw
        // upArrow sits on y1, where pathUp ends, and dnArrow sits on y2, where pathDown ends.
        val upArrow = Path().apply {
            moveTo(ax, y1)
            lineTo(base, y1 - ah)
            lineTo(base + 1.2.dp.toPx(), y1)
            lineTo(base, y1 + ah)
            close()
        }
        drawPath(upArrow, Color(0xFFFFD54F))
        val dnArrow = Path().apply {
            moveTo(ax, y2)
            lineTo(base, y2 - ah)
            lineTo(base + 1.2.dp.toPx(), y2)
            lineTo(base, y2 + ah)
            close()
        }
        drawPath(dnArrow, Color(0xFFFFD54F))

        // Start nodes on both rows at x0 are a translucent 2.4 dp halo under a 1.3 dp solid dot.
        val glow = 2.4.dp.toPx()
        val node = 1.3.dp.toPx()
        drawCircle(Color(0x44FF9E0B), glow, Offset(x0, y1))
        drawCircle(Color(0xFFFFF9C4), node, Offset(x0, y1))
        drawCircle(Color(0x44FF9E0B), glow, Offset(x0, y2))
        drawCircle(Color(0xFFFFF9C4), node, Offset(x0, y2))

        val cxN = w * 0.5f
        val cyN = h * 0.5f
        val nGlow = 2.8.dp.toPx()
        val nRing = 1.5.dp.toPx()
        // Painted last so it covers both curves: a halo, then a disc, then a white core at 55% of
        // the ring radius.
        drawCircle(Color(0x60FF6D00), nGlow, Offset(cxN, cyN))
        drawCircle(Color(0xFFFFD54F), nRing, Offset(cxN, cyN))
        drawCircle(Color.White, nRing * 0.55f, Offset(cxN, cyN))
    }
}

/**
 * Ползунки на двух дорожках (зелёный ↔ бирюзовый).
 */
@Composable
fun CustomNodeBadgeIcon(modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxSize().background(Color.Transparent)) {
        val w = size.width
        val h = size.height
        // Same radial backdrop and centre ticks as RandomNodeBadgeIcon, in a different tint.
        drawCircle(
            brush =
            Brush.radialGradient(
                colors =
                listOf(
                    Color(0x3500E5FF),
                    Color(0x0000E5FF),
                ),
                center = Offset(w * 0.5f, h * 0.5f),
                radius = h * 0.85f,
            ),
        )
        val line = Color(0x3000E5FF)
        drawLine(line, Offset(w * 0.5f, h * 0.08f), Offset(w * 0.5f, h * 0.2f), strokeWidth = 1.0f)
        drawLine(line, Offset(w * 0.5f, h * 0.8f), Offset(w * 0.5f, h * 0.92f), strokeWidth = 1.0f)

        // Two rails span 15% to 85% of the width at 35% and 65% of the height. Each rail is drawn
        // as a dark full-length track, with a gradient fill from x0 to its knob drawn over it.
        val x0 = w * 0.15f
        val x1 = w * 0.85f
        val y1 = h * 0.35f
        val y2 = h * 0.65f
        val sw = 1.6.dp.toPx()
        val rail = Color(0xFF16252C)
        val green = Color(0xFF00E676)
        val cyan = Color(0xFF00E5FF)

        drawLine(rail, Offset(x0, y1), Offset(x1, y1), strokeWidth = sw, cap = StrokeCap.Round)
        drawLine(rail, Offset(x0, y2), Offset(x1, y2), strokeWidth = sw, cap = StrokeCap.Round)

        // The top fill stops at 67% of the width and the bottom one at 33%. The knobs are centred
        // on these same x values, so moving a fill end without its knob separates them.
        val xMid = w * 0.67f
        drawLine(
            Brush.horizontalGradient(listOf(green, cyan), x0, xMid),
            Offset(x0, y1),
            Offset(xMid, y1),
            strokeWidth = sw,
            cap = StrokeCap.Round,
        )
        val xMid2 = w * 0.33f
        drawLine(
            Brush.horizontalGradient(listOf(green, Color(0xFF69F0AE)), x0, xMid2),
            Offset(x0, y2),
            Offset(xMid2, y2),
            strokeWidth = sw,
            cap = StrokeCap.Round,
        )

        val kw = 3.6.dp.toPx()
        val kh = 6.8.dp.toPx()
        val kr = 1.6.dp.toPx()
        drawRoundRect(
            Color(0x4000E5FF),
            Offset(xMid - (kw + 2) / 2f, y1 - (kh + 2) / 2f),
            Size(kw + 2, kh + 2),
            CornerRadius(kr + 1f),
        )
        drawRoundRect(
            Color(0xFF0C1D24),
            Offset(xMid - kw / 2f, y1 - kh / 2f),
            Size(kw, kh),
            CornerRadius(kr),
        )
        drawRoundRect(
            cyan,
            Offset(xMid - kw / 2f, y1 - kh / 2f),
            Size(kw, kh),
            CornerRadius(kr),
            style = Stroke(width = 0.9.dp.toPx()),
        )
        drawLine(
            Color.White,
            Offset(xMid, y1 - 1.6.dp.toPx()),
            Offset(xMid, y1 + 1.6.dp.toPx()),
            strokeWidth = 1.1.dp.toPx(),
            cap = StrokeCap.Round,
        )

        // The bottom knob repeats the top one at xMid2 on y2, outlined with green instead of cyan.
        drawRoundRect(
            Color(0x4000E676),
            Offset(xMid2 - (kw + 2) / 2f, y2 - (kh + 2) / 2f),
            Size(kw + 2, kh + 2),
            CornerRadius(kr + 1f),
        )
        drawRoundRect(
            Color(0xFF0C1D24),
            Offset(xMid2 - kw / 2f, y2 - kh / 2f),
            Size(kw, kh),
            CornerRadius(kr),
        )
        drawRoundRect(
            green,
            Offset(xMid2 - kw / 2f, y2 - kh / 2f),
            Size(kw, kh),
            CornerRadius(kr),
            style = Stroke(width = 0.9.dp.toPx()),
        )
        drawLine(
            Color.White,
            Offset(xMid2, y2 - 1.6.dp.toPx()),
            Offset(xMid2, y2 + 1.6.dp.toPx()),
            strokeWidth = 1.1.dp.toPx(),
            cap = StrokeCap.Round,
        )

        // Small dots mark both ends of each rail, and the dots at x1 use a lower alpha than those
        // at x0.
        val tr = 1.1.dp.toPx()
        drawCircle(Color(0x5000E5FF), tr, Offset(x0, y1))
        drawCircle(Color(0x5000E676), tr, Offset(x0, y2))
        drawCircle(Color(0x3000E5FF), tr, Offset(x1, y1))
        drawCircle(Color(0x3000E676), tr, Offset(x1, y2))
    }
}
