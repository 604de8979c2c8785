/*
 * Draws a set of outlined action icons as Compose composables, each made only from stroked lines,
 * curves, circles and arcs in a single tint. Every composable takes the same three parameters: a
 * modifier defaulting to 24dp square, a tint from the theme's protocol colors, and a 1.5dp stroke
 * width. Each one turns the stroke width into pixels through the current density and remembers a
 * round-capped Stroke keyed on that pixel width. It also remembers its Path objects, then clears
 * and rebuilds them inside the Canvas lambda on every draw. All coordinates are fractions of the
 * canvas width and height, so the shapes scale with whatever size the modifier gives.
 */
package com.dornelio.tgproxy.ui.icon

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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Draws two overlapping plates: a rear outline at 70% alpha and a closed front outline with tick
 * marks and inner lines at full tint.
 */
@Composable
fun DornelioCopyIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    // The remembered Path survives recompositions and redraws, so every draw pass must call
    // reset() before adding segments; without it, segments from earlier draws would pile up.
    val rearPlatePath = remember { Path() }
    val frontPlatePath = remember { Path() }
    // Converts the Dp width with the current density; for example, 1.5dp at density 2 gives 3px.
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    // The Stroke is rebuilt only when the pixel width changes; round caps and joins soften segment
    // ends and corners.
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Corner radius and chamfer both scale with width only; for w = 100px, r = 4px and chamfer
        // = 8px, and the same pixel offsets are then added to y coordinates too.
        val r = w * 0.04f
        val chamfer = w * 0.08f
        rearPlatePath.reset()
        // The rear outline is open: it starts on the front plate's top edge (0.32h) and stops on
        // the front plate's right edge (0.66w), so no rear line is drawn inside the front plate.
        rearPlatePath.moveTo(w * 0.34f, h * 0.32f)
        rearPlatePath.lineTo(w * 0.34f, h * 0.16f + r)
        rearPlatePath.quadraticBezierTo(w * 0.34f, h * 0.16f, w * 0.34f + r, h * 0.16f)
        // The top-right corner is cut diagonally instead of rounded; with w = h = 100 the cut runs
        // from (76,16) to (84,24).
        rearPlatePath.lineTo(w * 0.84f - chamfer, h * 0.16f)
        rearPlatePath.lineTo(w * 0.84f, h * 0.16f + chamfer)
        rearPlatePath.lineTo(w * 0.84f, h * 0.68f - r)
        rearPlatePath.quadraticBezierTo(w * 0.84f, h * 0.68f, w * 0.84f - r, h * 0.68f)
        rearPlatePath.lineTo(w * 0.66f, h * 0.68f)
        // Each moveTo starts a separate sub-path, so these two short inward ticks on the right
        // edge are stroked in the same drawPath call without joining the outline.
        rearPlatePath.moveTo(w * 0.84f, h * 0.32f)
        rearPlatePath.lineTo(w * 0.76f, h * 0.32f)
        rearPlatePath.moveTo(w * 0.84f, h * 0.44f)
        rearPlatePath.lineTo(w * 0.76f, h * 0.44f)
        drawPath(rearPlatePath, tint.copy(alpha = 0.7f), style = stroke)
        frontPlatePath.reset()
        // The outline is chamfered at the top right and rounded at the other three corners, each
        // quadratic curve using the exact corner as its control point; close() joins it back to
        // this start.
        frontPlatePath.moveTo(w * 0.16f + r, h * 0.32f)
        frontPlatePath.lineTo(w * 0.66f - chamfer, h * 0.32f)
        frontPlatePath.lineTo(w * 0.66f, h * 0.32f + chamfer)
        frontPlatePath.lineTo(w * 0.66f, h * 0.84f - r)
        frontPlatePath.quadraticBezierTo(w * 0.66f, h * 0.84f, w * 0.66f - r, h * 0.84f)
        frontPlatePath.lineTo(w * 0.16f + r, h * 0.84f)
        frontPlatePath.quadraticBezierTo(w * 0.16f, h * 0.84f, w * 0.16f, h * 0.84f - r)
        frontPlatePath.lineTo(w * 0.16f, h * 0.32f + r)
        frontPlatePath.quadraticBezierTo(w * 0.16f, h * 0.32f, w * 0.16f + r, h * 0.32f)
        frontPlatePath.close()
        // Three equal ticks on the left edge, then two inner lines of different length (0.22w and
        // 0.16w) starting at 0.32w.
        frontPlatePath.moveTo(w * 0.16f, h * 0.48f)
        frontPlatePath.lineTo(w * 0.24f, h * 0.48f)
        frontPlatePath.moveTo(w * 0.16f, h * 0.60f)
        frontPlatePath.lineTo(w * 0.24f, h * 0.60f)
        frontPlatePath.moveTo(w * 0.16f, h * 0.72f)
        frontPlatePath.lineTo(w * 0.24f, h * 0.72f)
        frontPlatePath.moveTo(w * 0.32f, h * 0.50f)
        frontPlatePath.lineTo(w * 0.54f, h * 0.50f)
        frontPlatePath.moveTo(w * 0.32f, h * 0.64f)
        frontPlatePath.lineTo(w * 0.48f, h * 0.64f)
        drawPath(frontPlatePath, tint, style = stroke)
    }
}

