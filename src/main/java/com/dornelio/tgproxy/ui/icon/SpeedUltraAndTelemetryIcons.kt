/*
 * Draws speed-mode and telemetry icons as stroked line art on a Compose Canvas. SpeedUltraIcon
 * fits a fixed 24x24 design grid into the smaller side of its canvas, centers it, rebuilds one
 * reused Path on each draw and strokes it with rounded caps and joins. DornelioTelemetryIcon picks
 * an icon composable by enum value and passes it the same modifier, color and stroke width. When
 * no color is given, the color comes from the primary of LocalProtocolColors, read during
 * composition.
 */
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

@Composable
fun SpeedUltraIcon(
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    val density = LocalDensity.current
    // The pixel width is computed again only when strokeWidth or density changes; for example,
    // 1.5.dp at density 2 gives a 3px line. The width stays fixed in pixels and does not grow with
    // the icon's scale.
    val drawStroke = remember(strokeWidth, density) {
        Stroke(
            width = with(density) { strokeWidth.toPx() },
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
    }
    // One Path object lives across recompositions and draws, so it must be cleared with reset
    // before each rebuild, or segments from earlier draws would pile up.
    val path = remember { Path() }
    Canvas(modifier) {
        // The scale comes from the smaller side so the grid always fits. For a 48x30 canvas, scale
        // is 30/24 = 1.25, dx is (48 - 30) / 2 = 9 and dy is 0, which centers the icon
        // horizontally.
        val scale = min(size.width, size.height) / 24f
        val dx = (size.width - 24f * scale) / 2f
        val dy = (size.height - 24f * scale) / 2f
        // Maps a point of the 24x24 icon grid into the centered canvas square.
        fun v(x: Float, y: Float) = dx + x * scale to dy + y * scale
        path.apply {
            reset()
            // The first subpath is a bar across the top at y = 3.5. Each later moveTo starts a
            // separate subpath, so the three shapes hanging from the bar at x near 6, 12 and 18
            // are not joined to each other by stray lines.
            moveTo(v(3.5f, 3.5f).first, v(3.5f, 3.5f).second)
            lineTo(v(20.5f, 3.5f).first, v(20.5f, 3.5f).second)
            moveTo(v(5.2f, 3.5f).first, v(5.2f, 3.5f).second)
            lineTo(v(5.5f, 5.5f).first, v(5.5f, 5.5f).second)
            lineTo(v(4.5f, 8.5f).first, v(4.5f, 8.5f).second)
            lineTo(v(7.8f, 8.5f).first, v(7.8f, 8.5f).second)
            lineTo(v(6.8f, 5.5f).first, v(6.8f, 5.5f).second)
            lineTo(v(7.2f, 3.5f).first, v(7.2f, 3.5f).second)
            moveTo(v(10.2f, 3.5f).first, v(10.2f, 3.5f).second)
            lineTo(v(10.8f, 5.5f).first, v(10.8f, 5.5f).second)
            lineTo(v(9.2f, 9f).first, v(9.2f, 9f).second)
            lineTo(v(14.8f, 9f).first, v(14.8f, 9f).second)
            lineTo(v(13.2f, 5.5f).first, v(13.2f, 5.5f).second)
            lineTo(v(13.8f, 3.5f).first, v(13.8f, 3.5f).second)
            moveTo(v(16.8f, 3.5f).first, v(16.8f, 3.5f).second)
            lineTo(v(17.2f, 5.5f).first, v(17.2f, 5.5f).second)
            lineTo(v(16.2f, 8.5f).first, v(16.2f, 8.5f).second)
            lineTo(v(19.5f, 8.5f).first, v(19.5f, 8.5f).second)
            lineTo(v(18.5f, 5.5f).first, v(18.5f, 5.5f).second)
            lineTo(v(18.8f, 3.5f).first, v(18.8f, 3.5f).second)
            // This diamond is closed back to its top point. Its bottom vertex at (12, 13.6) is
            // also the apex of the chevron that starts below.
            moveTo(v(12f, 10f).first, v(12f, 10f).second)
            lineTo(v(10.5f, 11.8f).first, v(10.5f, 11.8f).second)
            lineTo(v(12f, 13.6f).first, v(12f, 13.6f).second)
            lineTo(v(13.5f, 11.8f).first, v(13.5f, 11.8f).second)
            close()
            moveTo(v(6f, 17.5f).first, v(6f, 17.5f).second)
            lineTo(v(12f, 13.6f).first, v(12f, 13.6f).second)
            lineTo(v(18f, 17.5f).first, v(18f, 17.5f).second)
            // This is the widest chevron, with its apex at y = 17, and it reaches almost to the
            // grid edges.
            moveTo(v(2.5f, 21.5f).first, v(2.5f, 21.5f).second)
            lineTo(v(12f, 17f).first, v(12f, 17f).second)
            lineTo(v(21.5f, 21.5f).first, v(21.5f, 21.5f).second)
        }
        // The path is drawn with a Stroke style, so only outlines appear. Even the closed diamond
        // is not filled.
        drawPath(path, color, style = drawStroke)
    }
}

@Composable
fun DornelioTelemetryIcon(
    type: DornelioTelemetryIconType,
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    // Every branch shown calls its own composable and passes modifier, color and strokeWidth
    // through unchanged. SPEED_ULTRA goes to SpeedUltraIcon, defined above.
    when (type) {
        DornelioTelemetryIconType.DIAG_RTT -> DiagRttIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_DELIVERY -> DiagDeliveryIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_BUFFERBLOAT -> DiagBufferbloatIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_JITTER -> DiagJitterIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_CLOUDFLARE -> DiagCloudflareIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_MEDIA -> DiagMediaIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_FILES -> DiagFilesIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_VOIP -> DiagVoipIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_WORKER -> DiagWorkerIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_ANTENNA -> DiagAntennaIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_PROTOCOL -> DiagProtocolIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.DIAG_FORMULA -> DiagFormulaIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.SPEED_AUTO -> SpeedAutoIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.SPEED_ECO -> SpeedEcoIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.SPEED_BALANCED -> SpeedBalancedIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.SPEED_TURBO -> SpeedTurboIcon(modifier, color, strokeWidth)
        DornelioTelemetryIconType.SPEED_ULTRA -> SpeedUltraIcon(modifier, color, strokeWidth)
    }
}
