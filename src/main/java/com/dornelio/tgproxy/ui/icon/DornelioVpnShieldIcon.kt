/*
 * Draws line-art icons on a Compose Canvas, laid out on a 24-unit grid that is scaled to the
 * canvas size. Each drawing keeps its Path objects and the last seen width and height in state. It
 * rebuilds the paths in place only when the size changes, then strokes them on every draw with
 * colors taken from LocalProtocolColors unless a tint is passed in. DornelioIconVpn only forwards
 * its arguments to DornelioVpnIcon. The small read/store helpers at the end wrap the globe's
 * cached size.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

// Unused shield-style VPN drawing (DornelioVpnIcon draws a padlock in its own Canvas): rebuilds
// the shield and key-chip paths only when the canvas size changes, then strokes both paths.
private fun drawShieldVpnIcon(
    chassisPath: Path,
    keyChipPath: Path,
    effectiveTint: Color,
    solidStroke: Stroke,
    effectiveSecondary: Color,
    lastWDelegate: MutableFloatState,
    lastHDelegate: MutableFloatState,
    canvas: DrawScope
) {
    with(canvas) {
        val w = size.width
        val h = size.height

        // The caller must pass the same Path and state objects on every draw. If fresh empty paths
        // arrive while the stored size still matches, this block is skipped and nothing visible is
        // drawn.
        if (w != lastWDelegate.floatValue || h != lastHDelegate.floatValue) {
            lastWDelegate.floatValue = w
            lastHDelegate.floatValue = h

            // Each axis has its own scale, so a non-square canvas stretches the shape. A 48x24
            // canvas gives sx = 2 and sy = 1.
            val sx = w / 24f
            val sy = h / 24f
            val cx = w / 2f
            val cy = h / 2f

            // Shield outline with two antenna stubs on top
            chassisPath.reset()
            // On a 48x48 canvas (sx = sy = 2, cx = cy = 24), the shield's top edge sits at y = 24
            // - 18.4 = 5.6 and its bottom point at y = 43.
            chassisPath.moveTo(cx - sx * 7f, cy - sy * 6.5f)
            chassisPath.lineTo(cx - sx * 4f, cy - sy * 9.2f)
            chassisPath.lineTo(cx + sx * 4f, cy - sy * 9.2f)
            chassisPath.lineTo(cx + sx * 7f, cy - sy * 6.5f)
            chassisPath.lineTo(cx + sx * 7f, cy + sy * 1.5f)
            chassisPath.lineTo(cx, cy + sy * 9.5f)
            chassisPath.lineTo(cx - sx * 7f, cy + sy * 1.5f)
            chassisPath.close()
            // moveTo starts a new subpath, so the two stubs are not joined to the closed outline.
            // They rise to cy - 11.2sy, which is y = 1.6 on 48 px, just inside the canvas.
            chassisPath.moveTo(cx - sx * 2.5f, cy - sy * 9.2f)
            chassisPath.lineTo(cx - sx * 2.5f, cy - sy * 11.2f)
            chassisPath.moveTo(cx + sx * 2.5f, cy - sy * 9.2f)
            chassisPath.lineTo(cx + sx * 2.5f, cy - sy * 11.2f)

            // Chip with a key inside and pins on both sides
            keyChipPath.reset()
            // The corner radius uses sx for both axes, so it follows only the horizontal scale.
            val chipRadius = 1f * sx
            keyChipPath.addRoundRect(
                RoundRect(
                    cx - sx * 3.4f,
                    cy - sy * 3.5f,
                    cx + sx * 3.4f,
                    cy + sy * 3.5f,
                    CornerRadius(chipRadius, chipRadius)
                )
            )
            keyChipPath.moveTo(cx, cy - sy * 2.2f)
            keyChipPath.lineTo(cx, cy + sy * 2.5f)
            // The ring is centred on the shaft's top end at cy - 2.2sy with radius 1.1 units, so
            // the shaft starts at the ring's centre.
            keyChipPath.addOval(
                Rect(
                    cx - sx * 1.1f,
                    cy - sy * 2.2f - sy * 1.1f,
                    cx + sx * 1.1f,
                    cy - sy * 2.2f + sy * 1.1f
                )
            )
            // These are two teeth on the right of the shaft, 1.8 and 1.4 units long.
            keyChipPath.moveTo(cx, cy + sy * 0.8f)
            keyChipPath.lineTo(cx + sx * 1.8f, cy + sy * 0.8f)
            keyChipPath.moveTo(cx, cy + sy * 2f)
            keyChipPath.lineTo(cx + sx * 1.4f, cy + sy * 2f)
            // The pins run from the chip edge at ±3.4 units out to ±5.5 units, at heights of ±1.5
            // units.
            keyChipPath.moveTo(cx - sx * 3.4f, cy - sy * 1.5f)
            keyChipPath.lineTo(cx - sx * 5.5f, cy - sy * 1.5f)
            keyChipPath.moveTo(cx - sx * 3.4f, cy + sy * 1.5f)
            keyChipPath.lineTo(cx - sx * 5.5f, cy + sy * 1.5f)
            keyChipPath.moveTo(cx + sx * 3.4f, cy - sy * 1.5f)
            keyChipPath.lineTo(cx + sx * 5.5f, cy - sy * 1.5f)
            keyChipPath.moveTo(cx + sx * 3.4f, cy + sy * 1.5f)
            keyChipPath.lineTo(cx + sx * 5.5f, cy + sy * 1.5f)
        }

        // Colors and stroke are applied here on every draw, so a tint change shows up without
        // rebuilding the paths.
        drawPath(path = chassisPath, color = effectiveTint, style = solidStroke)
        drawPath(path = keyChipPath, color = effectiveSecondary, style = solidStroke)
    }
}

/**
 * The default tints read LocalProtocolColors at the call site, so they follow the surrounding
 * theme.
 */