/**
 * Draws an open tray with an upward arrow whose shaft is crossed by two horizontal bars.
 */
@Composable
fun DornelioExportIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val containerPath = remember { Path() }
    val beamPath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        containerPath.reset()
        // The tray outline begins and ends with short outward lips at 0.44h, and its top is never
        // closed.
        containerPath.moveTo(w * 0.14f, h * 0.44f)
        containerPath.lineTo(w * 0.20f, h * 0.44f)
        containerPath.lineTo(w * 0.20f, h * 0.80f)
        containerPath.lineTo(w * 0.80f, h * 0.80f)
        containerPath.lineTo(w * 0.80f, h * 0.44f)
        containerPath.lineTo(w * 0.86f, h * 0.44f)
        drawPath(containerPath, tint, style = stroke)
        beamPath.reset()
        // The shaft runs from inside the tray up to the apex (0.50w,0.14h); both arrowhead arms
        // end at that apex, each spanning 0.18w and 0.18h, which gives 45-degree arms on a square
        // canvas.
        beamPath.moveTo(w * 0.50f, h * 0.68f)
        beamPath.lineTo(w * 0.50f, h * 0.14f)
        beamPath.moveTo(w * 0.32f, h * 0.32f)
        beamPath.lineTo(w * 0.50f, h * 0.14f)
        beamPath.lineTo(w * 0.68f, h * 0.32f)
        // Both bars are centered on x = 0.5w, 0.24w and 0.16w long, and are stroked across the
        // shaft.
        beamPath.moveTo(w * 0.38f, h * 0.48f)
        beamPath.lineTo(w * 0.62f, h * 0.48f)
        beamPath.moveTo(w * 0.42f, h * 0.58f)
        beamPath.lineTo(w * 0.58f, h * 0.58f)
        drawPath(beamPath, tint, style = stroke)
    }
}

/**
 * Draws a ringed hub on the left linked by two curves to two circles on the right.
 */
@Composable
fun DornelioShareIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val waveguidePath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Radii use width only, so the circles stay round while their centers follow height; for w
        // = 100 the radii are 12, 4.5 and 9.
        val rHub = w * 0.12f
        val rCore = w * 0.045f
        val rNode = w * 0.09f
        val hubCenter = Offset(w * 0.26f, h * 0.50f)
        val topNodeCenter = Offset(w * 0.74f, h * 0.25f)
        val bottomNodeCenter = Offset(w * 0.74f, h * 0.75f)
        drawCircle(tint, radius = rHub, center = hubCenter, style = stroke)
        drawCircle(tint, radius = rCore, center = hubCenter, style = stroke)
        drawCircle(tint, radius = rNode, center = topNodeCenter, style = stroke)
        drawCircle(tint, radius = rNode, center = bottomNodeCenter, style = stroke)
        waveguidePath.reset()
        // The curve endpoints sit on the circle rims. With w = h = 100, the start (36,43) is √149
        // ≈ 12.2 from the hub center (26,50), close to rHub = 12. The end (66,28) is √73 ≈ 8.5
        // from the top node center (74,25), close to rNode = 9.
        waveguidePath.moveTo(w * 0.36f, h * 0.43f)
        waveguidePath.cubicTo(w * 0.48f, h * 0.38f, w * 0.56f, h * 0.30f, w * 0.66f, h * 0.28f)
        waveguidePath.moveTo(w * 0.36f, h * 0.57f)
        waveguidePath.cubicTo(w * 0.48f, h * 0.62f, w * 0.56f, h * 0.70f, w * 0.66f, h * 0.72f)
        // Short ticks cross each curve near its middle, mirrored about 0.5h (0.32↔0.68,
        // 0.37↔0.63).
        waveguidePath.moveTo(w * 0.51f, h * 0.32f)
        waveguidePath.lineTo(w * 0.53f, h * 0.37f)
        waveguidePath.moveTo(w * 0.51f, h * 0.68f)
        waveguidePath.lineTo(w * 0.53f, h * 0.63f)
        drawPath(waveguidePath, tint, style = stroke)
    }
}

