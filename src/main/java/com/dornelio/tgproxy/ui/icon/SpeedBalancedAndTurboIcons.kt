/*
 * Two composable icons draw stroked line-art on a Canvas from coordinates authored on a 24-unit
 * square grid, which is scaled to the canvas's smaller side and centered. Each composable
 * remembers a Stroke and one reusable Path. On every draw pass it resets the path, appends all
 * outline subpaths, strokes them in a single drawPath call, and then paints a small filled circle
 * on top. The color defaults to the primary color from the LocalProtocolColors composition local.
 * At the default 24 dp size, one grid unit is one dp.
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import kotlin.math.min

/** Balance scale outline: a central post with a knob on top, two arms and two pans. */
@Composable
fun SpeedBalancedIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // The Stroke is keyed on strokeWidth and density because converting dp to px needs the
    // density; for example, 1.5 dp at density 2 gives a 3 px stroke. Round caps and joins soften
    // the many open segment ends.
    val stroke = remember(strokeWidth, density) {
        with(density) {
            Stroke(
                width = strokeWidth.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
        }
    }
    // The Path is allocated once and kept across recompositions, so it is mutable state shared
    // between draw passes.
    val path = remember { Path() }

    Canvas(modifier) {
        // The canvas coordinate grid is authored at a 24-unit logical baseline;
        // scale the smaller dimension to 24 units.
        val scaleFactor = min(size.width, size.height) / 24f

        // Center the scaled baseline inside the DrawScope.
        val offsetX = (size.width - 24f * scaleFactor) / 2f
        // Worked example: a 48×30 px canvas gives scaleFactor = 30 / 24 = 1.25, offsetX = (48 −
        // 30) / 2 = 9 and offsetY = 0. Grid point (12, 3) then lands at (24, 3.75) px.
        val offsetY = (size.height - 24f * scaleFactor) / 2f

        // Without this reset, the segments from earlier draw passes would pile up in the
        // remembered Path and be stroked again.
        path.reset()

        // Central post
        path.moveTo(offsetX + 12f * scaleFactor, offsetY + 3f * scaleFactor)
        // Each part below starts with moveTo, which opens a new subpath, so the part is not joined
        // by a stray line to the previous part's end point.
        path.lineTo(offsetX + 12f * scaleFactor, offsetY + 21f * scaleFactor)

        // Left arm
        path.moveTo(offsetX + 12f * scaleFactor, offsetY + 9f * scaleFactor)
        // This arm runs from the post at (12, 9) to (2.5, 17), then jogs to (4.5, 18) and back
        // toward (10, 16). The right arm mirrors it about x = 12: 2.5↔21.5, 4.5↔19.5 and 10↔14.
        path.lineTo(offsetX + 2.5f * scaleFactor, offsetY + 17f * scaleFactor)
        path.lineTo(offsetX + 4.5f * scaleFactor, offsetY + 18f * scaleFactor)
        path.lineTo(offsetX + 10f * scaleFactor, offsetY + 16f * scaleFactor)

        // Right arm
        path.moveTo(offsetX + 12f * scaleFactor, offsetY + 9f * scaleFactor)
        path.lineTo(offsetX + 21.5f * scaleFactor, offsetY + 17f * scaleFactor)
        path.lineTo(offsetX + 19.5f * scaleFactor, offsetY + 18f * scaleFactor)
        path.lineTo(offsetX + 14f * scaleFactor, offsetY + 16f * scaleFactor)

        // Left pan
        path.moveTo(offsetX + 8.5f * scaleFactor, offsetY + 16.5f * scaleFactor)
        // This outline rises from (8.5, 16.5) to a point at (7, 5) and returns to (9.5, 16.5),
        // forming a narrow open spike. The right one mirrors it: 8.5↔15.5, 7↔17 and 9.5↔14.5.
        path.lineTo(offsetX + 7f * scaleFactor, offsetY + 5f * scaleFactor)
        path.lineTo(offsetX + 9.5f * scaleFactor, offsetY + 16.5f * scaleFactor)

        // Right pan
        path.moveTo(offsetX + 15.5f * scaleFactor, offsetY + 16.5f * scaleFactor)
        path.lineTo(offsetX + 17f * scaleFactor, offsetY + 5f * scaleFactor)
        path.lineTo(offsetX + 14.5f * scaleFactor, offsetY + 16.5f * scaleFactor)

        // Base line
        path.moveTo(offsetX + 7f * scaleFactor, offsetY + 16.5f * scaleFactor)
        // The horizontal line at y = 16.5 spans x 7 to 17, so it runs through the bottom ends of
        // both spikes.
        path.lineTo(offsetX + 17f * scaleFactor, offsetY + 16.5f * scaleFactor)

        // The circle is drawn after the stroke so it covers the post's top end at (12, 3). No
        // style is passed, so it is filled.
        drawPath(path, color, style = stroke)

        // Knob on top of the post
        drawCircle(
            color = color,
            radius = 0.85f * scaleFactor,
            center = Offset(offsetX + 12f * scaleFactor, offsetY + 3f * scaleFactor)
        )
    }
}

