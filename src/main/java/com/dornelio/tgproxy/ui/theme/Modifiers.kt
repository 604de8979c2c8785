package com.dornelio.tgproxy.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp

/**
 * Shrinks the element a little while a finger is down and springs it back on release. With [onClick]
 * the element is also clickable (without ripple); without it the press only shows, and the taps go on
 * to the element's own click handling.
 */
fun Modifier.springPress(onClick: (() -> Unit)? = null): Modifier = springPress(enabled = true, onClick = onClick)

fun Modifier.springPress(enabled: Boolean, onClick: (() -> Unit)?): Modifier = composed {
    var pressed by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.95f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "springPress",
    )
    val pressModifier = Modifier
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .pointerInput(enabled) {
            // Watches the press on the Initial pass without consuming, so clickables below still get it.
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                pressed = true
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                } while (event.changes.any { it.pressed })
                pressed = false
            }
        }
    if (onClick == null) {
        pressModifier
    } else {
        pressModifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
    }
}

/** Fades the content out towards the top and bottom edges over [top] and [bottom]. */
fun Modifier.fadingEdges(top: Dp, bottom: Dp): Modifier = fourWayFadingEdges(top, bottom, Dp(0f), Dp(0f))

/** Fades the content out towards the start and end edges over [start] and [end]. */
fun Modifier.horizontalFadingEdges(start: Dp, end: Dp): Modifier = fourWayFadingEdges(Dp(0f), Dp(0f), start, end)

/** Fades the content out towards each edge over the given length (zero leaves that edge sharp). */
fun Modifier.fourWayFadingEdges(topFade: Dp, bottomFade: Dp, startFade: Dp, endFade: Dp): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        drawContent()
        val fades = listOf(topFade, bottomFade, startFade, endFade).map { it.toPx().coerceIn(0f, size.minDimension / 2f) }
        val (t, b, s, e) = fades
        if (t > 0f) drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black), 0f, t), blendMode = BlendMode.DstIn)
        if (b > 0f) drawRect(
            Brush.verticalGradient(listOf(Color.Black, Color.Transparent), size.height - b, size.height),
            blendMode = BlendMode.DstIn,
        )
        if (s > 0f) drawRect(Brush.horizontalGradient(listOf(Color.Transparent, Color.Black), 0f, s), blendMode = BlendMode.DstIn)
        if (e > 0f) drawRect(
            Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), size.width - e, size.width),
            blendMode = BlendMode.DstIn,
        )
    }

/**
 * Darkens the screen's perimeter over the content: bands behind the system bars ([topPadding],
 * [bottomPadding]) that soften over [edgeSoftness], side shading, and short light streaks on the
 * band edges. [intensity] is the darkness (0..1), [streakSize] the streaks' length as a share of the
 * width, [streakThickness] their thickness as a share of [edgeSoftness].
 */
fun Modifier.screenPerimeterVignette(
    topPadding: Dp,
    bottomPadding: Dp,
    edgeSoftness: Dp,
    intensity: Float,
    streakSize: Float,
    streakThickness: Float,
): Modifier = drawWithContent {
    drawContent()
    val dark = Color.Black.copy(alpha = intensity.coerceIn(0f, 1f))
    val soft = edgeSoftness.toPx()
    val top = topPadding.toPx()
    val bottom = size.height - bottomPadding.toPx()
    drawRect(Brush.verticalGradient(0f to dark, (top / (top + soft)) to dark, 1f to Color.Transparent, endY = top + soft))
    drawRect(
        Brush.verticalGradient(0f to Color.Transparent, (soft / (size.height - bottom + soft)) to dark, 1f to dark, startY = bottom - soft, endY = size.height),
        topLeft = Offset(0f, bottom - soft),
    )
    drawRect(Brush.horizontalGradient(listOf(dark.copy(alpha = dark.alpha / 2f), Color.Transparent), 0f, soft))
    drawRect(Brush.horizontalGradient(listOf(Color.Transparent, dark.copy(alpha = dark.alpha / 2f)), size.width - soft, size.width))
    val streakLen = size.width * streakSize.coerceIn(0f, 1f)
    val streakH = (soft * streakThickness).coerceAtLeast(1f)
    val streak = Brush.horizontalGradient(
        listOf(Color.Transparent, Color.White.copy(alpha = 0.08f), Color.Transparent),
        (size.width - streakLen) / 2f,
        (size.width + streakLen) / 2f,
    )
    drawRect(streak, topLeft = Offset(0f, top - streakH / 2f), size = size.copy(height = streakH))
    drawRect(streak, topLeft = Offset(0f, bottom - streakH / 2f), size = size.copy(height = streakH))
}

/** While [active], a band of [accentColor] light runs round the [shape]'s outline. */
fun Modifier.lightSweep(active: Boolean, shape: Shape, borderWidth: Dp, accentColor: Color): Modifier =
    if (!active) this else composed {
        val progress by rememberInfiniteTransition(label = "lightSweep").animateFloat(
            initialValue = -0.5f,
            targetValue = 1.5f,
            animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
            label = "lightSweepProgress",
        )
        drawWithContent {
            drawContent()
            val x = size.width * progress
            val band = size.width * 0.35f
            drawOutline(
                outline = shape.createOutline(size, layoutDirection, this),
                brush = Brush.linearGradient(
                    listOf(Color.Transparent, accentColor, Color.Transparent),
                    start = Offset(x - band, 0f),
                    end = Offset(x + band, size.height),
                ),
                style = Stroke(borderWidth.toPx()),
            )
        }
    }