/**
 * Draws a check stroke with two small V marks at its vertex.
 */
@Composable
fun DornelioCheckIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val checkPath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        checkPath.reset()
        // The short arm drops 0.16w and 0.16h to the vertex (0.36w,0.72h), and the long arm rises
        // 0.46 in both directions.
        checkPath.moveTo(w * 0.20f, h * 0.56f)
        checkPath.lineTo(w * 0.36f, h * 0.72f)
        checkPath.lineTo(w * 0.82f, h * 0.26f)
        // Both V marks are centered on the vertex x; the first is shallow and peaks at 0.66h, just
        // above the vertex, while the second dips to 0.76h, below it.
        checkPath.moveTo(w * 0.28f, h * 0.64f)
        checkPath.lineTo(w * 0.36f, h * 0.66f)
        checkPath.lineTo(w * 0.44f, h * 0.64f)
        checkPath.moveTo(w * 0.31f, h * 0.71f)
        checkPath.lineTo(w * 0.36f, h * 0.76f)
        checkPath.lineTo(w * 0.41f, h * 0.71f)
        drawPath(checkPath, tint, style = stroke)
    }
}

/**
 * Draws an open circle with a check whose long arm leaves through the gap in the circle.
 */
@Composable
fun DornelioCheckCircleIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val checkPath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // With w = h = 100 the circle has radius 36, center (48,50), and bounding box (12,14) to
        // (84,86).
        val r = w * 0.36f
        val cx = w * 0.48f
        val cy = h * 0.50f
        // Compose measures angles clockwise from 3 o'clock, so this arc runs from -10° round to
        // 290° (= -70°) and leaves a 60° gap in the upper right. The check end (86,18) lies at
        // about -40° and √2468 ≈ 49.7 from the center, so it passes out through that gap.
        drawArc(
            tint,
            startAngle = -10f,
            sweepAngle = 300f,
            useCenter = false,
            topLeft = Offset(cx - r, cy - r),
            size = Size(r * 2f, r * 2f),
            style = stroke,
        )
        checkPath.reset()
        // The vertex is at (0.39w,0.65h); the short arm spans 0.15 and the long arm 0.47 in both
        // directions.
        checkPath.moveTo(w * 0.24f, h * 0.50f)
        checkPath.lineTo(w * 0.39f, h * 0.65f)
        checkPath.lineTo(w * 0.86f, h * 0.18f)
        drawPath(checkPath, tint, style = stroke)
    }
}

/**
 * Draws a tapered open bin, a lid line with a raised handle, and two marked bars inside the bin.
 */
@Composable
fun DornelioTrashIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val hopperPath = remember { Path() }
    val lidPath = remember { Path() }
    val laserPath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    // Density is captured here so the fixed 2dp gap can be converted inside the draw lambda.
    val density = LocalDensity.current
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // yTop is shared by the bin's top corners and the lid placement; the bin is wider at the
        // top (0.24w to 0.76w) than at the bottom (0.31w to 0.69w).
        val yTop = h * 0.38f
        hopperPath.reset()
        hopperPath.moveTo(w * 0.24f, yTop)
        hopperPath.lineTo(w * 0.31f, h * 0.84f)
        hopperPath.lineTo(w * 0.69f, h * 0.84f)
        hopperPath.lineTo(w * 0.76f, yTop)
        drawPath(hopperPath, tint, style = stroke)
        // Lid sits a fixed 2dp gap plus one stroke width above the hopper
        val gapPx = with(density) { 2.dp.toPx() }
        // Example: at density 2 the stroke is 3px and the gap 4px; on a 48px canvas yTop = 18.24,
        // so yLid = 11.24. The gap stays the same in dp whatever the canvas size.
        val yLid = yTop - gapPx - strokeWidthPx
        lidPath.reset()
        lidPath.moveTo(w * 0.18f, yLid)
        lidPath.lineTo(w * 0.82f, yLid)
        // The handle is an open trapezoid rising 0.08h above the lid, 0.24w wide at its base and
        // 0.16w at its top, resting on the lid line.
        lidPath.moveTo(w * 0.38f, yLid)
        lidPath.lineTo(w * 0.42f, yLid - h * 0.08f)
        lidPath.lineTo(w * 0.58f, yLid - h * 0.08f)
        lidPath.lineTo(w * 0.62f, yLid)
        drawPath(lidPath, tint, style = stroke)
        laserPath.reset()
        // Two vertical bars at 0.42w and 0.58w, each crossed at 0.61h by a centered 0.06w tick.
        laserPath.moveTo(w * 0.42f, h * 0.48f)
        laserPath.lineTo(w * 0.42f, h * 0.74f)
        laserPath.moveTo(w * 0.58f, h * 0.48f)
        laserPath.lineTo(w * 0.58f, h * 0.74f)
        laserPath.moveTo(w * 0.39f, h * 0.61f)
        laserPath.lineTo(w * 0.45f, h * 0.61f)
        laserPath.moveTo(w * 0.55f, h * 0.61f)
        laserPath.lineTo(w * 0.61f, h * 0.61f)
        drawPath(laserPath, tint, style = stroke)
    }
}

