/*
 * Draws a line-art chat bubble with a four-pointed spark inside it, mapping a 24-unit square
 * design grid onto whatever size the Canvas receives. rememberIconAnimationActive turns the
 * requested animation off while the lifecycle owner is paused or stopped. The main
 * DornelioAiChatIcon reads that flag: only when it is true does an infinite transition drive
 * sparkScale, which resizes the spark around its fixed centre while the bubble stays put. The
 * color-first overload forwards to the main function.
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

/**
 * Side length of the design grid; every path coordinate below is in these units before scaling.
 */
private const val VIEWPORT = 24f

// Animation runs only while the app is started/resumed, so icons don't animate in the background.
@Composable
internal fun rememberIconAnimationActive(isAnimated: Boolean): Boolean {
    // With animation off, no observer is registered and the result is false.
    if (!isAnimated) return false
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts true, so an animated icon pulses before the first lifecycle event arrives.
    var isAppResumed by remember { mutableStateOf(true) }
    // Keyed on the owner, so a new owner gets a new observer and the old one is removed on
    // dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> isAppResumed = true
                // ON_PAUSE alone clears the flag, so a started but paused app stays inactive until
                // the next ON_START or ON_RESUME.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> isAppResumed = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return isAppResumed
}

@Composable
fun DornelioAiChatIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) {
    val density = LocalDensity.current
    // The pixel width and the Stroke are rebuilt only when strokeWidth or density changes.
    val strokePx = remember(strokeWidth, density) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokePx) {
        Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }

    // Both paths are allocated once and reset on every draw instead of being recreated each frame.
    val bubblePath = remember { Path() }
    val sparkPath = remember { Path() }
    val animationActive = rememberIconAnimationActive(isAnimated)
    // Swings from 0.88 to 1.12 and back, 1500 ms each way; when inactive a constant 1f draws the
    // spark at its base size.
    val sparkScale = if (animationActive) {
        val infiniteTransition = rememberInfiniteTransition(label = "AiChatSparkTransition")
        infiniteTransition.animateFloat(
            initialValue = 0.88f,
            targetValue = 1.12f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "AiChatSparkScale",
        ).value
    } else {
        1f
    }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // A zero or negative size would give a scale of zero or less, so nothing is drawn.
        if (w <= 0f || h <= 0f) return@Canvas
        // Fits the grid to the shorter side and centres it on the longer one, e.g. 48×32 px gives
        // scale ≈1.333, ox = (48−32)/2 = 8, oy = 0.
        val scale = minOf(w, h) / VIEWPORT
        val ox = (w - VIEWPORT * scale) * 0.5f
        val oy = (h - VIEWPORT * scale) * 0.5f

        bubblePath.reset()
        // Starts on the bottom edge just left of the tail, then goes up the left side, across the
        // top and down the right side, rounding each corner with a curve.
        bubblePath.moveTo(ox + 8.5f * scale, oy + 18f * scale)
        bubblePath.lineTo(ox + 7.5f * scale, oy + 18f * scale)
        bubblePath.cubicTo(
            ox + 4.2f * scale, oy + 18f * scale,
            ox + 2.5f * scale, oy + 16.3f * scale,
            ox + 2.5f * scale, oy + 13f * scale,
        )
        bubblePath.lineTo(ox + 2.5f * scale, oy + 7.5f * scale)
        bubblePath.cubicTo(
            ox + 2.5f * scale, oy + 4.2f * scale,
            ox + 4.2f * scale, oy + 2.5f * scale,
            ox + 7.5f * scale, oy + 2.5f * scale,
        )
        bubblePath.lineTo(ox + 16.5f * scale, oy + 2.5f * scale)
        bubblePath.cubicTo(
            ox + 19.8f * scale, oy + 2.5f * scale,
            ox + 21.5f * scale, oy + 4.2f * scale,
            ox + 21.5f * scale, oy + 7.5f * scale,
        )
        bubblePath.lineTo(ox + 21.5f * scale, oy + 13f * scale)
        bubblePath.cubicTo(
            ox + 21.5f * scale, oy + 16.3f * scale,
            ox + 19.8f * scale, oy + 18f * scale,
            ox + 16.5f * scale, oy + 18f * scale,
        )
        bubblePath.lineTo(ox + 15.2f * scale, oy + 18f * scale)
        // The tail runs from the bottom edge down to a rounded tip near (12, 21) and back up to
        // the starting point.
        bubblePath.lineTo(ox + 12.8f * scale, oy + 20.8f * scale)
        bubblePath.cubicTo(
            ox + 12.4f * scale, oy + 21.3f * scale,
            ox + 11.6f * scale, oy + 21.3f * scale,
            ox + 11.2f * scale, oy + 20.8f * scale,
        )
        bubblePath.lineTo(ox + 8.5f * scale, oy + 18f * scale)
        bubblePath.close()
        drawPath(path = bubblePath, color = tint, style = stroke)

        // Centre and half-extents are in grid units; with sparkScale 1.12 the half-width becomes
        // 3.3 × 1.12 ≈ 3.7 units.
        val sparkCenterX = ox + 12f * scale
        val sparkCenterY = oy + 10.25f * scale
        val sparkHalfW = 3.3f * scale * sparkScale
        val sparkHalfH = 3.9f * scale * sparkScale
        // Control points sit 38% of the way out from the centre, so the sides curve inward; a
        // half-width of 3.3 puts them 1.254 units out.
        val inward = sparkHalfW * 0.38f
        val inwardY = sparkHalfH * 0.38f

        sparkPath.reset()
        // Traced top, left, bottom, right and back to the top, one cubic per side.
        sparkPath.moveTo(sparkCenterX, sparkCenterY - sparkHalfH)
        sparkPath.cubicTo(
            sparkCenterX, sparkCenterY - inwardY,
            sparkCenterX - inward, sparkCenterY,
            sparkCenterX - sparkHalfW, sparkCenterY,
        )
        sparkPath.cubicTo(
            sparkCenterX - inward, sparkCenterY,
            sparkCenterX, sparkCenterY + inwardY,
            sparkCenterX, sparkCenterY + sparkHalfH,
        )
        sparkPath.cubicTo(
            sparkCenterX, sparkCenterY + inwardY,
            sparkCenterX + inward, sparkCenterY,
            sparkCenterX + sparkHalfW, sparkCenterY,
        )
        sparkPath.cubicTo(
            sparkCenterX + inward, sparkCenterY,
            sparkCenterX, sparkCenterY - inwardY,
            sparkCenterX, sparkCenterY - sparkHalfH,
        )
        sparkPath.close()
        drawPath(path = sparkPath, color = tint, style = stroke)
    }
}

/**
 * Passes modifier and color by position into the main function's modifier and tint parameters.
 */
@Composable
fun DornelioAiChatIcon(
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false,
) = DornelioAiChatIcon(modifier, color, strokeWidth, isAnimated = isAnimated)
