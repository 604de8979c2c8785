/*
 * Draws an animated shield outline on a Compose Canvas, with a pulsing core and orbiting nodes,
 * whose look follows a ProxyUiState. A lifecycle observer sets a resumed flag that starts or stops
 * a frame-clock producer. The elapsed seconds it yields feed the sine-based drift, roll, rumble
 * and pulse computed on every draw. Animated color, lift and scale smooth the changes between
 * states. The shield path is parsed once and refitted to the canvas only when the canvas size
 * changes.
 */
package com.dornelio.tgproxy.ui.icon

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AnimatedCyberAegis(
    state: ProxyUiState,
    protocolColors: ProtocolColors,
    strokeWidthDp: Float,
    glowIntensity: Float,
    modifier: Modifier = Modifier
) {
    val protoColors = protocolColors
    // Only CONNECTED and CONNECTING count as active; other states get a faded color, a smaller
    // slower float and no glow, white dot or orbit nodes.
    val isActive = state == ProxyUiState.CONNECTED || state == ProxyUiState.CONNECTING

    // Анимации останавливаются, пока приложение не на переднем плане
    var isAppResumed by remember { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so a new owner gets a fresh observer, and onDispose unregisters it. The
    // flag starts true and changes only on ON_RESUME and ON_PAUSE.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> isAppResumed = true
                Lifecycle.Event.ON_PAUSE -> isAppResumed = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val isAnimationsDisabled by remember { derivedStateOf { !isAppResumed } }

    // Время кадра в наносекундах
    val timeState = produceState(0L, isAnimationsDisabled) {
        // produceState restarts whenever the disabled flag changes. While disabled the block does
        // nothing and drawing forces t to 0.
        if (!isAnimationsDisabled) {
            // The first frame becomes the time origin, so each resume restarts time from zero. The
            // loop ends only when the producer is cancelled.
            val startNanos = withFrameNanos { it }
            while (true) {
                withFrameNanos { frameNanos -> value = frameNanos - startNanos }
            }
        }
    }

    val animatedColor by animateColorAsState(
        targetValue = if (isActive) protoColors.primary else protoColors.primary.copy(alpha = 0.55f),
        label = "aegisColor"
    )
    // Negative y moves up on the canvas, so CONNECTED lifts the core and nodes 4dp.
    val animatedLiftDp by animateDpAsState(
        targetValue = if (state == ProxyUiState.CONNECTED) (-4).dp else 0.dp,
        label = "aegisLift"
    )
    val animatedScale by animateFloatAsState(
        targetValue = if (state == ProxyUiState.CONNECTING) 0.96f else 1f,
        label = "aegisScale"
    )

    // Converts the caller's dp width to pixels for the current density.
    val strokeWidthPx = with(LocalDensity.current) { strokeWidthDp.dp.toPx() }

    val baseAegisAndroidPath = remember {
        // The path is in a 24-unit viewport and spans x 4..20 and y 2..22, so its bounds are 16 by
        // 20 before fitting.
        PathParser.createPathFromPathData("M12 2 L20 5 V11 C20 16 16.5 20.5 12 22 C7.5 20.5 4 16 4 11 V5 Z")
    }

    // Путь, подогнанный под размер холста, пересчитывается только при смене размера
    var cachedWidth by remember { mutableStateOf(0f) }
    var cachedHeight by remember { mutableStateOf(0f) }
    var cachedComposePath by remember { mutableStateOf<androidx.compose.ui.graphics.Path?>(null) }

    Canvas(modifier = modifier.scale(animatedScale)) {
        val liftPx = animatedLiftDp.toPx()
        // Time in seconds, frozen at 0 while paused so every sine settles at its rest phase.
        val t = if (!isAnimationsDisabled) timeState.value.toFloat() / 1e9f else 0f
        val diameter = size.minDimension
        // For example, an active 200px canvas floats ±4.4px at 2 rad/s, a period of about 3.1s.
        val floatAmp = (if (isActive) 0.022f else 0.012f) * diameter
        val floatFreq = if (isActive) 2.0f else 1.2f
        val driftY = sin(t * floatFreq) * floatAmp
        // The fast 36 rad/s shake of ±0.7% of the diameter appears only while connecting.
        val rumbleY = if (state == ProxyUiState.CONNECTING) sin(36.0f * t) * (0.007f * diameter) else 0f
        // The angle is in degrees, swinging ±1.8 when connected and ±0.8 otherwise.
        val rollAngle = if (state == ProxyUiState.CONNECTED) sin(1.4f * t) * 1.8f else sin(t * 1.0f) * 0.8f
        val effectiveCenter = Offset(size.width / 2f, size.height / 2f + liftPx + driftY + rumbleY)

        // The cached size and path live in remembered state, so they survive recomposition and the
        // fit is redone only on the first draw or a size change.
        if (cachedComposePath == null || cachedWidth != size.width || cachedHeight != size.height) {
            cachedWidth = size.width
            cachedHeight = size.height
            val bounds = RectF()
            baseAegisAndroidPath.computeBounds(bounds, true)
            val paddingPx = 0.12f * diameter
            val availW = (size.width - 2 * paddingPx).coerceAtLeast(1f)
            val availH = (size.height - 2 * paddingPx).coerceAtLeast(1f)
            // Takes the smaller axis scale so the shield fits both ways. Worked example: on a
            // 200x200 canvas the padding is 24 and the available space 152, so scale = min(152/16,
            // 152/20) = 7.6, dx = (200-121.6)/2 - 4*7.6 = 8.8 and dy = (200-152)/2 - 2*7.6 = 8.8.
            val scale = (availW / bounds.width()).coerceAtMost(availH / bounds.height())
            val dx = (size.width - bounds.width() * scale) / 2f - bounds.left * scale
            val dy = (size.height - bounds.height() * scale) / 2f - bounds.top * scale
            val matrix = Matrix().apply {
                postScale(scale, scale)
                postTranslate(dx, dy)
            }
            // Transforms a copy so the remembered base path stays in viewport units for later
            // refits.
            val transformed = Path(baseAegisAndroidPath)
            transformed.transform(matrix)
            cachedComposePath = transformed.asComposePath()
        }
        val aegisPath = cachedComposePath ?: return@Canvas

        // Everything inside rotates about the lifted, drifting center, and the core and nodes are
        // also centered there.
        rotate(degrees = rollAngle, pivot = effectiveCenter) {
            // The glow is a wider, translucent stroke under the main one; at intensity 1 it is 3x
            // the stroke width at alpha 0.26, and alpha is capped at 0.8.
            if (isActive && glowIntensity > 0f) {
                drawPath(
                    path = aegisPath,
                    color = animatedColor.copy(alpha = (0.26f * glowIntensity).coerceIn(0f, 0.8f)),
                    style = Stroke(
                        width = strokeWidthPx * (0.8f * glowIntensity + 2.2f),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            }
            drawPath(
                path = aegisPath,
                color = animatedColor,
                style = Stroke(
                    width = strokeWidthPx,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )

            // Пульсирующее ядро в центре щита
            val corePulse = if (state == ProxyUiState.CONNECTING) {
                // The core scale ranges 0.4..1.0 fast while connecting, 0.7..1.0 slowly when
                // connected, and stays at 0.5 otherwise.
                sin(24.0f * t) * 0.3f + 0.7f
            } else if (state == ProxyUiState.CONNECTED) {
                sin(3.2f * t) * 0.15f + 0.85f
            } else {
                0.5f
            }
            // For example, a 200px canvas at pulse 1 gives an 11px core and a 19.8px halo.
            val coreR = 0.055f * diameter * corePulse
            drawCircle(
                color = protoColors.primary.copy(alpha = if (isActive) 0.35f * glowIntensity else 0.15f),
                radius = coreR * 1.8f,
                center = effectiveCenter
            )
            drawCircle(
                color = protoColors.light.copy(alpha = if (isActive) 0.85f else 0.4f),
                radius = coreR,
                center = effectiveCenter
            )
            if (isActive) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.95f),
                    radius = coreR * 0.45f,
                    center = effectiveCenter
                )
            }

            // Узлы, вращающиеся по эллиптической орбите
            if (isActive && !isAnimationsDisabled) {
                // Six nodes spaced 2π/6 (60°) apart share one rotating base angle. They are hidden
                // while paused, since t would be frozen.
                val nodeCount = 6
                val orbitRadiusX = 0.38f * diameter
                // The vertical radius is larger than the horizontal one, so the orbit is a tall
                // ellipse.
                val orbitRadiusY = 0.42f * diameter
                val baseAngle = 1.2f * t
                for (i in 0 until nodeCount) {
                    val angleRad = baseAngle + i * (2 * PI / nodeCount).toFloat()
                    val nodeX = effectiveCenter.x + cos(angleRad) * orbitRadiusX
                    val nodeY = effectiveCenter.y + sin(angleRad) * orbitRadiusY
                    // Alpha varies between 0.1 and 1.0, and adding i offsets each node's phase by
                    // i radians so they twinkle out of step.
                    val nodeAlpha = sin(baseAngle * 2f + i) * 0.45f + 0.55f
                    // Each node is three concentric circles: a faint glow at 2.2x the stroke
                    // width, a light body at 1.1x and a white center at 0.5x.
                    drawCircle(
                        color = protoColors.primary.copy(alpha = (nodeAlpha * 0.4f * glowIntensity).coerceIn(0f, 1f)),
                        radius = strokeWidthPx * 2.2f,
                        center = Offset(nodeX, nodeY)
                    )
                    drawCircle(
                        color = protoColors.light.copy(alpha = nodeAlpha),
                        radius = strokeWidthPx * 1.1f,
                        center = Offset(nodeX, nodeY)
                    )
                    drawCircle(
                        color = Color.White.copy(alpha = nodeAlpha),
                        radius = strokeWidthPx * 0.5f,
                        center = Offset(nodeX, nodeY)
                    )
                }
            }
        }
    }
}