/**
 * Draws a dart-shaped outline pointing to the upper right, with an inner line from its base to the
 * tip.
 */
@Composable
fun DornelioSendIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val dartPath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        dartPath.reset()
        // The outline starts and ends at the tip (0.88w,0.12h); the three middle points bend the
        // base edge instead of making it straight.
        dartPath.moveTo(w * 0.88f, h * 0.12f)
        dartPath.lineTo(w * 0.22f, h * 0.32f)
        dartPath.lineTo(w * 0.36f, h * 0.48f)
        dartPath.lineTo(w * 0.42f, h * 0.58f)
        dartPath.lineTo(w * 0.52f, h * 0.64f)
        dartPath.lineTo(w * 0.68f, h * 0.78f)
        dartPath.lineTo(w * 0.88f, h * 0.12f)
        dartPath.close()
        // The inner line joins the middle base point back to the tip, splitting the dart into two
        // facets.
        dartPath.moveTo(w * 0.42f, h * 0.58f)
        dartPath.lineTo(w * 0.88f, h * 0.12f)
        drawPath(dartPath, tint, style = stroke)
    }
}

/**
 * Draws an almond-shaped eye outline with corner ticks, an iris circle and a small pupil ring.
 */
@Composable
fun DornelioEyeIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val eyePath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val density = LocalDensity.current
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val center = Offset(w * 0.50f, h * 0.50f)
        eyePath.reset()
        eyePath.moveTo(w * 0.12f, h * 0.50f)
        // Both control points sit at 0.22h, so the upper curve peaks at 0.125·0.5 + 0.75·0.22 +
        // 0.125·0.5 = 0.29h. On a square canvas the iris (radius 0.18w around 0.5h) reaches 0.32h,
        // just inside the lid. The lower curve mirrors this about 0.5h.
        eyePath.cubicTo(w * 0.28f, h * 0.22f, w * 0.72f, h * 0.22f, w * 0.88f, h * 0.50f)
        eyePath.cubicTo(w * 0.72f, h * 0.78f, w * 0.28f, h * 0.78f, w * 0.12f, h * 0.50f)
        eyePath.close()
        // Short ticks overlap each end of the outline along the center line, from 0.12w to 0.18w
        // and from 0.82w to 0.88w.
        eyePath.moveTo(w * 0.12f, h * 0.50f)
        eyePath.lineTo(w * 0.18f, h * 0.50f)
        eyePath.moveTo(w * 0.82f, h * 0.50f)
        eyePath.lineTo(w * 0.88f, h * 0.50f)
        drawPath(eyePath, tint, style = stroke)
        drawCircle(tint, radius = w * 0.18f, center = center, style = stroke)
        // The pupil radius is a fixed 1.5dp that does not scale with the canvas, and it is
        // stroked, not filled.
        drawCircle(tint, radius = with(density) { 1.5.dp.toPx() }, center = center, style = stroke)
    }
}

/**
 * Draws the eye outline as two open segments, an iris split into two arcs, and a diagonal line
 * across them.
 */
