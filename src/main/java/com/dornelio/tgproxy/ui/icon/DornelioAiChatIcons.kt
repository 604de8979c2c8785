/*
 * Draws chat-bubble icons on a Compose Canvas using a 24-unit grid that is scaled to the smaller
 * side of the canvas and centred in it. DornelioIconAiChat passes its arguments straight to
 * DornelioAiChatIcon. DornelioChatPlusIcon converts the stroke width to pixels and rebuilds two
 * remembered paths on every draw. It draws an open bubble outline, a plus sign whose arms pulse
 * while animation is active, and a faint divider line. A second overload takes the colour as its
 * first parameter and forwards to the tint version.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

@Composable
fun DornelioIconAiChat(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    // Forwards every argument unchanged, so the defaults declared here are the ones that apply.
    DornelioAiChatIcon(
        modifier = modifier,
        tint = tint,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}

@Composable
fun DornelioChatPlusIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    val density = LocalDensity.current
    // Recomputed only when the stroke width or density changes; the bubble, the plus and the
    // divider all use this value, so their strokes match.
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }

    val bubbleStyle = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }

    // The paths are remembered and reset on each draw, which avoids allocating new ones every
    // animation frame.
    val bubblePath = remember { Path() }
    val plusPath = remember { Path() }

    // The infinite transition is created only while this is true; otherwise the pulse scale stays
    // at exactly 1.
    val isActive = rememberIconAnimationActive(isAnimated)

    val pulse = if (isActive) {
        val inf = rememberInfiniteTransition(label = "ChatPlusTransition")
        // Runs from 0.92 to 1.08 over 1200 ms, then back again, so the plus arms swing 8% above
        // and below their rest length.
        val p by inf.animateFloat(
            initialValue = 0.92f,
            targetValue = 1.08f,
            animationSpec = infiniteRepeatable(
                animation = tween(1200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "ChatPlusPulse"
        )
        p
    } else {
        1f
    }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Skips drawing on a zero or negative size, which would otherwise give a zero unit.
        if (w <= 0f || h <= 0f) return@Canvas

        // Geometry is laid out on a 24x24 grid, scaled and centered in the canvas.
        val u = minOf(w, h) / 24f
        // For example, a 48x32 canvas gives u = 32/24 ≈ 1.33, ox = (48 − 32)/2 = 8 and oy = 0, so
        // the grid is centred horizontally.
        val ox = (w - u * 24f) * 0.5f
        val oy = (h - u * 24f) * 0.5f

        bubblePath.reset()
        // Starts on the right edge and runs counter-clockwise over the top and down the left side
        // to the tail.
        bubblePath.moveTo(ox + u * 21.5f, oy + u * 12f)
        bubblePath.lineTo(ox + u * 21.5f, oy + u * 7.5f)
        bubblePath.cubicTo(
            ox + u * 21.5f, oy + u * 4.2f,
            ox + u * 19.8f, oy + u * 2.5f,
            ox + u * 16.5f, oy + u * 2.5f
        )
        bubblePath.lineTo(ox + u * 7.5f, oy + u * 2.5f)
        bubblePath.cubicTo(
            ox + u * 4.2f, oy + u * 2.5f,
            ox + u * 2.5f, oy + u * 4.2f,
            ox + u * 2.5f, oy + u * 7.5f
        )
        bubblePath.lineTo(ox + u * 2.5f, oy + u * 13f)
        bubblePath.cubicTo(
            ox + u * 2.5f, oy + u * 16.3f,
            ox + u * 4.2f, oy + u * 18f,
            ox + u * 7f, oy + u * 18f
        )
        // Draws the speech tail down to about (4, 21), then returns to the bottom edge at (4, 18).
        bubblePath.lineTo(ox + u * 4.5f, oy + u * 20.8f)
        bubblePath.cubicTo(
            ox + u * 4f, oy + u * 21.3f,
            ox + u * 3.2f, oy + u * 21f,
            ox + u * 3.4f, oy + u * 20.2f
        )
        bubblePath.lineTo(ox + u * 4f, oy + u * 18f)
        // The bottom edge stops at x 12.2 and curves around the plus, ending at (21.5, 15). The
        // path is never closed, so the right edge keeps a gap between y 12 and y 15.
        bubblePath.lineTo(ox + u * 12.2f, oy + u * 18f)
        bubblePath.cubicTo(
            ox + u * 13f, oy + u * 15f,
            ox + u * 15f, oy + u * 13f,
            ox + u * 18f, oy + u * 13f
        )
        bubblePath.cubicTo(
            ox + u * 19.5f, oy + u * 13f,
            ox + u * 20.8f, oy + u * 13.8f,
            ox + u * 21.5f, oy + u * 15f
        )
        drawPath(path = bubblePath, color = tint, style = bubbleStyle)

        val plusCx = ox + u * 17.5f
        val plusCy = oy + u * 17.5f
        // At the peak pulse, arm = 3.3 × 1.08 ≈ 3.56 units, so the plus spans about 13.9 to 21.1
        // on the grid.
        val arm = u * 3.3f * pulse
        plusPath.reset()
        plusPath.moveTo(plusCx - arm, plusCy)
        plusPath.lineTo(plusCx + arm, plusCy)
        plusPath.moveTo(plusCx, plusCy - arm)
        plusPath.lineTo(plusCx, plusCy + arm)
        drawPath(path = plusPath, color = tint, style = bubbleStyle)

        // A 55% alpha line across the upper bubble, drawn with the same pixel stroke and a round
        // cap.
        drawLine(
            color = tint.copy(alpha = 0.55f),
            start = Offset(ox + u * 7.5f, oy + u * 8.5f),
            end = Offset(ox + u * 15.5f, oy + u * 8.5f),
            strokeWidth = strokePx,
            cap = StrokeCap.Round
        )
    }
}

@Composable
fun DornelioChatPlusIcon(
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    DornelioChatPlusIcon(
        modifier = modifier,
        tint = color,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}
