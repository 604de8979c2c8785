/*
 * Draws a set of line-art navigation icons as Compose Canvas composables. Each defaults to a 24dp
 * size and to the primary color from LocalProtocolColors. Each icon converts a 1.5dp stroke width
 * to pixels once per density and builds a Stroke with round caps and joins from it. It also keeps
 * a single Path across recompositions, which its draw block resets and refills with segments
 * placed as fractions of the canvas width and height. Refresh and settings put their geometry in
 * private DrawScope helpers, which lets refresh wrap it in a rotate transform. Every icon also has
 * a second public name that forwards its parameters unchanged.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Both 45° factors equal √2/2, so a point at distance r along a 45° diagonal sits r × 0.7071 away
 * on each axis; at r = 10 px that is about 7.07 px in x and in y.
 */
private const val COS_45_F = 0.70710677f
/**
 * Multiplying degrees by π/180 gives the radians that kotlin.math cos and sin expect; 90 ×
 * 0.017453292 ≈ 1.5708.
 */
private const val DEG_TO_RAD_F = 0.017453292f
private const val SIN_45_F = 0.70710677f

/**
 * Cosine and sine of an angle given in degrees. The canvas y axis points down, so a positive angle
 * turns clockwise on screen, the same convention drawArc uses: degCos(90f) ≈ 0 and degSin(90f) = 1
 * point straight down from a center.
 */
private fun degCos(deg: Float): Float = cos(DEG_TO_RAD_F * deg)

private fun degSin(deg: Float): Float = sin(DEG_TO_RAD_F * deg)