@Composable
fun DornelioIconVpn(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    secondaryTint: Color = LocalProtocolColors.current.light
) {
    DornelioVpnIcon(
        modifier = modifier,
        tint = tint,
        secondaryTint = secondaryTint
    )
}

// The globe drawn in DornelioGlobeAndSplitTunnelIcons.kt is the one in use; this earlier form is kept private.
@Composable
private fun DornelioGlobeIconEarlier(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1f
) {
    val proto = LocalProtocolColors.current
    // copy(alpha) replaces the color's own alpha rather than multiplying it. The secondary tint
    // gets 0.85 of the requested alpha, so alpha 0.5 gives 0.425.
    val effectiveTint = (if (tint != Color.Unspecified) tint else proto.primary).copy(alpha = alpha)
    val effectiveSecondary = (if (secondaryTint != Color.Unspecified) secondaryTint else proto.light).copy(alpha = alpha * 0.85f)

    val density = LocalDensity.current
    // This is recomputed only when the width or density changes. For example, 1.5.dp at density 2
    // gives 3 px.
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    
    val solidStroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    
    // At density 2 the pattern is a 4.8 px dash and a 3.6 px gap. Round caps extend each dash by
    // half the stroke width at both ends, so with a 3 px stroke the visible gap shrinks to about
    // 0.6 px.
    val dashedStroke = remember(strokeWidthPx, density) {
        val dashSize = with(density) { 2.4.dp.toPx() }
        val gapSize = with(density) { 1.8.dp.toPx() }
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashSize, gapSize), 0f)
        )
    }

    // The paths are remembered so they survive recomposition and are edited in place by the Canvas
    // block.
    val spherePath = remember { Path() }
    val meridiansPath = remember { Path() }
    // A starting size of -1 never matches a real canvas size, so the first draw always builds the
    // paths.
    val lastW = remember { mutableFloatStateOf(-1f) }
    val lastH = remember { mutableFloatStateOf(-1f) }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        
        if (w != readLastWidth(lastW) || h != readLastHeight(lastH)) {
            storeLastWidth(lastW, w)
            storeLastHeight(lastH, h)
            
            val scaleX = w / 24f
            val scaleY = h / 24f
            val centerX = w / 2f
            val centerY = h / 2f
            
            // 1. Main Globe circle
            spherePath.reset()
            // The radius is scaled per axis, so the circle becomes an ellipse on a non-square
            // canvas. On 48x48 it spans from 7.2 to 40.8.
            val outerRadiusX = 8.4f * scaleX
            val outerRadiusY = 8.4f * scaleY
            spherePath.addOval(
                Rect(
                    left = centerX - outerRadiusX,
                    top = centerY - outerRadiusY,
                    right = centerX + outerRadiusX,
                    bottom = centerY + outerRadiusY
                )
            )
            
            // Middle vertical ellipse
            val midRadiusX = 3.5f * scaleX
            // This oval has the full globe height but only 3.5 units of half-width.
            spherePath.addOval(
                Rect(
                    left = centerX - midRadiusX,
                    top = centerY - outerRadiusY,
                    right = centerX + midRadiusX,
                    bottom = centerY + outerRadiusY
                )
            )
            
            // Outer vertical ellipse
            val outerRadiusXLarge = 8.4f * scaleX
            spherePath.addOval(
                Rect(
                    left = centerX - outerRadiusXLarge,
                    top = centerY - outerRadiusY,
                    right = centerX + outerRadiusXLarge,
                    bottom = centerY + outerRadiusY
                )
            )
            
            // Equator line
            spherePath.moveTo(centerX - outerRadiusXLarge, centerY)
            spherePath.lineTo(centerX + outerRadiusXLarge, centerY)
            
            // 2. Diagonal longitudes and parallels
            meridiansPath.reset()
            
            // Top parallel
            val paralTopY = centerY - 4.2f * scaleY
            val paralTopHalfWidth = 7.5f * scaleX
            val paralTopVerticalOffset = 1.8f * scaleY
            meridiansPath.moveTo(centerX - paralTopHalfWidth, paralTopY)
            // For a quadratic curve the midpoint is 0.25·start + 0.5·control + 0.25·end. The arc
            // therefore peaks 0.9 units (0.9·scaleY) above paralTopY, not the full 1.8.
            meridiansPath.quadraticTo(centerX, paralTopY - paralTopVerticalOffset, centerX + paralTopHalfWidth, paralTopY)
            
            // Bottom parallel
            val paralBottomY = centerY + 4.2f * scaleY
            val paralBottomHalfWidth = 7.5f * scaleX
            val paralBottomVerticalOffset = 1.8f * scaleY
            meridiansPath.moveTo(centerX - paralBottomHalfWidth, paralBottomY)
            // The control point lies below, so this arc bows downward by 0.9 units at its centre.
            meridiansPath.quadraticTo(centerX, paralBottomY + paralBottomVerticalOffset, centerX + paralBottomHalfWidth, paralBottomY)
            
            // Vertical connecting line
            meridiansPath.moveTo(centerX, centerY - 8.4f * scaleY)
            // The line spans the same 8.4-unit radius as the outer oval, so it touches the globe's
            // top and bottom.
            meridiansPath.lineTo(centerX, centerY + 8.4f * scaleY)
        }
        
        // Draw the stroke using steady, remembered values
        drawPath(path = spherePath, color = effectiveTint, style = solidStroke)
        // The parallels and the vertical line use the dashed stroke and the dimmer secondary
        // color, while the sphere path uses the solid stroke.
        drawPath(path = meridiansPath, color = effectiveSecondary, style = dashedStroke)
    }
}

/**
 * Among the shown code, only DornelioGlobeIconEarlier uses these four helpers, to compare and
 * update its cached canvas size.
 */
private fun readLastWidth(lastWidth: MutableFloatState): Float = lastWidth.floatValue

private fun storeLastWidth(lastWidth: MutableFloatState, it: Float) {
    lastWidth.floatValue = it
}

private fun readLastHeight(lastHeight: MutableFloatState): Float = lastHeight.floatValue

private fun storeLastHeight(lastHeight: MutableFloatState, it: Float) {
    lastHeight.floatValue = it
}
