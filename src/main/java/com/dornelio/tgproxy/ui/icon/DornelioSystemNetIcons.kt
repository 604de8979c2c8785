/*
 * Draws network and system status icons on a Compose Canvas using fractions of the canvas size, so
 * each icon scales with the modifier's size. The dispatcher picks a drawing composable by icon
 * type and supplies a default stroke width. The VPN icon takes its colors from LocalProtocolColors
 * when tints are Unspecified and applies alpha. It then builds its paths once per canvas size and
 * strokes them on every draw.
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

// Draws the icon for [type]; a null [strokeWidth] falls back to each icon's default width.
@Composable
fun DornelioSystemNetIcon(
    type: DornelioSystemNetIconType,
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp? = null,
    alpha: Float = 1f,
) {
    // The when covers each enum constant, so a new constant needs a branch here. An explicit
    // strokeWidth overrides every per-icon default.
    when (type) {
        DornelioSystemNetIconType.VPN -> DornelioVpnIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
        DornelioSystemNetIconType.GLOBE -> DornelioGlobeIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
        DornelioSystemNetIconType.SPLIT_TUNNEL -> DornelioSplitTunnelIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
        // POWER alone defaults to 1.8dp; every other branch uses 1.5dp.
        DornelioSystemNetIconType.POWER -> DornelioPowerIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.8.dp, alpha)
        DornelioSystemNetIconType.TIMER -> DornelioTimerIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
        DornelioSystemNetIconType.WATCHDOG_CLOCK -> DornelioWatchdogClockIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
        DornelioSystemNetIconType.CPU_ANTIFREEZE -> DornelioCpuAntifreezeIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
        DornelioSystemNetIconType.OEM_STARTUP -> DornelioOemStartupIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
        DornelioSystemNetIconType.AUTO_SELECT -> DornelioAutoSelectIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
        DornelioSystemNetIconType.GLOBAL_ANYCAST -> DornelioGlobalAnycastIcon(modifier, tint, secondaryTint, strokeWidth ?: 1.5.dp, alpha)
    }
}

/**
 * Padlock-style icon made of a rounded chassis, a shackle and a key chip, with an optional
 * secondary outline and a slot mark.
 */
@Composable
fun DornelioVpnIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = Color.Unspecified,
    secondaryTint: Color = Color.Unspecified,
    strokeWidth: Dp = 1.5.dp,
    alpha: Float = 1f,
) {
    val proto = LocalProtocolColors.current
    // An Unspecified tint falls back to the theme's primary color, and an Unspecified secondary
    // falls back to its light color. copy sets alpha to the given value, replacing the color's own
    // alpha rather than multiplying it.
    val effectiveTint = (if (tint != Color.Unspecified) tint else proto.primary).copy(alpha = alpha)
    val effectiveSecondary = (if (secondaryTint != Color.Unspecified) secondaryTint else proto.light).copy(alpha = alpha)
    val density = LocalDensity.current
    // Keyed on density so the pixel width follows density changes; 1.5dp at density 2 gives 3px.
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val solidStroke = remember(strokeWidthPx) { Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round) }
    // The paths are reused across draws and are only refilled when the size changes, so no new
    // Path is allocated per frame.
    val chassisPath = remember { Path() }
    val keyChipPath = remember { Path() }
    // Last canvas size the paths were built for; -1 forces the first build.
    var lastW by remember { mutableFloatStateOf(-1f) }
    var lastH by remember { mutableFloatStateOf(-1f) }
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The paths depend only on w and h. Colors and strokes are applied at draw time, so a tint
        // change alone does not rebuild geometry.
        if (w != lastW || h != lastH) {
            lastW = w; lastH = h
            chassisPath.rewind()
            // The corner radius uses w for both axes. At 48x48px this gives a rect from (6, 24.96)
            // to (42, 44.16) with 6px corners.
            chassisPath.addRoundRect(RoundRect(left = w * 0.125f, top = h * 0.52f, right = w * 0.875f, bottom = h * 0.92f, radiusX = w * 0.125f, radiusY = w * 0.125f))
            keyChipPath.rewind()
            // The shackle legs and its two overlapping ovals are appended to chassisPath, so they
            // are stroked together with the chassis in both branches. keyChipPath holds only the
            // small rounded rect added below.
            with(chassisPath) {
                moveTo(w * 0.40f, h * 0.52f)
                lineTo(w * 0.40f, h * 0.36f)
                addOval(Rect(left = w * 0.355f, top = h * 0.26f, right = w * 0.575f, bottom = h * 0.46f))
                addOval(Rect(left = w * 0.435f, top = h * 0.34f, right = w * 0.655f, bottom = h * 0.54f))
                moveTo(w * 0.60f, h * 0.52f)
                lineTo(w * 0.60f, h * 0.36f)
            }
            keyChipPath.addRoundRect(RoundRect(left = w * 0.48f, top = h * 0.64f, right = w * 0.52f, bottom = h * 0.76f, radiusX = w * 0.02f, radiusY = w * 0.02f))
        }
        val blackPx = solidStroke.width
        // Built on each draw from the remembered stroke width: a 3px stroke gives a 3.6px outline,
        // and the slot line below is 4.2px.
        val blueOutlineStroke = Stroke(width = blackPx * 1.2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        if (effectiveSecondary != Color.Unspecified) {
            // The primary stroke is drawn first and the wider secondary stroke is drawn over it on
            // the same path. Where the secondary is opaque, it hides the primary beneath it.
            drawPath(path = chassisPath, color = effectiveTint, style = solidStroke)
            drawPath(path = chassisPath, color = effectiveSecondary, style = blueOutlineStroke, blendMode = BlendMode.SrcOver)
            drawPath(path = keyChipPath, color = effectiveTint, style = solidStroke)
            drawPath(path = keyChipPath, color = effectiveSecondary, style = blueOutlineStroke, blendMode = BlendMode.SrcOver)
            // Short vertical mark at the chassis centre. At 48px tall it runs from y 26.64 to
            // 29.04 at x 24, just above the key chip, which starts at 30.72.
            drawLine(color = effectiveSecondary, start = Offset(w * 0.50f, h * 0.555f), end = Offset(w * 0.50f, h * 0.605f), strokeWidth = blackPx * 1.4f, cap = StrokeCap.Round)
        } else {
            drawPath(path = chassisPath, color = effectiveTint, style = solidStroke)
            drawPath(path = keyChipPath, color = effectiveTint, style = solidStroke)
        }
    }
}