// ═══════════════════════════════════════════════════════════════
//  §1 chevron_right
//  §2 expand
//  §3 expand_accordion_collapse
//  §4 expand_accordion_up
//  §5 search
//  §6 refresh(rotationDegrees)
//  §7 settings
//  §8 close
//  §9 arrow_down
// §10 arrow_left
// §11 arrow_up
//
// ═══════════════════════════════════════════════════════════════
// §1 | chevron_right
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconChevronRight(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val densityForChevron = LocalDensity.current
    // Stroke width in pixels, recomputed only when the density changes; at density 2 it is 3 px.
    val strokePx = remember(densityForChevron) {
        with(densityForChevron) { 1.5.dp.toPx() }
    }
    // Fixed 1.25dp nudge to the right that does not grow with the icon size, so at 24 px and
    // density 1 the center moves from x = 12 to 13.25.
    val chevronOpticalShift = remember(densityForChevron) {
        with(densityForChevron) { 1.25.dp.toPx() }
    }
    // Keyed on strokePx so the Stroke object is rebuilt only when the pixel width changes; round
    // caps and joins soften every segment end and corner.
    val strokeStyle = remember(strokePx) {
        Stroke(
            width = strokePx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    // One Path kept across recompositions; the draw block mutates it in place, so it has to be
    // emptied before every redraw.
    val path = remember { Path() }

    // A caller-supplied modifier replaces the default size(24.dp) entirely, so it should carry its
    // own size for the canvas to have area to draw in.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        // Every offset below is a fraction of w or h, so a non-square canvas stretches the shape;
        // only the center shift stays in fixed dp.
        val cx = w * 0.5f + chevronOpticalShift
        val cy = h * 0.5f

        // Without this reset, each redraw would append another copy of all segments to the
        // retained Path.
        path.reset()

        // Main outline as one open polyline: upper end, bend, tip at cx + 0.2w, bend, lower end.
        // At 24 px and density 1 the ends sit at (9.41, 4.32) and (9.41, 19.68), the bends at x =
        // 12.29, and the tip at (18.05, 12).
        path.moveTo(cx - w * 0.16f, cy - h * 0.32f)
        path.lineTo(cx - w * 0.04f, cy - h * 0.185f)
        path.lineTo(cx + w * 0.2f, cy)
        path.lineTo(cx - w * 0.04f, cy + h * 0.185f)
        path.lineTo(cx - w * 0.16f, cy + h * 0.32f)

        // Short flicks that run into each outer end from the left, spanning 0.05w across and 0.02h
        // vertically.
        path.moveTo(cx - w * 0.21f, cy - h * 0.30f)
        path.lineTo(cx - w * 0.16f, cy - h * 0.32f)

        path.moveTo(cx - w * 0.21f, cy + h * 0.30f)
        path.lineTo(cx - w * 0.16f, cy + h * 0.32f)

        // Smaller inner chevron nested in the main one, its tip at cx + 0.04w, 0.16w behind the
        // main tip.
        path.moveTo(cx - w * 0.08f, cy - h * 0.09f)
        path.lineTo(cx + w * 0.04f, cy)
        path.lineTo(cx - w * 0.08f, cy + h * 0.09f)

        // Dash on the center line from cx − 0.23w to cx − 0.11w, ending before the inner chevron's
        // arms start at cx − 0.08w.
        path.moveTo(cx - w * 0.23f, cy)
        path.lineTo(cx - w * 0.11f, cy)

        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

/**
 * Second public name for the same icon; its defaults match and both parameters are forwarded
 * unchanged, so either name draws identical output.
 */
@Composable
fun DornelioChevronRightIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconChevronRight(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §10 | arrow_left
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconArrowLeft(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    // Here the 1.25dp shift moves the center left; at 24 px and density 1 the center x becomes
    // 10.75.
    val shiftPx = remember(density) { with(density) { 1.25.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        val cx = w * 0.5f - shiftPx
        val cy = h * 0.5f

        path.reset()

        // Closed head: upper back corner, tip at cx − 0.3w, lower back corner, then a notch at cx
        // − 0.15w, and close() returns to the start. At 24 px the tip is at x = 3.55 and the notch
        // at x = 7.15.
        path.moveTo(cx - w * 0.1f, cy - h * 0.22f)
        path.lineTo(cx - w * 0.3f, cy)
        path.lineTo(cx - w * 0.1f, cy + h * 0.22f)
        path.lineTo(cx - w * 0.15f, cy + h * 0.07f)
        path.lineTo(cx - w * 0.15f, cy - h * 0.07f)
        path.close()

        // Stub that continues past the tip to cx − 0.38w, which is x = 1.63 at 24 px.
        path.moveTo(cx - w * 0.3f, cy)
        path.lineTo(cx - w * 0.38f, cy)

        // The shaft starts at the notch x rather than the tip, so it meets the head at the notch
        // instead of crossing through it, and it runs to cx + 0.32w.
        path.moveTo(cx - w * 0.15f, cy)
        path.lineTo(cx + w * 0.32f, cy)

        // Right-pointing chevron near the tail, with its point at cx + 0.25w resting on the shaft.
        path.moveTo(cx + w * 0.18f, cy - h * 0.13f)
        path.lineTo(cx + w * 0.25f, cy)
        path.lineTo(cx + w * 0.18f, cy + h * 0.13f)

        // Vertical bar 0.2h tall, centered on the shaft's end at cx + 0.32w.
        path.moveTo(cx + w * 0.32f, cy - h * 0.1f)
        path.lineTo(cx + w * 0.32f, cy + h * 0.1f)

        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

@Composable
fun DornelioArrowLeftIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconArrowLeft(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §9 | arrow_down
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconArrowDown(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    // The shift is applied to y here, moving the whole drawing down: cy becomes h/2 + 1.25dp,
    // which is 13.25 at 24 px and density 1.
    val shiftPx = remember(density) { with(density) { 1.25.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        val cx = w * 0.5f
        val cy = h * 0.5f + shiftPx

        path.reset()

        // Short stem above the wide V, from cy − 0.33h to cy − 0.14h, stopping short of the V's
        // apex at cy − 0.01h.
        path.moveTo(cx, cy - h * 0.33f)
        path.lineTo(cx, cy - h * 0.14f)

        // Wide V spanning ±0.28w; each side drops vertically by 0.06h before slanting to the apex
        // just above center.
        path.moveTo(cx - w * 0.28f, cy - h * 0.22f)
        path.lineTo(cx - w * 0.28f, cy - h * 0.16f)
        path.lineTo(cx, cy - h * 0.01f)
        path.lineTo(cx + w * 0.28f, cy - h * 0.16f)
        path.lineTo(cx + w * 0.28f, cy - h * 0.22f)

        // Narrower downward chevron; at 24 px its tip is at y = 18.77, and the stem below starts
        // at that same point and ends at y = 20.69.
        path.moveTo(cx - w * 0.17f, cy + h * 0.11f)
        path.lineTo(cx, cy + h * 0.23f)
        path.lineTo(cx + w * 0.17f, cy + h * 0.11f)

        path.moveTo(cx, cy + h * 0.23f)
        path.lineTo(cx, cy + h * 0.31f)

        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

@Composable
fun DornelioArrowDownIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconArrowDown(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §11 | arrow_up
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconArrowUp(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    val shiftPx = remember(density) { with(density) { 1.25.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        val cx = w * 0.5f
        // Every y offset and the 1.25dp shift have the opposite sign from DornelioIconArrowDown,
        // making this its exact mirror about h/2: a point at h/2 + s + k·h there sits at h/2 − s −
        // k·h here.
        val cy = h * 0.5f - shiftPx

        path.reset()

        // Stem below the inverted wide V, stopping short of the apex at cy + 0.01h.
        path.moveTo(cx, cy + h * 0.33f)
        path.lineTo(cx, cy + h * 0.14f)

        path.moveTo(cx - w * 0.28f, cy + h * 0.22f)
        path.lineTo(cx - w * 0.28f, cy + h * 0.16f)
        path.lineTo(cx, cy + h * 0.01f)
        path.lineTo(cx + w * 0.28f, cy + h * 0.16f)
        path.lineTo(cx + w * 0.28f, cy + h * 0.22f)

        // Upward chevron with its tip at cy − 0.23h, shared with the top stem that follows.
        path.moveTo(cx - w * 0.17f, cy - h * 0.11f)
        path.lineTo(cx, cy - h * 0.23f)
        path.lineTo(cx + w * 0.17f, cy - h * 0.11f)

        path.moveTo(cx, cy - h * 0.23f)
        path.lineTo(cx, cy - h * 0.31f)

        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

@Composable
fun DornelioArrowUpIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconArrowUp(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §8 | close
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconClose(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        val cx = w * 0.5f
        val cy = h * 0.5f
        // Radii come from w alone and are applied to both axes, so the arms stay at 45° on a
        // non-square canvas. At 24 px: rIn = 2.4, rOut = 7.44, dHalf = 1.56, apHalf = 0.6.
        val rIn = w * 0.1f
        val rOut = w * 0.31f
        val dHalf = w * 0.065f
        val apHalf = w * 0.025f
        // Either 45° factor would serve here, since sin and cos of 45° are equal.
        val c45 = SIN_45_F

        path.reset()

        // Four diagonal arms between the inner and the outer radius
        path.moveTo(cx - rOut * c45, cy - rOut * c45)
        // Each arm runs between radius rIn and rOut, leaving an open middle 2·rIn = 0.2w across;
        // at 24 px an arm spans from about 1.70 to 5.26 px out along each axis.
        path.lineTo(cx - rIn * c45, cy - rIn * c45)

        path.moveTo(cx + rIn * c45, cy + rIn * c45)
        path.lineTo(cx + rOut * c45, cy + rOut * c45)

        path.moveTo(cx + rOut * c45, cy - rOut * c45)
        path.lineTo(cx + rIn * c45, cy - rIn * c45)

        path.moveTo(cx - rIn * c45, cy + rIn * c45)
        path.lineTo(cx - rOut * c45, cy + rOut * c45)

        // Short crossing ticks at the outer arm ends
        var bx = cx - rOut * c45
        // bx and by mark each outer arm end in turn. For arms along (1, 1) the tick steps along
        // (−1, 1), perpendicular to the arm, and is 2·dHalf = 0.13w long, which is 3.12 px at 24
        // px.
        var by = cy - rOut * c45
        path.moveTo(bx - dHalf * c45, by + dHalf * c45)
        path.lineTo(bx + dHalf * c45, by - dHalf * c45)

        bx = cx + rOut * c45
        by = cy + rOut * c45
        path.moveTo(bx - dHalf * c45, by + dHalf * c45)
        path.lineTo(bx + dHalf * c45, by - dHalf * c45)

        bx = cx + rOut * c45
        by = cy - rOut * c45
        // The top-right and bottom-left arms run along (1, −1), so their ticks flip to the (1, 1)
        // direction.
        path.moveTo(bx - dHalf * c45, by - dHalf * c45)
        path.lineTo(bx + dHalf * c45, by + dHalf * c45)

        bx = cx - rOut * c45
        by = cy + rOut * c45
        path.moveTo(bx - dHalf * c45, by - dHalf * c45)
        path.lineTo(bx + dHalf * c45, by + dHalf * c45)

        // Short crossing ticks at the inner arm ends
        path.moveTo(
            cx - rIn * c45 - apHalf * c45,
            cy - rIn * c45 + apHalf * c45
        )
        // Inner ticks follow the same perpendicular rule at radius rIn, but are only 2·apHalf =
        // 0.05w long, 1.2 px at 24 px.
        path.lineTo(
            cx - rIn * c45 + apHalf * c45,
            cy - rIn * c45 - apHalf * c45
        )
        path.moveTo(
            cx + rIn * c45 - apHalf * c45,
            cy + rIn * c45 + apHalf * c45
        )
        path.lineTo(
            cx + rIn * c45 + apHalf * c45,
            cy + rIn * c45 - apHalf * c45
        )
        // Same direction flip as the outer ticks for the top-right and bottom-left arms.
        path.moveTo(
            cx + rIn * c45 - apHalf * c45,
            cy - rIn * c45 - apHalf * c45
        )
        path.lineTo(
            cx + rIn * c45 + apHalf * c45,
            cy - rIn * c45 + apHalf * c45
        )
        path.moveTo(
            cx - rIn * c45 - apHalf * c45,
            cy + rIn * c45 - apHalf * c45
        )
        path.lineTo(
            cx - rIn * c45 + apHalf * c45,
            cy + rIn * c45 + apHalf * c45
        )

        // All four arms and eight ticks are stroked in a single draw call.
        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

@Composable
fun DornelioCloseIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconClose(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §2 | expand
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconExpand(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        val cx = w * 0.5f
        val cy = h * 0.5f

        // Four corner brackets, diagonal rays and a small center cross
        val rOut = w * 0.33f
        // rOut and rIn come from w alone and are used on both axes, so the brackets stay square,
        // while the rays and center cross scale by w and h separately. At 24 px: rOut = 7.92, rIn
        // = 3.84.
        val rIn = w * 0.16f

        path.reset()

        // Each bracket runs from an inner point on one edge to the corner (cx ± rOut, cy ± rOut),
        // then along the other edge. At 24 px the top-left corner is at (4.08, 4.08) and each leg
        // is 4.08 px long.
        path.moveTo(cx - rIn, cy - rOut)
        path.lineTo(cx - rOut, cy - rOut)
        path.lineTo(cx - rOut, cy - rIn)

        path.moveTo(cx + rIn, cy - rOut)
        path.lineTo(cx + rOut, cy - rOut)
        path.lineTo(cx + rOut, cy - rIn)

        path.moveTo(cx - rIn, cy + rOut)
        path.lineTo(cx - rOut, cy + rOut)
        path.lineTo(cx - rOut, cy + rIn)

        path.moveTo(cx + rIn, cy + rOut)
        path.lineTo(cx + rOut, cy + rOut)
        path.lineTo(cx + rOut, cy + rIn)

        // Diagonal rays from 0.12 to 0.24 of the size toward each corner; on a square canvas they
        // stop 0.09w short of the bracket corner on each axis.
        path.moveTo(cx - w * 0.12f, cy - h * 0.12f)
        path.lineTo(cx - w * 0.24f, cy - h * 0.24f)

        path.moveTo(cx + w * 0.12f, cy - h * 0.12f)
        path.lineTo(cx + w * 0.24f, cy - h * 0.24f)

        path.moveTo(cx - w * 0.12f, cy + h * 0.12f)
        path.lineTo(cx - w * 0.24f, cy + h * 0.24f)

        path.moveTo(cx + w * 0.12f, cy + h * 0.12f)
        path.lineTo(cx + w * 0.24f, cy + h * 0.24f)

        // Center cross 0.07 of the size across, 1.68 px at 24 px.
        path.moveTo(cx - w * 0.035f, cy)
        path.lineTo(cx + w * 0.035f, cy)
        path.moveTo(cx, cy - h * 0.035f)
        path.lineTo(cx, cy + h * 0.035f)

        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

@Composable
fun DornelioExpandIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconExpand(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §3 | expand_accordion_collapse
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconAccordionCollapse(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w * 0.5f
        val cy = h * 0.5f
        // The line sits below center, and the arrow rises to tipY above center. At 24 px: lineY =
        // 15.84, tipY = 6, and the top bar is at 4.08.
        val lineY = cy + h * 0.16f
        val lx = cx - w * 0.32f
        val rx = cx + w * 0.32f
        // Half-length of each end cap, so the caps are 0.16h tall, 3.84 px at 24 px.
        val tick = h * 0.08f
        val tipY = cy - h * 0.25f

        path.reset()

        // Bottom line
        path.moveTo(lx, lineY)
        path.lineTo(rx, lineY)

        // End caps
        path.moveTo(lx, lineY - tick)
        path.lineTo(lx, lineY + tick)
        path.moveTo(rx, lineY - tick)
        path.lineTo(rx, lineY + tick)

        // Stem rising from the line to the arrow tip
        path.moveTo(cx, lineY - h * 0.04f)
        path.lineTo(cx, tipY)

        // Arrow head pointing up
        path.moveTo(cx - w * 0.17f, cy - h * 0.11f)
        path.lineTo(cx, tipY)
        path.lineTo(cx + w * 0.17f, cy - h * 0.11f)

        // Short bar above the tip
        path.moveTo(cx - w * 0.11f, cy - h * 0.33f)
        path.lineTo(cx + w * 0.11f, cy - h * 0.33f)

        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

@Composable
fun DornelioAccordionCollapseIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconAccordionCollapse(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §4 | expand_accordion_up
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconAccordionExpand(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w * 0.5f
        val cy = h * 0.5f
        // Mirror of DornelioIconAccordionCollapse about h/2: the line sits 0.16h above center, the
        // arrow points down to cy + 0.25h, and the bar sits below the tip.
        val lineY = cy - h * 0.16f
        val lx = cx - w * 0.32f
        val rx = cx + w * 0.32f
        val tick = h * 0.08f

        path.reset()

        // Top line
        path.moveTo(lx, lineY)
        path.lineTo(rx, lineY)

        // End caps
        path.moveTo(lx, lineY - tick)
        path.lineTo(lx, lineY + tick)
        path.moveTo(rx, lineY - tick)
        path.lineTo(rx, lineY + tick)

        // Stem falling from the line to the arrow tip
        path.moveTo(cx, lineY + h * 0.04f)
        path.lineTo(cx, cy + h * 0.25f)

        // Arrow head pointing down
        path.moveTo(cx - w * 0.17f, cy + h * 0.11f)
        path.lineTo(cx, cy + h * 0.25f)
        path.lineTo(cx + w * 0.17f, cy + h * 0.11f)

        // Short bar below the tip
        path.moveTo(cx - w * 0.11f, cy + h * 0.33f)
        path.lineTo(cx + w * 0.11f, cy + h * 0.33f)

        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

@Composable
fun DornelioAccordionExpandIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconAccordionExpand(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §5 | search
// ═══════════════════════════════════════════════════════════════
@Composable
fun DornelioIconSearch(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w * 0.5f
        val cy = h * 0.5f
        // The lens center is pulled up and left by 0.07 of the size, which leaves room for the
        // handle; at 24 px it is at (10.32, 10.32) with rad = 6. The radius uses w only.
        val rcx = cx - w * 0.07f
        val rcy = cy - h * 0.07f
        val rad = w * 0.25f

        // — Lens: four arc segments with gaps —
        drawArc(
            color = tint,
            startAngle = 18f,
            sweepAngle = 54f,
            useCenter = false,
            topLeft = Offset(rcx - rad, rcy - rad),
            size = Size(rad * 2f, rad * 2f),
            style = strokeStyle,
        )
        drawArc(
            color = tint,
            startAngle = 108f,
            sweepAngle = 54f,
            useCenter = false,
            topLeft = Offset(rcx - rad, rcy - rad),
            size = Size(rad * 2f, rad * 2f),
            style = strokeStyle,
        )
        drawArc(
            color = tint,
            startAngle = 198f,
            sweepAngle = 54f,
            useCenter = false,
            topLeft = Offset(rcx - rad, rcy - rad),
            size = Size(rad * 2f, rad * 2f),
            style = strokeStyle,
        )
        drawArc(
            color = tint,
            startAngle = 288f,
            sweepAngle = 54f,
            useCenter = false,
            topLeft = Offset(rcx - rad, rcy - rad),
            size = Size(rad * 2f, rad * 2f),
            style = strokeStyle,
        )

        // The Path holds only the ticks, cross and handle; the arcs are drawn immediately, so
        // resetting here leaves them untouched.
        path.reset()

        // Ticks crossing the rim at the four compass points
        path.moveTo(rcx, rcy - rad - h * 0.06f)
        path.lineTo(rcx, rcy - rad + h * 0.035f)

        path.moveTo(rcx - rad - w * 0.06f, rcy)
        path.lineTo(rcx - rad + w * 0.035f, rcy)

        path.moveTo(rcx, rcy + rad - h * 0.035f)
        path.lineTo(rcx, rcy + rad + h * 0.06f)

        path.moveTo(rcx + rad - w * 0.035f, rcy)
        path.lineTo(rcx + rad + w * 0.06f, rcy)

        // Small cross at the lens center, left open at the origin
        path.moveTo(rcx - w * 0.04f, rcy)
        path.lineTo(rcx - w * 0.015f, rcy)

        path.moveTo(w * 0.015f + rcx, rcy)
        path.lineTo(w * 0.04f + rcx, rcy)

        path.moveTo(rcx, rcy - h * 0.04f)
        path.lineTo(rcx, rcy - h * 0.015f)

        path.moveTo(rcx, h * 0.015f + rcy)
        path.lineTo(rcx, h * 0.04f + rcy)

        // — Handle (from the rim towards the lower right) —
        val d = w * 0.04f
        // The handle starts on the rim at 45°, toward the lower right, and ends 0.35 of the size
        // past the icon center. At 24 px it runs from (14.56, 14.56) to (20.4, 20.4), lying on the
        // diagonal when the canvas is square.
        val x1 = rcx + rad * SIN_45_F
        val y1 = rcy + rad * SIN_45_F
        val x2 = cx + w * 0.35f
        val y2 = cy + h * 0.35f

        path.moveTo(x1, y1)
        path.lineTo(x2, y2)

        // Spine tick and end cap as perpendicular segments
        val t = 0.55f
        // Tick at 55% of the handle length; at 24 px that point is at about 17.77 on each axis.
        // Stepping along (−1, 1) makes it perpendicular to the handle, and it is 2d = 1.92 px
        // long.
        path.moveTo(x1 + (x2 - x1) * t - d * SIN_45_F, y1 + (y2 - y1) * t + d * SIN_45_F)
        path.lineTo(x1 + (x2 - x1) * t + d * SIN_45_F, y1 + (y2 - y1) * t - d * SIN_45_F)

        // The end cap uses 0.75 of the tick's half-length, so it is 1.44 px long at 24 px.
        val dCap = d * 0.75f
        path.moveTo(x2 - dCap * SIN_45_F, y2 + dCap * SIN_45_F)
        path.lineTo(x2 + dCap * SIN_45_F, y2 - dCap * SIN_45_F)

        drawPath(path = path, color = tint, style = strokeStyle)
    }
}

@Composable
fun DornelioSearchIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconSearch(modifier = modifier, tint = tint)

// ═══════════════════════════════════════════════════════════════
// §6 | refresh
// Optional [rotationDegrees] rotates the drawing around its center.
private fun DrawScope.drawCentrifugalAccelerator(
    path: Path,
    strokeStyle: Stroke,
    tint: Color,
    w: Float,
    h: Float,
) {
    // Uses the w and h passed in; r depends on w only. At 24 px: r = 6.72 and barb = 2.88.
    val cx = w * 0.5f
    val cy = h * 0.5f
    val r = w * 0.28f

    // Two 140° arcs, 205–345° and 25–165°, are 180° rotations of each other, leaving 40° gaps at
    // 345–25° and 165–205°.
    drawArc(
        color = tint,
        startAngle = 205f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(cx - r, cy - r),
        size = Size(r * 2f, r * 2f),
        style = strokeStyle,
    )
    drawArc(
        color = tint,
        startAngle = 25f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(cx - r, cy - r),
        size = Size(r * 2f, r * 2f),
        style = strokeStyle,
    )

    // Reset happens after the arcs because the Path carries only the barbs and the center cross.
    path.reset()
    val barb = w * 0.12f

    // Barb at the end of the upper arc
    val tx1 = cx + degCos(-15f) * r
    val ty1 = cy + degSin(-15f) * r
    path.moveTo(tx1 + degCos(215f) * barb, ty1 + degSin(215f) * barb)
    path.lineTo(tx1, ty1)
    path.lineTo(tx1 + degCos(-65f) * barb, ty1 + degSin(-65f) * barb)

    // Barb at the end of the lower arc
    val tx2 = cx + degCos(165f) * r
    val ty2 = cy + degSin(165f) * r
    path.moveTo(tx2 + degCos(35f) * barb, ty2 + degSin(35f) * barb)
    path.lineTo(tx2, ty2)
    path.lineTo(tx2 + degCos(115f) * barb, ty2 + degSin(115f) * barb)

    // Small center cross
    path.moveTo(cx - w * 0.035f, cy)
    path.lineTo(cx + w * 0.035f, cy)

    path.moveTo(cx, cy - h * 0.035f)
    path.lineTo(cx, cy + h * 0.035f)

    drawPath(path = path, color = tint, style = strokeStyle)
}

@Composable
fun DornelioIconRefresh(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    rotationDegrees: Float = 0f,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        // At zero rotation the rotate transform is skipped; the drawn geometry is the same either
        // way.
        if (rotationDegrees == 0f) {
            drawCentrifugalAccelerator(path, strokeStyle, tint, size.width, size.height)
            return@Canvas
        }
        val cx = size.width * 0.5f
        val cy = size.height * 0.5f
        // Positive degrees turn the canvas clockwise about the center, (12, 12) at 24 px. Only the
        // transform changes, so the path coordinates and the retained Path stay the same for every
        // angle.
        rotate(rotationDegrees, pivot = Offset(cx, cy)) {
            drawCentrifugalAccelerator(path, strokeStyle, tint, size.width, size.height)
        }
    }
}

/**
 * Also forwards rotationDegrees, so the alias supports the same rotation as DornelioIconRefresh.
 */
@Composable
fun DornelioRefreshIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    rotationDegrees: Float = 0f,
) = DornelioIconRefresh(
    modifier = modifier,
    tint = tint,
    rotationDegrees = rotationDegrees,
)

// ═══════════════════════════════════════════════════════════════
// §7 | settings
// ═══════════════════════════════════════════════════════════════
private fun DrawScope.drawCyberneticSettingsRotor(
    path: Path,
    strokeStyle: Stroke,
    tint: Color,
    w: Float,
    h: Float,
) {
    // Reset is required since path is reused across frames
    path.reset()

    val cx = w * 0.5f
    val cy = h * 0.5f
    // Radii use min(w, h), so the rotor stays circular on non-square canvases, unlike the icons
    // that scale by w and h separately. At 24 px: innerR = 3.84, bodyR = 7.68, outerR = 10.56.
    val innerR = min(w, h) * 0.16f
    val bodyR = min(w, h) * 0.32f
    val outerR = min(w, h) * 0.44f
    // A tooth spans 2·14 = 28° at the body radius and 2·14·0.55 = 15.4° at the outer radius, so
    // its flanks taper outward.
    val halfAngle = 14f

    // Inner ring plus a closed outline with six teeth, one every 60°
    drawCircle(color = tint, radius = innerR, center = Offset(cx, cy), style = strokeStyle)
    // For i = 0: a0 = −14°, a1 = −7.7°, a2 = 7.7°, a3 = 14°, aNext = 46°. The straight chord from
    // a3 to aNext spans the 32° valley between teeth.
    for (i in 0 until 6) {
        val step = i * 60f
        val a0 = step - halfAngle
        val a1 = step - halfAngle * 0.55f
        val a2 = step + halfAngle * 0.55f
        val a3 = step + halfAngle
        val aNext = step + 60f - halfAngle
        val rx = cx + degCos(a0) * bodyR
        val ry = cy + degSin(a0) * bodyR
        val ux = cx + degCos(a1) * outerR
        val uy = cy + degSin(a1) * outerR
        val ox = cx + degCos(a2) * outerR
        val oy = cy + degSin(a2) * outerR
        val tx = cx + degCos(a3) * bodyR
        val ty = cy + degSin(a3) * bodyR
        // Only the first tooth opens the subpath. For i > 0 this lineTo lands on the point where
        // the previous pass ended, because that pass's aNext equals this a0.
        if (i == 0) {
            path.moveTo(rx, ry)
        } else {
            path.lineTo(rx, ry)
        }
        path.lineTo(ux, uy)
        path.lineTo(ox, oy)
        path.lineTo(tx, ty)
        // On the last pass aNext = 300 + 60 − 14 = 346°, the same as the starting angle −14°, so
        // the outline is back at its first point when close() runs.
        val nx = cx + degCos(aNext) * bodyR
        val ny = cy + degSin(aNext) * bodyR
        path.lineTo(nx, ny)
    }
    path.close()
    drawPath(path = path, color = tint, style = strokeStyle)
}

@Composable
fun DornelioIconSettings(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) {
    val density = LocalDensity.current
    val strokePx = remember(density) { with(density) { 1.5.dp.toPx() } }
    val strokeStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    val path = remember { Path() }

    Canvas(modifier = modifier) {
        // The helper reads w and h from the current canvas size on every draw and resets the
        // shared Path itself.
        drawCyberneticSettingsRotor(path, strokeStyle, tint, size.width, size.height)
    }
}

@Composable
fun DornelioSettingsIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
) = DornelioIconSettings(modifier = modifier, tint = tint)
