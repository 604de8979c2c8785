/*
 * Draws line-art history and info-circle icons on a Compose Canvas, scaled from a 24-unit design
 * grid. The color-first functions are thin wrappers that pass their color as tint to the
 * tint-taking overloads, which default tint to the theme's primary protocol color. The info icon
 * converts the stroke width to pixels, builds a rounded stroke, and pulses the dot's alpha when
 * animation is active.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Takes a required color and forwards it as tint to the tint-taking DornelioHistoryIcon overload.
 */
@Composable
fun DornelioHistoryIcon(
    color: Color,
    modifier: Modifier = Modifier
        .size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    // Passing tint by name selects the other overload instead of calling this function again.
    DornelioHistoryIcon(
        modifier = modifier,
        tint = color,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}

/**
 * Same forwarding as above, but tint is optional and defaults to the theme's primary color.
 */
@Composable
fun DornelioIconHistory(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    DornelioHistoryIcon(
        modifier = modifier,
        tint = tint,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}

@Composable
fun DornelioInfoCircleIcon(
    color: Color,
    modifier: Modifier = Modifier
        .size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    // Naming tint selects the drawing overload below instead of calling this wrapper again.
    DornelioInfoCircleIcon(
        modifier = modifier,
        tint = color,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}

@Composable
fun DornelioInfoCircleIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    val density = LocalDensity.current
    // Recomputed only when stroke width or density changes; for example, 1.5.dp at density 2 gives
    // 3px.
    val strokeWidthPx = remember(strokeWidth, density) {
        with(density) { strokeWidth.toPx() }
    }
    val stroke = remember(strokeWidthPx) {
        Stroke(
            width = strokeWidthPx,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    }
    val shouldAnimate = rememberIconAnimationActive(isAnimated)

    // Fun animation: Pulsing info dot
    val dotPulse = if (shouldAnimate) {
        // The transition exists only while shouldAnimate is true; otherwise the dot stays fully
        // opaque at alpha 1.
        val infiniteTransition = rememberInfiniteTransition(label = "InfoDotTransition")
        // Reverse mode moves alpha from 0.65 to 1 over 1500 ms and then back, so one full pulse
        // takes 3000 ms.
        infiniteTransition.animateFloat(
            initialValue = 0.65f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 1500,
                    easing = FastOutSlowInEasing
                ),
                repeatMode = RepeatMode.Reverse
            ),
            label = "InfoDotPulse"
        ).value
    } else {
        1f
    }

    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        // Nothing to draw on an empty canvas
        if (width <= 0f || height <= 0f) return@Canvas

        // Fitting the grid to the shorter side keeps the icon square and centered; a 48x36 canvas
        // gives unit 1.5, offsetX 6, offsetY 0 and center (24, 18).
        val unit = min(width, height) / 24f
        val offsetX = (width - unit * 24f) * 0.5f
        val offsetY = (height - 24f * unit) * 0.5f
        val centerX = offsetX + unit * 12f
        val centerY = offsetY + 12f * unit
        // A radius of 9 units leaves a 3-unit margin; the dot's radius is 0.55 times the stroke
        // width rather than a grid size.
        val radius = unit * 9f

        // Outer circle
        drawCircle(
            color = tint,
            radius = radius,
            center = Offset(centerX, centerY),
            style = stroke
        )

        // Info line
        drawLine(
            color = tint,
            start = Offset(centerX, offsetY + 11f * unit),
            end = Offset(centerX, offsetY + 16.5f * unit),
            strokeWidth = strokeWidthPx,
            cap = StrokeCap.Round
        )

        // The Pulsing dot info point
        drawCircle(
            color = tint.copy(alpha = dotPulse),
            radius = strokeWidthPx * 0.55f,
            center = Offset(centerX, offsetY + 7.3f * unit)
        )
    }
}
