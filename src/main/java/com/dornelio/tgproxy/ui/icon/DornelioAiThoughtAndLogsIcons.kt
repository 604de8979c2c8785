/*
 * Draws a terminal-window "logs" icon on a Compose Canvas, and offers two thin wrappers that
 * forward to a modifier-first DornelioAiThoughtIcon overload. The logs icon is laid out on a
 * 24-unit grid that is scaled evenly to the smaller canvas side and centred. The stroke width is
 * converted from dp to px once per density. When animation is active, an infinite transition
 * pulses the cursor's alpha; otherwise the alpha stays at 1.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Takes color first and has no default for it.
 */
@Composable
fun DornelioAiThoughtIcon(
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    // The arguments start with modifier, so they match a different overload; putting color first
    // would resolve back to this function and recurse.
    DornelioAiThoughtIcon(modifier, color, strokeWidth, isAnimated)
}

@Composable
fun DornelioLogsIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    val density = LocalDensity.current
    // Recomputed only when strokeWidth or density changes, for example 1.5.dp at density 2 gives
    // 3px.
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    
    // The size of the design grid that every coordinate below is written in.
    val w24 = 24f
    
    // Remembered so the same Path objects are reused on every draw; each is reset before it is
    // rebuilt, because add and move calls append to what is already there.
    val chromePath = remember { Path() }
    val promptPath = remember { Path() }
    
    val isActive = rememberIconAnimationActive(isAnimated)
    // The transition exists only in this branch, so it is dropped when isActive turns false. It
    // runs 0.15 to 1 over 600ms and then reverses, giving a 1200ms blink cycle.
    val blinkAlpha = if (isActive) {
        val infiniteTransition = rememberInfiniteTransition(label = "LogsCursorTransition")
        infiniteTransition.animateFloat(
            initialValue = 0.15f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 600, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "LogsCursorAlpha"
        ).value
    } else {
        1f
    }
    
    Canvas(modifier = modifier) {
        val drawW = size.width
        val drawH = size.height
        // Skipping empty sizes also avoids drawing with a zero scale.
        if (drawW <= 0f || drawH <= 0f) return@Canvas
        
        // Example: a 48x32 canvas gives scale 32/24 ≈ 1.33, a drawn width of 32, offsetX (48-32)/2
        // = 8 and offsetY 0.
        val scale = minOf(drawW, drawH) / w24
        val offsetX = (drawW - (w24 * scale)) * 0.5f
        val offsetY = (drawH - (w24 * scale)) * 0.5f
        
        // px scales lengths only; x and y also add the centring offset, so use them for positions.
        fun DrawScope.px(v: Float): Float = v * scale
        fun DrawScope.x(v: Float): Float = offsetX + (v * scale)
        fun DrawScope.y(v: Float): Float = offsetY + (v * scale)
        
        // 1. Terminal window outline
        chromePath.reset()
        // The corner radius scales with the icon, so the shape stays the same at every size.
        val shellRadius = px(2.8f)
        chromePath.addRoundRect(
            RoundRect(x(2.5f), y(3.8f), x(21.5f), y(20.2f), CornerRadius(shellRadius, shellRadius))
        )
        drawPath(chromePath, color = tint, style = stroke)
        
        // 2. Drawing terminal horizontal divider line
        drawLine(
            color = tint.copy(alpha = 0.5f),
            start = Offset(x(2.5f), y(8.2f)),
            end = Offset(x(21.5f), y(8.2f)),
            strokeWidth = strokePx * 0.85f,
            cap = StrokeCap.Round
        )
        
        // 3. Small chrome indicator circles
        drawCircle(tint.copy(alpha = 0.85f), radius = px(0.85f), center = Offset(x(5.5f), y(6.0f)), style = stroke)
        // Same size as the first dot but dimmer.
        drawCircle(tint.copy(alpha = 0.65f), radius = px(0.85f), center = Offset(x(8.2f), y(6.0f)), style = stroke)
        
        // 4. Command chevron input prompt arrow
        promptPath.reset()
        // The chevron is left open, and the stroke's round join softens its tip.
        promptPath.moveTo(x(6.2f), y(11.8f))
        promptPath.lineTo(x(9.4f), y(14.5f))
        promptPath.lineTo(x(6.2f), y(17.2f))
        drawPath(promptPath, color = tint, style = stroke)
        
        // 5. Blinking line text cursor with opacity pulsating
        drawLine(
            color = tint.copy(alpha = blinkAlpha),
            start = Offset(x(12.0f), y(17.2f)),
            end = Offset(x(17.2f), y(17.2f)),
            strokeWidth = strokePx,
            cap = StrokeCap.Round
        )
        
        // 6. Faint secondary row representing a log line
        drawLine(
            color = tint.copy(alpha = 0.4f),
            start = Offset(x(12.0f), y(12.2f)),
            end = Offset(x(18.5f), y(12.2f)),
            strokeWidth = strokePx * 0.85f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Same forwarding as the color-first overload, but tint defaults to the theme primary.
 */
@Composable
fun DornelioIconAiThought(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    DornelioAiThoughtIcon(modifier, tint, strokeWidth, isAnimated)
}
