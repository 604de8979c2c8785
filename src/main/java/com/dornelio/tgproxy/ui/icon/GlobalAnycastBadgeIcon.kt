/*
 * Draws a small globe-and-arrows icon and wraps it in a badge. The draw routine builds its shapes
 * on a 24×24 grid centred on the canvas. It writes them into three caller-owned Path objects and
 * records the size it built them for in two caller-owned float states. Later draws at the same
 * size only stroke the stored paths. The badge composable only frames and tints
 * DornelioGlobalAnycastIcon.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Canvas callback of DornelioGlobalAnycastIcon: rebuilds the globe, mesh-ray and beacon paths
// only when the canvas size changes, then strokes them.
internal fun drawGlobalAnycastIcon(
    globePath: Path,
    meshRaysPath: Path,
    beaconsPath: Path,
    effectiveTint: Color,
    solidStroke: Stroke,
    effectiveSecondary: Color,
    thinStroke: Stroke,
    lastW: MutableFloatState,
    lastH: MutableFloatState,
    scope: DrawScope,
) {
    with(scope) {
        // The paths persist between draws and match only the recorded size, so any size change
        // refreshes the recorded size and rebuilds all three paths before stroking.
        if (lastW.floatValue != size.width || lastH.floatValue != size.height) {
            lastW.floatValue = size.width
            lastH.floatValue = size.height
            // The grid is scaled per axis. A 48×24 canvas gives sx=2, sy=1 and centre (24, 12).
            val sx = size.width / 24f
            val sy = size.height / 24f
            val cx = size.width / 2f
            val cy = size.height / 2f
            // The smaller scale keeps the globe round and inside the shorter side. With sx=2, sy=1
            // the radius is 7.5, so the globe spans y 4.5..19.5 of 24.
            val r = minOf(sx, sy) * 7.5f

            // Each path is reused, so it is cleared first; without reset a resize would append new
            // geometry to the old shapes.
            globePath.reset()
            globePath.addOval(
                androidx.compose.ui.geometry.Rect(cx - r, cy - r, cx + r, cy + r),
            )
            // This line is the equator. The following narrower oval, 0.45 of the radius wide,
            // forms a meridian.
            globePath.moveTo(cx - r, cy)
            globePath.lineTo(cx + r, cy)
            globePath.addOval(
                androidx.compose.ui.geometry.Rect(cx - r * 0.45f, cy - r, cx + r * 0.45f, cy + r),
            )

            // These are two point-mirrored arrows from the top-left and bottom-right corners. Each
            // is a diagonal shaft ending 6.2 and 4.5 units from centre, plus an L-shaped head
            // meeting at that end.
            meshRaysPath.reset()
            meshRaysPath.moveTo(cx - sx * 10.5f, cy - sy * 8.5f)
            meshRaysPath.lineTo(cx - sx * 6.2f, cy - sy * 4.5f)
            meshRaysPath.moveTo(cx - sx * 8.5f, cy - sy * 4.5f)
            meshRaysPath.lineTo(cx - sx * 6.2f, cy - sy * 4.5f)
            meshRaysPath.lineTo(cx - sx * 6.2f, cy - sy * 6.8f)
            meshRaysPath.moveTo(cx + sx * 10.5f, cy + sy * 8.5f)
            meshRaysPath.lineTo(cx + sx * 6.2f, cy + sy * 4.5f)
            meshRaysPath.moveTo(cx + sx * 8.5f, cy + sy * 4.5f)
            meshRaysPath.lineTo(cx + sx * 6.2f, cy + sy * 4.5f)
            meshRaysPath.lineTo(cx + sx * 6.2f, cy + sy * 6.8f)

            beaconsPath.reset()
            // The centre dot has a radius of 1 unit. Two nodes of 0.65 units sit at (∓3.8, ∓2.5),
            // about 4.55 units out, inside the 7.5-unit globe.
            val popR = minOf(sx, sy) * 1.0f
            beaconsPath.addOval(androidx.compose.ui.geometry.Rect(cx - popR, cy - popR, cx + popR, cy + popR))
            val nodeR = minOf(sx, sy) * 0.65f
            beaconsPath.addOval(
                androidx.compose.ui.geometry.Rect(
                    cx - sx * 3.8f - nodeR,
                    cy - sy * 2.5f - nodeR,
                    cx - sx * 3.8f + nodeR,
                    cy - sy * 2.5f + nodeR,
                ),
            )
            beaconsPath.addOval(
                androidx.compose.ui.geometry.Rect(
                    cx + sx * 3.8f - nodeR,
                    cy + sy * 2.5f - nodeR,
                    cx + sx * 3.8f + nodeR,
                    cy + sy * 2.5f + nodeR,
                ),
            )
        }

        // The globe is drawn first, so rays and beacons paint over it. Beacons are stroked
        // outlines, not filled discs.
        drawPath(path = globePath, color = effectiveTint, style = solidStroke)
        drawPath(path = meshRaysPath, color = effectiveSecondary, style = thinStroke)
        drawPath(path = beaconsPath, color = effectiveSecondary, style = solidStroke)
    }
}

/** Compact global anycast badge: [DornelioGlobalAnycastIcon] inside a rounded, tinted frame. */
@Composable
fun GlobalAnycastBadgeIcon(
    modifier: Modifier = Modifier.size(20.dp, 13.dp),
    accentColor: Color = com.dornelio.tgproxy.ui.theme.LocalProtocolColors.current.primary,
) {
    // The same remembered shape clips the fill and shapes the border, so both follow the same
    // rounded corners.
    val shape = androidx.compose.runtime.remember { RoundedCornerShape(3.dp) }
    // The clip comes before the background so the tint takes the rounded corners. The padding
    // comes last so the icon sits 1dp inside the border; at the default 20×13dp the icon gets
    // 18×11dp.
    Box(
        modifier
            .clip(shape)
            .background(accentColor.copy(alpha = 0.12f))
            .border(0.8.dp, accentColor.copy(alpha = 0.55f), shape)
            .padding(1.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The secondary parts use the accent colour at 0.75 alpha, so they read slightly lighter
        // than the globe.
        DornelioGlobalAnycastIcon(
            modifier = Modifier.fillMaxSize(),
            tint = accentColor,
            secondaryTint = accentColor.copy(alpha = 0.75f),
            strokeWidth = 1.0.dp,
        )
    }
}
