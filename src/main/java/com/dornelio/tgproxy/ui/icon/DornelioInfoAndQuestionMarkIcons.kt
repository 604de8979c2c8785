/*
 * Draws a question-mark icon on a Compose Canvas using a 24-unit design grid that is scaled to the
 * smaller side of the available area. Alias and overload entry points forward their arguments
 * unchanged. The stroke width is converted to pixels once per density and width. That pixel value
 * is reused for both the hook outline and the dot radius, so a thicker stroke also enlarges the
 * dot. When animation is active, an infinite transition shifts only the dot up and down while the
 * hook stays fixed.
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

// ── Info Circle ─────────────────────────────────────────────────────────────

/**
 * Info Circle icon alias; forwards to [DornelioInfoCircleIcon].
 */
@Composable
fun DornelioIconInfoCircle(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    // Passes every argument straight through, so the defaults declared here decide the look
    // whenever callers omit them.
    DornelioInfoCircleIcon(
        modifier = modifier,
        tint = tint,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}

// ── Question Mark ───────────────────────────────────────────────────────────

/**
 * Question Mark icon overload: (color, modifier, strokeWidth). [isAnimated] makes the dot float up and down.
 */
@Composable
fun DornelioQuestionMarkIcon(
    color: Color,
    modifier: Modifier = Modifier.size(24.dp),
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    // Maps the positional color onto tint. Because color has no default, a call without a color
    // resolves to the tint-based overload below instead.
    DornelioQuestionMarkIcon(
        modifier = modifier,
        tint = color,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}

/**
 * Question Mark icon: a hook-shaped stroke with a dot below it.
 */
@Composable
fun DornelioQuestionMarkIcon(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    val density = LocalDensity.current
    // Recomputed only when density or strokeWidth changes; for example, 1.5.dp at density 2 gives
    // 3px.
    val strokeWidthPx = remember(density, strokeWidth) { with(density) { strokeWidth.toPx() } }
    val stroke = remember(strokeWidthPx) {
        Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }
    // A single Path instance is kept across recompositions and redraws. It is reset at the start
    // of each draw so segments never accumulate.
    val hookPath = remember { Path() }

    // This result alone decides whether the float transition below is set up; when it is false the
    // dot stays at its rest position.
    val isEffectivelyAnimated = rememberIconAnimationActive(isAnimated)
    val animatedOffset = if (isEffectivelyAnimated) {
        val infiniteTransition = rememberInfiniteTransition(label = "QuestionFloatTransition")
        // Oscillates between -0.4 and 0.4 grid units over 1600 ms in each direction, reversing, so
        // the dot travels 0.8 units peak to peak.
        val translatePath by infiniteTransition.animateFloat(
            initialValue = -0.4f,
            targetValue = 0.4f,
            animationSpec = infiniteRepeatable(
                animation = tween(1600, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "QuestionFloat"
        )
        translatePath
    } else {
        0f
    }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Skips drawing on an empty or collapsed area, which would otherwise give a zero scale.
        if (w <= 0f || h <= 0f) return@Canvas
        // Fits the 24-unit grid into the smaller side and centres it along the other. For example,
        // a 48x32 area gives scale 1.333, offsetX 8 and offsetY 0.
        val scale = minOf(w, h) / 24f
        val offsetX = (w - 24f * scale) * 0.5f
        val offsetY = (h - 24f * scale) * 0.5f

        // This is the horizontal centre of the grid. The hook's top, its tail and the dot all
        // share it, so they line up vertically.
        val cx = offsetX + 12f * scale

        hookPath.reset()
        // Starts at the left shoulder (8.5, 8.5) and curves over the top through (12, 3.8) to the
        // right side at (16.5, 8.2). It then sweeps back in to the centre at (12, 13.5).
        hookPath.moveTo(offsetX + 8.5f * scale, offsetY + 8.5f * scale)
        hookPath.cubicTo(
            offsetX + 8.5f * scale, offsetY + 5f * scale,
            offsetX + 10.2f * scale, offsetY + 3.8f * scale,
            cx, offsetY + 3.8f * scale
        )
        hookPath.cubicTo(
            offsetX + 14.8f * scale, offsetY + 3.8f * scale,
            offsetX + 16.5f * scale, offsetY + 5.5f * scale,
            offsetX + 16.5f * scale, offsetY + 8.2f * scale
        )
        hookPath.cubicTo(
            offsetX + 16.5f * scale, offsetY + 10.8f * scale,
            offsetX + 13.5f * scale, offsetY + 11.8f * scale,
            cx, offsetY + 13.5f * scale
        )
        // A short straight tail from 13.5 to 14.8 units finishes the stem, leaving a gap above the
        // dot.
        hookPath.lineTo(cx, offsetY + 14.8f * scale)

        drawPath(
            path = hookPath,
            color = tint,
            style = stroke
        )

        // The radius scales with the stroke, not the grid, so a 3px stroke gives a 1.95px dot.
        // With animation, the dot's centre ranges from 18.2 to 19.0 units.
        drawCircle(
            color = tint,
            radius = strokeWidthPx * 0.65f,
            center = Offset(cx, offsetY + (18.6f + animatedOffset) * scale)
        )
    }
}

/**
 * Question Mark icon alias; forwards to [DornelioQuestionMarkIcon].
 */
@Composable
fun DornelioIconQuestionMark(
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
    isAnimated: Boolean = false
) {
    // Forwards unchanged to the tint-based overload.
    DornelioQuestionMarkIcon(
        modifier = modifier,
        tint = tint,
        strokeWidth = strokeWidth,
        isAnimated = isAnimated
    )
}
