/*
 * Draws a set of stroked line icons, each a thin wrapper that hands CommunityIconCanvas a
 * path-building lambda and, when needed, an extra drawing lambda. On each draw the canvas works
 * out per-axis scale factors from its pixel size, clears one remembered Path, lets the builder
 * append the main shape, fills it if asked, strokes it, and then runs the extra lambda with the
 * same scales and stroke. Only the builder's shape can be filled; whatever the extra lambda draws
 * is stroked only. The heart and star Path extensions supply shapes shared by several icons.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import kotlin.math.cos
import kotlin.math.sin

// Community icons (profile, support and hall-of-fame marks). Each draws on the 24-unit grid with a
// 1.5 dp round stroke; [filled] also fills the main shape at a low alpha. A blank [label] adds no
// semantics.

@Composable
private fun CommunityIconCanvas(
    modifier: Modifier,
    size: Dp,
    label: String,
    build: Path.(sx: Float, sy: Float) -> Unit,
    color: Color,
    filled: Boolean,
    extra: DrawScope.(sx: Float, sy: Float, stroke: Stroke) -> Unit = { _, _, _ -> },
) {
    // The stroke is keyed only on density, so its width stays 1.5 dp whatever size the icon is
    // drawn at.
    val density = LocalDensity.current
    val stroke = remember(density) {
        Stroke(with(density) { 1.5.dp.toPx() }, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    // One Path is reused across draws, which is why it is reset before each build.
    val path = remember { Path() }
    val semanticsModifier = if (label.isNotBlank()) Modifier.semantics { contentDescription = label } else Modifier
    Canvas(modifier = modifier.size(size).then(semanticsModifier)) {
        // this.size is needed because the size parameter (a Dp) shadows DrawScope.size. The axes
        // scale separately, so a 48×24 px canvas gives sx = 2 and sy = 1 and stretches the shape.
        val sx = this.size.width / 24f
        val sy = this.size.height / 24f
        if (sx <= 0f || sy <= 0f) return@Canvas
        path.reset()
        path.build(sx, sy)
        // The fill multiplies the colour's own alpha instead of replacing it, so a colour at alpha
        // 0.8 fills at 0.2.
        if (filled) drawPath(path, color.copy(alpha = color.alpha * 0.25f))
        drawPath(path, color, style = stroke)
        // Extra shapes go on top of the stroked outline and are never filled.
        extra(sx, sy, stroke)
    }
}

@Composable
fun DornelioUserIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy ->
    addOval(Rect(8.5f * sx, 3.5f * sy, 15.5f * sx, 10.5f * sy))
    // The shoulders run up from (4.5, 20.5) to the neck and back down, and close() adds the
    // straight bottom edge.
    moveTo(4.5f * sx, 20.5f * sy)
    cubicTo(4.5f * sx, 15.5f * sy, 8f * sx, 13f * sy, 12f * sx, 13f * sy)
    cubicTo(16f * sx, 13f * sy, 19.5f * sx, 15.5f * sy, 19.5f * sx, 20.5f * sy)
    close()
}, color, filled)

/**
 * At scale 1 the heart spans grid x 3 to 21 and y 3.5 to 20.
 */
@Composable
fun DornelioHeartIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy -> heart(sx, sy, 12f, 12f, 1f) }, color, filled)

/**
 * With outer radius 9.5 the top tip lands at y 3.1 and the two lower tips near y 20.3, so the
 * centre is moved down to 12.6 to balance it.
 */
@Composable
fun DornelioStarIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy -> star(sx, sy, 12f, 12.6f, 9.5f, 4f) }, color, filled)

@Composable
fun DornelioShieldIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy ->
    moveTo(12f * sx, 2.8f * sy)
    // The outline mirrors around x = 12: each left point has x equal to 24 minus the matching
    // right x.
    lineTo(19.5f * sx, 5.8f * sy)
    lineTo(19.5f * sx, 11.5f * sy)
    cubicTo(19.5f * sx, 16.2f * sy, 16.3f * sx, 19.6f * sy, 12f * sx, 21.2f * sy)
    cubicTo(7.7f * sx, 19.6f * sy, 4.5f * sx, 16.2f * sy, 4.5f * sx, 11.5f * sy)
    lineTo(4.5f * sx, 5.8f * sy)
    close()
}, color, filled, extra = { sx, sy, stroke ->
    val check = Path().apply {
        // The check mark is a new Path on every draw, kept apart from the shared path so it is
        // never filled.
        moveTo(8.8f * sx, 12f * sy)
        lineTo(11.2f * sx, 14.4f * sy)
        lineTo(15.4f * sx, 9.6f * sy)
    }
    drawPath(check, color, style = stroke)
})