@Composable
fun DornelioEyeSlashIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val upperSegmentPath = remember { Path() }
    val lowerSegmentPath = remember { Path() }
    val bladePath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        upperSegmentPath.reset()
        // The upper segment runs from (0.38w,0.27h) around the right corner to (0.66w,0.74h); it
        // leaves small gaps before the lower segment's ends at (0.34w,0.26h) and (0.62w,0.73h).
        upperSegmentPath.moveTo(w * 0.38f, h * 0.27f)
        upperSegmentPath.cubicTo(w * 0.55f, h * 0.22f, w * 0.72f, h * 0.22f, w * 0.88f, h * 0.50f)
        upperSegmentPath.cubicTo(w * 0.82f, h * 0.62f, w * 0.75f, h * 0.70f, w * 0.66f, h * 0.74f)
        drawPath(upperSegmentPath, tint, style = stroke)
        // The bounding box gives the iris a radius of 0.18w centered at 0.5h. This arc covers -75°
        // to 35° and the one below covers 105° to 215°, leaving 70° gaps at the bottom (35° to
        // 105°) and top (215° to 285°). The diagonal meets the iris at 45° and 225°, inside those
        // two gaps.
        drawArc(
            tint,
            startAngle = -75f,
            sweepAngle = 110f,
            useCenter = false,
            topLeft = Offset(w * 0.32f, h * 0.32f),
            size = Size(w * 0.36f, h * 0.36f),
            style = stroke,
        )
        lowerSegmentPath.reset()
        lowerSegmentPath.moveTo(w * 0.12f, h * 0.50f)
        lowerSegmentPath.cubicTo(w * 0.20f, h * 0.35f, w * 0.26f, h * 0.29f, w * 0.34f, h * 0.26f)
        lowerSegmentPath.moveTo(w * 0.62f, h * 0.73f)
        lowerSegmentPath.cubicTo(w * 0.45f, h * 0.78f, w * 0.28f, h * 0.78f, w * 0.12f, h * 0.50f)
        drawPath(lowerSegmentPath, tint, style = stroke)
        drawArc(
            tint,
            startAngle = 105f,
            sweepAngle = 110f,
            useCenter = false,
            topLeft = Offset(w * 0.32f, h * 0.32f),
            size = Size(w * 0.36f, h * 0.36f),
            style = stroke,
        )
        // A full-tint diagonal from (0.16w,0.16h) to (0.84w,0.84h), drawn after the eye parts.
        bladePath.reset()
        bladePath.moveTo(w * 0.16f, h * 0.16f)
        bladePath.lineTo(w * 0.84f, h * 0.84f)
        drawPath(bladePath, tint, style = stroke)
    }
}

/**
 * Draws one closed six-point bolt outline.
 */
@Composable
fun DornelioFlashOnIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val boltPath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        boltPath.reset()
        // The outline goes from the top point left to 0.28w, right along 0.48h, down to the bottom
        // tip (0.42w,0.88h), up to 0.72w, then back left along 0.44h; close() returns it to the
        // top.
        boltPath.moveTo(w * 0.56f, h * 0.12f)
        boltPath.lineTo(w * 0.28f, h * 0.48f)
        boltPath.lineTo(w * 0.48f, h * 0.48f)
        boltPath.lineTo(w * 0.42f, h * 0.88f)
        boltPath.lineTo(w * 0.72f, h * 0.44f)
        boltPath.lineTo(w * 0.52f, h * 0.44f)
        boltPath.close()
        drawPath(boltPath, tint, style = stroke)
    }
}

/**
 * Draws a bolt split into two closed pieces at 70% alpha, crossed by a full-tint diagonal.
 */
@Composable
fun DornelioFlashOffIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val upperBoltPath = remember { Path() }
    val lowerBoltPath = remember { Path() }
    val breakerPath = remember { Path() }
    val strokeWidthPx = with(LocalDensity.current) { strokeWidth.toPx() }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        upperBoltPath.reset()
        // The upper piece keeps the bolt's top point but stops at 0.40h; the lower piece starts at
        // 0.48h, leaving the middle of the bolt open.
        upperBoltPath.moveTo(w * 0.56f, h * 0.12f)
        upperBoltPath.lineTo(w * 0.37f, h * 0.36f)
        upperBoltPath.lineTo(w * 0.44f, h * 0.36f)
        upperBoltPath.lineTo(w * 0.55f, h * 0.40f)
        upperBoltPath.close()
        drawPath(upperBoltPath, tint.copy(alpha = 0.7f), style = stroke)
        lowerBoltPath.reset()
        lowerBoltPath.moveTo(w * 0.31f, h * 0.48f)
        lowerBoltPath.lineTo(w * 0.48f, h * 0.48f)
        lowerBoltPath.lineTo(w * 0.42f, h * 0.88f)
        lowerBoltPath.lineTo(w * 0.70f, h * 0.47f)
        lowerBoltPath.lineTo(w * 0.54f, h * 0.47f)
        lowerBoltPath.lineTo(w * 0.44f, h * 0.58f)
        lowerBoltPath.close()
        drawPath(lowerBoltPath, tint.copy(alpha = 0.7f), style = stroke)
        breakerPath.reset()
        // The diagonal runs from (0.20w,0.18h) to (0.80w,0.82h) and is drawn last, so it is
        // stroked over both bolt pieces.
        breakerPath.moveTo(w * 0.20f, h * 0.18f)
        breakerPath.lineTo(w * 0.80f, h * 0.82f)
        drawPath(breakerPath, tint, style = stroke)
    }
}