/** Turbine outline: a rim and a hub with three curved blades and motion streaks. */
@Suppress("COMPLEXITY_MAGIC_NUMBERS")
@Composable
fun SpeedTurboIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    val stroke = remember(strokeWidth, density) {
        with(density) {
            Stroke(
                width = strokeWidth.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
        }
    }
    val path = remember { Path() }

    Canvas(modifier) {
        // The canvas coordinate grid is authored at a 24-unit logical baseline;
        // scale the smaller dimension to 24 units.
        val scaleFactor = min(size.width, size.height) / 24f

        // Center the scaled baseline inside the DrawScope.
        val offsetX = (size.width - 24f * scaleFactor) / 2f
        val offsetY = (size.height - 24f * scaleFactor) / 2f

        // As in the balance icon, the shared Path must be cleared before the subpaths are rebuilt.
        path.reset()
        // ── Outer Rim ────────────────────────────────────────────────────
        val cx = 12f
        val cy = 12f
        val outerR = 9.5f
        // These values are grid units, not pixels, and are always multiplied by scaleFactor before
        // the offset is added. The rim spans 2.5 to 21.5, and the hub spans 9.5 to 14.5. Each
        // addArc below sweeps 0 to 360 degrees over a square Rect, which yields a full circle.
        val hubR = 2.5f

        // Draw the outer structural outline ring
        path.addArc(
            Rect(
                offsetX + (cx - outerR) * scaleFactor,
                offsetY + (cy - outerR) * scaleFactor,
                offsetX + (cx + outerR) * scaleFactor,
                offsetY + (cy + outerR) * scaleFactor
            ),
            0f,
            360f
        )

        // ── Inner Center Hub ─────────────────────────────────────────────
        // A tight ring at the center
        path.addArc(
            Rect(
                offsetX + (cx - hubR) * scaleFactor,
                offsetY + (cy - hubR) * scaleFactor,
                offsetX + (cx + hubR) * scaleFactor,
                offsetY + (cy + hubR) * scaleFactor
            ),
            0f,
            360f
        )

        // ── Blades ───────────────────────────────────────────────────────
        // 1. Upper curved blade
        path.moveTo(offsetX + 12f * scaleFactor, offsetY + (cy - hubR) * scaleFactor) // Start at top of hub
        // The blade leaves the hub top at (12, 9.5) and reaches the rim top at (12, 2.5). The
        // second cubic returns to (10.8, 9.8), left of the start, which gives the blade its width.
        // The outline is left open.
        path.cubicTo(
            offsetX + 14.5f * scaleFactor,
            offsetY + 7.5f * scaleFactor,
            offsetX + 16.0f * scaleFactor,
            offsetY + 4.8f * scaleFactor,
            offsetX + 12f * scaleFactor,
            offsetY + (cy - outerR) * scaleFactor
        ) // Arc out to top rim

        // Curve back towards the hub
        path.cubicTo(
            offsetX + 9.8f * scaleFactor,
            offsetY + 5.2f * scaleFactor,
            offsetX + 10.2f * scaleFactor,
            offsetY + 8.0f * scaleFactor,
            offsetX + 10.8f * scaleFactor,
            offsetY + 9.8f * scaleFactor
        )

        // 2. Lower-right curved blade
        path.moveTo(offsetX + 14.2f * scaleFactor, offsetY + 13.2f * scaleFactor)
        // This blade goes from (14.2, 13.2) out to (20.2, 17.0) and back to (13.5, 14.2). The next
        // blade mirrors every x about 12: 14.2↔9.8, 20.2↔3.8 and 13.5↔10.5.
        path.cubicTo(
            offsetX + 16.5f * scaleFactor,
            offsetY + 14.8f * scaleFactor,
            offsetX + 19.5f * scaleFactor,
            offsetY + 16.5f * scaleFactor,
            offsetX + 20.2f * scaleFactor,
            offsetY + 17.0f * scaleFactor
        )
        path.cubicTo(
            offsetX + 17.5f * scaleFactor,
            offsetY + 18.0f * scaleFactor,
            offsetX + 14.5f * scaleFactor,
            offsetY + 15.5f * scaleFactor,
            offsetX + 13.5f * scaleFactor,
            offsetY + 14.2f * scaleFactor
        )

        // 3. Lower-left matching curved blade
        path.moveTo(offsetX + 9.8f * scaleFactor, offsetY + 13.2f * scaleFactor)
        path.cubicTo(
            offsetX + 7.5f * scaleFactor,
            offsetY + 14.8f * scaleFactor,
            offsetX + 4.5f * scaleFactor,
            offsetY + 16.5f * scaleFactor,
            offsetX + 3.8f * scaleFactor,
            offsetY + 17.0f * scaleFactor
        )
        path.cubicTo(
            offsetX + 6.5f * scaleFactor,
            offsetY + 18.0f * scaleFactor,
            offsetX + 9.5f * scaleFactor,
            offsetY + 15.5f * scaleFactor,
            offsetX + 10.5f * scaleFactor,
            offsetY + 14.2f * scaleFactor
        )

        // ── Quick Motion Streaks ─────────────────────────────────────────
        path.moveTo(offsetX + 15f * scaleFactor, offsetY + 2.8f * scaleFactor)
        // Each streak is a separate two-point subpath.
        path.lineTo(offsetX + 17f * scaleFactor, offsetY + 4.2f * scaleFactor)

        path.moveTo(offsetX + 21.2f * scaleFactor, offsetY + 13.5f * scaleFactor)
        path.lineTo(offsetX + 20.8f * scaleFactor, offsetY + 16.0f * scaleFactor)

        path.moveTo(offsetX + 3.2f * scaleFactor, offsetY + 8.5f * scaleFactor)
        // After this, the whole path is stroked once. A 0.9-unit filled dot is then drawn at (12,
        // 12) inside the 2.5-unit hub ring, leaving a 1.6-unit gap between the dot's edge and the
        // ring's centerline.
        path.lineTo(offsetX + 2.8f * scaleFactor, offsetY + 11.0f * scaleFactor)

        // Paint the outlines
        drawPath(path, color, style = stroke)

        // Fill the very center hub with a solid pinpoint
        drawCircle(
            color = color,
            radius = 0.9f * scaleFactor,
            center = Offset(offsetX + cx * scaleFactor, offsetY + cy * scaleFactor)
        )
    }
}