@Composable
fun DornelioHallOfFameIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy ->
    // Trophy cup
    moveTo(7f * sx, 3.5f * sy)
    // close() returns to (7, 3.5) and so forms the rim of the cup.
    lineTo(17f * sx, 3.5f * sy)
    lineTo(17f * sx, 9f * sy)
    cubicTo(17f * sx, 12f * sy, 14.8f * sx, 14.2f * sy, 12f * sx, 14.2f * sy)
    cubicTo(9.2f * sx, 14.2f * sy, 7f * sx, 12f * sy, 7f * sx, 9f * sy)
    close()
}, color, filled, extra = { sx, sy, stroke ->
    val rest = Path().apply {
        // Handles
        moveTo(7f * sx, 5.5f * sy)
        // Each handle starts on the side of the cup and curves back to end just inside it, at x
        // 7.6 and 16.4.
        cubicTo(3.5f * sx, 5.5f * sy, 3.5f * sx, 10.5f * sy, 7.6f * sx, 10.8f * sy)
        moveTo(17f * sx, 5.5f * sy)
        cubicTo(20.5f * sx, 5.5f * sy, 20.5f * sx, 10.5f * sy, 16.4f * sx, 10.8f * sy)
        // Stem and base
        moveTo(12f * sx, 14.2f * sy)
        // The stem runs from the cup's lowest point, y 14.2, down to the top of the base.
        // CornerRadius with one argument uses sx for both radii.
        lineTo(12f * sx, 17.5f * sy)
        addRoundRect(RoundRect(Rect(8f * sx, 17.5f * sy, 16f * sx, 20.5f * sy), CornerRadius(1f * sx)))
    }
    drawPath(rest, color, style = stroke)
})

@Composable
fun DornelioFameGridIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy ->
    addRoundRect(RoundRect(Rect(3.5f * sx, 3.5f * sy, 10.5f * sx, 10.5f * sy), CornerRadius(1.8f * sx)))
    // Only three cells are in the fillable path; the top-right cell gets the star from the extra
    // lambda.
    addRoundRect(RoundRect(Rect(3.5f * sx, 13.5f * sy, 10.5f * sx, 20.5f * sy), CornerRadius(1.8f * sx)))
    addRoundRect(RoundRect(Rect(13.5f * sx, 13.5f * sy, 20.5f * sx, 20.5f * sy), CornerRadius(1.8f * sx)))
}, color, filled, extra = { sx, sy, stroke ->
    // The fourth cell holds a star: the featured entry of the grid.
    drawPath(Path().apply { star(sx, sy, 17f, 7.3f, 4.2f, 1.8f) }, color, style = stroke)
})

@Composable
fun DornelioVolunteerBadgeIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy ->
    addOval(Rect(5.5f * sx, 2.5f * sy, 18.5f * sx, 15.5f * sy))
}, color, filled, extra = { sx, sy, stroke ->
    val rest = Path().apply {
        // Ribbon tails under the medal
        moveTo(8.5f * sx, 14.2f * sy)
        // The two ribbon tails mirror around x = 12.
        lineTo(7f * sx, 21.5f * sy)
        lineTo(9.8f * sx, 20f * sy)
        lineTo(11f * sx, 15.4f * sy)
        moveTo(15.5f * sx, 14.2f * sy)
        lineTo(17f * sx, 21.5f * sy)
        lineTo(14.2f * sx, 20f * sy)
        lineTo(13f * sx, 15.4f * sy)
        // At scale 0.42 the heart spans about 7.6 units and y 5.6 to 12.6, inside the medal ring,
        // which runs from 2.5 to 15.5.
        heart(sx, sy, 12f, 9.2f, 0.42f)
    }
    drawPath(rest, color, style = stroke)
})

@Composable
fun DornelioFingerprintBadgeIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy ->
    addRoundRect(RoundRect(Rect(2.5f * sx, 2.5f * sy, 21.5f * sx, 21.5f * sy), CornerRadius(5f * sx)))
}, color, filled, extra = { sx, sy, stroke ->
    // Nested ridges open at the bottom, each a little shorter than the one outside it.
    val ridges = Path()
    for (i in 0 until 4) {
        // Radii go 6.5, 4.9, 3.3 and 1.7. Each arc starts 8° later and sweeps 16° less, so its
        // middle stays at 270°, straight up. The outer ridge runs from 150° to 30°, which leaves a
        // 120° gap at the bottom.
        val r = 6.5f - i * 1.6f
        // forceMoveTo = true starts every ridge as its own subpath, so the ridges are not joined
        // to one another.
        ridges.arcTo(Rect((12f - r) * sx, (12.5f - r) * sy, (12f + r) * sx, (12.5f + r) * sy), 150f + i * 8f, 240f - i * 16f, true)
    }
    ridges.moveTo(12f * sx, 11.5f * sy)
    ridges.lineTo(12f * sx, 15f * sy)
    drawPath(ridges, color, style = stroke)
})

