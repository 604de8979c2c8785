/*
 * Draws an animated icon stroke into a Compose DrawScope. drawAnimatedButton turns a time value
 * and a ProxyUiState into a vertical breathing bob, a fast shake while connecting and a small
 * rotation, then strokes a path built from SVG path data. The scaled path and the size and data it
 * was built for live in MutableState holders owned by the caller, so the same holders must be
 * passed every frame for the cache to work. The private helpers only read or write those State
 * values.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.dornelio.tgproxy.ui.ProxyUiState
import kotlin.math.sin

private fun animatedColorValue(color: State<Color>): Color = color.value
private fun animatedLiftValue(lift: State<Dp>): Dp =
    lift.value
private fun cachedWidthValue(width: MutableState<Float>): Float = width.value
private fun setCachedWidth(width: MutableState<Float>, value: Float) {
    width.value = value
}
private fun cachedHeightValue(height: MutableState<Float>): Float = height.value
private fun setCachedHeight(height: MutableState<Float>, value: Float) {
    height.value = value
}
private fun cachedPathDataValue(pathData: MutableState<String?>): String? = pathData.value
private fun setCachedPathData(pathData: MutableState<String?>, value: String) {
    pathData.value = value
}
private fun animationsDisabled(disabled: State<Boolean>): Boolean = disabled.value
private fun cachedComposePathValue(path: MutableState<Path?>): Path? = path.value
private fun setCachedComposePath(path: MutableState<Path?>, value: Path?) {
    path.value = value
}

internal fun DrawScope.drawAnimatedButton(
    uiState: ProxyUiState,
    animatedLift: State<Dp>,
    time: State<Number>,
    iconPathData: String,
    cachedComposePath: MutableState<Path?>,
    cachedWidth: MutableState<Float>,
    cachedHeight: MutableState<Float>,
    cachedPathData: MutableState<String?>,
    connectBlend: Float,
    strokeWidth: Float,
    strokeColor: State<Color>,
    disableAnimations: State<Boolean>
) {
    val animatedLiftPx = animatedLiftValue(animatedLift).toPx()
    // Wave time (nanoseconds to seconds) is frozen at zero when animations are disabled
    val t = if (animationsDisabled(disableAnimations)) 0f else time.value.toFloat() / 1_000_000_000f

    // The smaller canvas side sets every motion amplitude, so a 200 by 120 canvas uses 120.
    val dim = size.minDimension
    val state = uiState
    val isAlive = state == ProxyUiState.CONNECTED || state == ProxyUiState.CONNECTING

    // With dim 100 and a live state, the bob is ±2.2 px at 2 rad/s, a period of about 3.1 s.
    val breatheAmp = dim * if (isAlive) 0.022f else 0.012f
    val breatheFreq = if (isAlive) 2.0f else 1.2f
    val breatheOffset = sin(t * breatheFreq) * breatheAmp

    val shakeOffset = if (state == ProxyUiState.CONNECTING) {
        val shakeAmp = dim * 0.007f
        // At 36 rad/s the shake makes about 5.7 cycles per second, with an amplitude of 0.7% of
        // dim.
        sin(t * 36f) * shakeAmp
    } else {
        0f
    }
    // The tilt is in degrees. It swings ±2 at 1.4 rad/s when connected and ±1 at 1 rad/s
    // otherwise.
    val tilt = if (state == ProxyUiState.CONNECTED) sin(t * 1.4f) * 2f else sin(t * 1f) * 1f

    // Lift, bob and shake move only the vertical position. The horizontal centre stays fixed.
    val centerWithAnim = Offset(
        size.width / 2f,
        size.height / 2f + animatedLiftPx + breatheOffset + shakeOffset
    )

    // Rebuild the scaled path only when the size or the path data changes
    if (cachedComposePathValue(cachedComposePath) == null ||
        cachedWidthValue(cachedWidth) != size.width ||
        cachedHeightValue(cachedHeight) != size.height ||
        cachedPathDataValue(cachedPathData) != iconPathData
    ) {
        // These keys are stored before the path is built, so the next frame compares against this
        // frame's size and data.
        setCachedWidth(cachedWidth, size.width)
        setCachedHeight(cachedHeight, size.height)
        setCachedPathData(cachedPathData, iconPathData)
        setCachedComposePath(
            cachedComposePath,
            SvgPathDataParser.createScaledComposePath(iconPathData, size, dim * 0.12f),
        )
    }

    // If no path is available, nothing is drawn. The canvas has not been saved yet, so there is no
    // save to undo.
    val basePath = cachedComposePathValue(cachedComposePath) ?: return

    // Rotate the canvas around the animated center while drawing
    val prevCanvas   = drawContext.canvas
    val prevCanvasSize = drawContext.size

    // The save and restore pair keeps the rotation from affecting drawing that happens after this
    // function.
    prevCanvas.save()
    drawContext.transform.rotate(tilt, centerWithAnim)

    // Single glow pass while connected or connecting
    if (isAlive && connectBlend > 0f) {
        // A connectBlend of 1 gives alpha 0.24 and a glow 2.8 times the stroke width. The 0.8 cap
        // applies only when the blend is above about 3.33.
        val glowAlpha = (connectBlend * 0.24f).coerceIn(0f, 0.8f)
        val glowWidth = strokeWidth * (2f + connectBlend * 0.8f)
        drawPath(
            path = basePath,
            color = animatedColorValue(strokeColor).copy(alpha = glowAlpha),
            style = Stroke(width = glowWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }

    // Draw the crisp final core once.
    drawPath(
        path = basePath,
        color = animatedColorValue(strokeColor),
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )

    prevCanvas.restore()
    // Puts back the draw size that was read before the transform.
    drawContext.size = prevCanvasSize
}
