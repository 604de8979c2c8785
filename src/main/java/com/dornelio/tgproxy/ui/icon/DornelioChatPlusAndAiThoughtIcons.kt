/*
 * Provides two Compose line icons drawn on a 24-unit design grid: a chat-plus icon that only
 * forwards its arguments, and a brain-like icon that is drawn directly on a Canvas. For the brain
 * icon, the stroke width is converted to pixels once, and two remembered Path objects are rebuilt
 * on every draw. When animation is active, an infinite transition supplies a phase angle that only
 * changes the core's opacity. The drawing order is head outline, connection lines, node rings,
 * then the core, so later shapes paint over earlier ones.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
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

/**
 * Passes all four parameters unchanged to DornelioChatPlusIcon. The default tint is read from
 * LocalProtocolColors at the call site.
 */
@Composable
fun DornelioIconChatPlus(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    DornelioChatPlusIcon(
        modifier = modifier,
        tint = tint,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}

/**
 * Нейроморфный ИИ-мозг для контекста документации.
 * Использует органические кривые Безье.
 */
@Composable
fun DornelioAiThoughtIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    val density = LocalDensity.current
    // Оптимизация: кэширование px
    val strokeWidthPx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    
    // Кэширование стилей рисования
    val drawStyle = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    
    // Each path is kept across recompositions and cleared with reset() before it is rebuilt, so no
    // new Path is created per frame. Without the reset, each redraw would add more segments to the
    // old ones.
    val neuralPath = remember { Path() }
    val soulPath = remember { Path() }

    val active = rememberIconAnimationActive(isAnimated)

    // The transition only exists while active is true. Once it leaves composition its state is
    // dropped, so turning the animation back on starts the phase again from 0.
    val pulse = if (active) {
        val infiniteTransition = rememberInfiniteTransition(label = "ThoughtTransition")
        infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 6.2831855f, // 2 * PI
            animationSpec = infiniteRepeatable(
                animation = tween(2400, easing = LinearEasing)
            ),
            label = "ThoughtPhase"
        ).value
    } else {
        0f
    }

    Canvas(modifier = modifier) {
        val cw = size.width; val ch = size.height
        // A zero-sized box would make s equal 0 and collapse every point onto the offset, so
        // nothing is drawn.
        if (cw <= 0f || ch <= 0f) return@Canvas
        
        // The 24-unit grid is scaled by the shorter side and centred on the longer one. For
        // example, a 48x32 box gives s = 32/24 ≈ 1.333, ox = (48 - 32)/2 = 8 and oy = 0.
        val s = kotlin.math.min(cw, ch) / 24f // Скалирование под 24px бокс
        val ox = (cw - 24f * s) / 2f
        val oy = (ch - 24f * s) / 2f

        // 1. Нейроморфные узлы
        val pt1x = ox + 12f * s; val pt1y = oy + 5.5f * s
        val pt2x = ox + 6.2f * s; val pt2y = oy + 16.5f * s
        val pt3x = ox + 17.8f * s; val pt3y = oy + 16.5f * s
        val nodeR = 1.8f * s
        
        val coreX = ox + 12f * s
        val coreY = oy + 12.8f * s

        // 2. Контур головы
        soulPath.reset()
        soulPath.moveTo(ox + 8.2f * s, oy + 7.5f * s)
        soulPath.cubicTo(ox + 7.5f * s, oy + 2.8f * s, ox + 16.5f * s, oy + 2.8f * s, ox + 15.8f * s, oy + 7.5f * s)
        soulPath.cubicTo(ox + 17.2f * s, oy + 9.5f * s, ox + 21.8f * s, oy + 12.5f * s, ox + 20.8f * s, oy + 17.5f * s)
        soulPath.cubicTo(ox + 19.8f * s, oy + 21.2f * s, ox + 14.5f * s, oy + 21.0f * s, ox + 13.5f * s, oy + 17.8f * s)
        soulPath.cubicTo(ox + 12.8f * s, oy + 17.2f * s, ox + 11.2f * s, oy + 17.2f * s, ox + 10.5f * s, oy + 17.8f * s)
        soulPath.cubicTo(ox + 9.5f * s, oy + 21.0f * s, ox + 4.2f * s, oy + 21.2f * s, ox + 3.2f * s, oy + 17.5f * s)
        soulPath.cubicTo(ox + 2.2f * s, oy + 12.5f * s, ox + 6.8f * s, oy + 9.5f * s, ox + 8.2f * s, oy + 7.5f * s)
        soulPath.close()
        // The outline is drawn first at 45% alpha, so the opaque network lines sit on top of it.
        drawPath(soulPath, color = tint.copy(alpha = 0.45f), style = drawStyle) // Тонкая граница

        // 3. Сетка связей между узлами
        neuralPath.reset()
        // --- Левый узел ---
        neuralPath.moveTo(pt1x, pt1y + nodeR)
        // Endpoints are moved by nodeR, so curves stop at the edge of a node ring instead of
        // crossing into it.
        neuralPath.cubicTo(ox + 8.5f * s, oy + 8.5f * s, ox + 6.8f * s, oy + 12.5f * s, pt2x, pt2y - nodeR)
        
        // --- Правый узел ---
        neuralPath.moveTo(pt1x, pt1y + nodeR)
        neuralPath.cubicTo(ox + 15.5f * s, oy + 8.5f * s, ox + 17.2f * s, oy + 12.5f * s, pt3x, pt3y - nodeR)
        
        // --- Нижняя кривая между нижними узлами ---
        neuralPath.moveTo(pt2x + nodeR, pt2y)
        neuralPath.quadraticBezierTo(ox + 12f * s, oy + 14.5f * s, pt3x - nodeR, pt3y)

        // Соединение ядра с узлами
        neuralPath.moveTo(coreX, coreY)
        neuralPath.lineTo(pt1x, pt1y + nodeR)
        neuralPath.moveTo(coreX, coreY)
        // Offsetting by nodeR * 0.7 on both axes puts the end near the ring's diagonal edge. With
        // nodeR = 1.8, that is 1.26 per axis, about 1.78 from the centre.
        neuralPath.lineTo(pt2x + nodeR * 0.7f, pt2y - nodeR * 0.7f)
        neuralPath.moveTo(coreX, coreY)
        neuralPath.lineTo(pt3x - nodeR * 0.7f, pt3y - nodeR * 0.7f)

        drawPath(path = neuralPath, color = tint, style = drawStyle) // Сплошные линии

        // 4. Узловые точки
        drawCircle(color = tint, radius = nodeR, center = Offset(pt1x, pt1y), style = drawStyle)
        drawCircle(color = tint, radius = nodeR, center = Offset(pt2x, pt2y), style = drawStyle)
        drawCircle(color = tint, radius = nodeR, center = Offset(pt3x, pt3y), style = drawStyle)
        
        // 5. Центральное ядро, пульсирующее при анимации
        val pulseAmp = if (active) (0.35f * kotlin.math.sin(pulse) + 0.65f) else 0.85f
        drawCircle(color = tint.copy(alpha = pulseAmp), radius = 1.0f * s, center = Offset(coreX, coreY), style = drawStyle)
    }
}