@Composable
fun DornelioCommunityCatPlaneIcon(
    modifier: Modifier = Modifier,
    color: Color = LocalProtocolColors.current.primary,
    size: Dp = 24.dp,
    filled: Boolean = false,
    label: String = "",
) = CommunityIconCanvas(modifier, size, label, { sx, sy ->
    // Cat head with two pointed ears
    moveTo(3f * sx, 19f * sy)
    // The outline climbs the left side to an ear tip at (4.8, 4), dips between the ears at y 8,
    // then rises to the second tip at (15.2, 4).
    lineTo(3f * sx, 9.5f * sy)
    lineTo(4.8f * sx, 4f * sy)
    lineTo(8.2f * sx, 8f * sy)
    lineTo(11.8f * sx, 8f * sy)
    lineTo(15.2f * sx, 4f * sy)
    lineTo(17f * sx, 9.5f * sy)
    lineTo(17f * sx, 13f * sy)
    cubicTo(17f * sx, 17f * sy, 14f * sx, 19.5f * sy, 10f * sx, 19.5f * sy)
    cubicTo(6.5f * sx, 19.5f * sy, 3f * sx, 19.5f * sy, 3f * sx, 19f * sy)
    close()
}, color, filled, extra = { sx, sy, stroke ->
    drawCircle(color, radius = 1.1f * sx, center = Offset(7.5f * sx, 12.5f * sy))
    drawCircle(color, radius = 1.1f * sx, center = Offset(12.5f * sx, 12.5f * sy))
    // Paper plane taking off past the cat's cheek
    val plane = Path().apply {
        // The triangle runs nose (22, 12), tail (19.5, 21), notch (17.6, 18.4). The next subpath
        // draws the fold from the notch to the nose.
        moveTo(14.5f * sx, 17.5f * sy)
        lineTo(22f * sx, 12f * sy)
        lineTo(19.5f * sx, 21f * sy)
        lineTo(17.6f * sx, 18.4f * sy)
        close()
        moveTo(17.6f * sx, 18.4f * sy)
        lineTo(22f * sx, 12f * sy)
    }
    drawPath(plane, color, style = stroke)
})

/** Adds a heart centred on ([cx], [cy]) in grid units; [scale] 1 spans about 18 units. */
private fun Path.heart(sx: Float, sy: Float, cx: Float, cy: Float, scale: Float) {
    // Each local offset is scaled about the centre and then converted to pixels. At scale 0.42,
    // the bottom tip offset 8 lands 3.36 units below cy.
    fun x(v: Float) = (cx + v * scale) * sx
    fun y(v: Float) = (cy + v * scale) * sy
    // The tip sits at +8, the lobes peak at -8.5 and the centre notch dips to -5.8, and the two
    // halves mirror each other.
    moveTo(x(0f), y(8f))
    cubicTo(x(-4f), y(5f), x(-9f), y(1.5f), x(-9f), y(-3f))
    cubicTo(x(-9f), y(-6.5f), x(-6.3f), y(-8.5f), x(-4f), y(-8.5f))
    cubicTo(x(-2f), y(-8.5f), x(-0.7f), y(-7.3f), x(0f), y(-5.8f))
    cubicTo(x(0.7f), y(-7.3f), x(2f), y(-8.5f), x(4f), y(-8.5f))
    cubicTo(x(6.3f), y(-8.5f), x(9f), y(-6.5f), x(9f), y(-3f))
    cubicTo(x(9f), y(1.5f), x(4f), y(5f), x(0f), y(8f))
    close()
}

/** Adds a five-pointed star centred on ([cx], [cy]) with outer and inner radii in grid units. */
private fun Path.star(sx: Float, sy: Float, cx: Float, cy: Float, outer: Float, inner: Float) {
    // There are ten vertices 36° apart, alternating outer and inner radius. Angle -90° points
    // straight up because y grows downward, so with outer 9.5 around (12, 12.6) the first tip is
    // at (12, 3.1).
    for (i in 0 until 10) {
        val r = if (i % 2 == 0) outer else inner
        val a = Math.toRadians(-90.0 + i * 36.0)
        val px = (cx + r * cos(a).toFloat()) * sx
        val py = (cy + r * sin(a).toFloat()) * sy
        if (i == 0) moveTo(px, py) else lineTo(px, py)
    }
    // This joins the last inner vertex, at 234°, back to the top tip.
    close()
}
