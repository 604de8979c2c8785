/*
 * Draws a shield outline whose colour, vertical lift, scale and pulsing glow follow the proxy
 * connection state. A lifecycle observer and the animations preference decide whether a
 * frame-driven clock runs, and that clock drives the glow pulse. Each state picks target values
 * that Compose animations ease toward. The outline is parsed once in a 100-unit box, rescaled only
 * when the canvas size changes, then drawn with shared paints from BufferedDornelioGlassyLayer:
 * the glow pass runs first, then the stroke pass.
 */
package com.dornelio.tgproxy.ui.icon

import android.graphics.Matrix
import android.graphics.Path
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import kotlin.math.PI
import kotlin.math.cos

// Animated aegis outline: follows the lifecycle, animates stroke colour, lift and
// scale per state and draws the outline on a canvas.
@Composable
fun AnimatedCyberAegis(
    state: ProxyUiState,
    protocolColors: ProtocolColors? = null,
    strokeWidthDp: Float = 2f,
    glowIntensity: Float = 1f,
    modifier: Modifier = Modifier
) {
    // Track whether the app is in the foreground so the frame loop can pause
    val lifecycleOwner = LocalLifecycleOwner.current
    val isAppResumed = remember { mutableStateOf(true) }
    
    // Keyed on the owner, so a new owner gets its own observer and the old one is removed on
    // dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
            when (event) {
                // ON_START also counts as resumed, so the clock runs while the app is visible but
                // not yet in front.
                Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> isAppResumed.value = true
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> isAppResumed.value = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    val context = DornelioApplication.instance
    // collectAsState() without an initial value means animationsDisabledFlow is a StateFlow, so
    // its current value is used at once.
    val isAnimationsDisabled by context.prefsManager.animationsDisabledFlow.collectAsState()
    
    // Elapsed nanoseconds; the frame loop only runs while the app is resumed
    // and animations are enabled.
    val timeState = produceState(initialValue = 0L, key1 = isAppResumed.value, key2 = isAnimationsDisabled) {
        // When this returns early, value keeps the last elapsed time, so the clock freezes instead
        // of resetting to zero.
        if (!isAppResumed.value || isAnimationsDisabled) return@produceState
        
        // Subtracting the previous elapsed value makes the clock continue from where it stopped.
        // For example, pausing at 3 s resumes counting from 3 s.
        val startTime = System.nanoTime() - value
        // Both keys restart this producer when they change, so the loop condition only needs to
        // hold for the current run.
        while (isAppResumed.value && !isAnimationsDisabled) {
            withFrameNanos { frameTimeNanos ->
                value = frameTimeNanos - startTime
            }
        }
    }

    val contextTheme = LocalProtocolColors.current
    val protoColors = protocolColors ?: contextTheme

    // CONNECTING counts as connected here, and this flag is used only to gate the glow.
    val isConnected = state == ProxyUiState.CONNECTED || state == ProxyUiState.CONNECTING
    
    val targetColor = when (state) {
        ProxyUiState.CONNECTED -> protoColors.primary
        ProxyUiState.CONNECTING -> protoColors.light
        ProxyUiState.DISCONNECTING -> protoColors.primary.copy(alpha = 0.65f)
        ProxyUiState.DISCONNECTED -> protoColors.primary.copy(alpha = 0.8f)
    }

    // Subtle state-based color transitions (Tween 450ms, FastOutSlowInEasing)
    val animatedColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(durationMillis = 450, easing = FastOutSlowInEasing),
        label = "cyberAegisColor"
    )

    // Negative dp moves the icon up. CONNECTING lifts highest at 4 dp.
    val targetOffsetYDp = when (state) {
        ProxyUiState.CONNECTED -> -2.5f.dp
        ProxyUiState.CONNECTING -> -4.0f.dp
        ProxyUiState.DISCONNECTING -> -0.5f.dp
        ProxyUiState.DISCONNECTED -> 0.0f.dp
    }

    val offsetY by animateDpAsState(
        targetValue = targetOffsetYDp,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessLow),
        label = "cyberAegisLift"
    )

    // Scale of the icon per state
    val targetScale = when (state) {
        ProxyUiState.CONNECTED -> 1.0f
        ProxyUiState.CONNECTING -> 0.90f
        ProxyUiState.DISCONNECTING -> 0.95f
        ProxyUiState.DISCONNECTED -> 0.94f
    }

    // The low-bouncy spring overshoots slightly, so scale briefly passes its target, for example
    // just above 1.0 when reaching CONNECTED.
    val animatedScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "cyberAegisScale"
    )

    val density = LocalDensity.current
    // Stroke width in pixels
    val strokeWidthPx = remember(strokeWidthDp, density) {
        with(density) { strokeWidthDp.dp.toPx() }
    }

    // Parsed once and kept across recompositions
    val baseAegisAndroidPath = remember {
        // The coordinates lie in a 0–100 box: an outer ring, an inner ring, a centre diamond and
        // four connecting strokes. The scaling below depends on that box size.
        PathParser.createPathFromPathData("M 50 8 L 78 18 L 88 38 L 82 65 L 60 86 L 50 94 L 40 86 L 18 65 L 12 38 L 22 18 Z M 50 24 L 70 32 L 76 46 L 68 68 L 50 80 L 32 68 L 24 46 L 30 32 Z M 50 38 L 60 50 L 50 62 L 40 50 Z M 50 8 V 24 M 50 80 V 94 M 12 38 L 24 46 M 88 38 L 76 46")
    }

    // Keep track of previous width/height to trigger scale recomputation
    var cachedWidth by remember { mutableStateOf(0f) }
    var cachedHeight by remember { mutableStateOf(0f) }
    // These are written inside onDraw and act as a size-keyed cache for the scaled path.
    var cachedComposePath by remember { mutableStateOf<androidx.compose.ui.graphics.Path?>(null) }

    Canvas(
        modifier = modifier
            .graphicsLayer {
                // graphicsLayer scales around the layer centre by default, so shrinking to 0.90
                // keeps the icon centred.
                scaleX = animatedScale
                scaleY = animatedScale
            },
        onDraw = {
            val width = size.width
            val height = size.height
            
            // Recompute path if canvas size changes
            if (cachedComposePath == null || cachedWidth != width || cachedHeight != height) {
                cachedWidth = width
                cachedHeight = height
                // Width and height are scaled separately, so a non-square canvas stretches the
                // shape. On 200×300 px, point (50,8) maps to (100,24).
                val matrix = Matrix()
                // Scale viewport 100x100 base standard to current Canvas size
                matrix.setScale(width / 100f, height / 100f)
                // Copying the base path keeps it in 100-unit coordinates for later size changes.
                val scaledPath = Path(baseAegisAndroidPath)
                scaledPath.transform(matrix)
                cachedComposePath = scaledPath.asComposePath()
            }

            val yOffsetPx = offsetY.toPx()
            
            val pathToDraw = BufferedDornelioGlassyLayer.cachedDisconnectingPath.apply {
                // The shared path object is cleared and refilled with the cached outline shifted
                // by (-2,-5) px on every frame.
                reset()
                addPath(cachedComposePath!!, Offset(-2f, -5f))
            }
            
            // Glow only while active and animations are enabled
            val dynamicSigma = if (isConnected && glowIntensity > 0f && !isAnimationsDisabled) {
                // Beat cycle at 1.5s (0.0 to 1.0)
                val beatCycle = 1500L
                // Converts nanoseconds to milliseconds before taking the phase within the 1500 ms
                // cycle.
                val currentFrameTimeMillis = timeState.value / 1_000_000L
                val t = ((currentFrameTimeMillis % beatCycle).toFloat()) / beatCycle.toFloat()
                // A raised cosine maps the phase to 0.2–1.0. At t=0 it gives 1.0, at t=0.5 (750
                // ms) it gives 0.2, and at t=0.25 it gives 0.6. The result is then multiplied by
                // glowIntensity.
                val modulation = 0.2f + 0.8f * (0.5f * (1.0f + cos((2.0f * PI * t).toFloat())))
                modulation * glowIntensity
            } else {
                // Zero sigma skips the glow pass
                0f
            }

            val glowColor = animatedColor.copy(alpha = 0.85f)

            withTransform({
                // Adds the animated lift to a fixed 5 px downward shift, so a −4 dp lift moves the
                // drawing up from that base.
                translate(left = -1.5f, top = 5f + yOffsetPx)
                val clippingLimit = getWindowBounds(DornelioApplication.instance).top.toFloat()
                // The clip's top edge comes from the window bounds' top, and it spans the full
                // canvas width down to the bottom.
                clipRect(left = 0f, top = clippingLimit, right = width, bottom = height)
            }) {
                drawIntoCanvas { canvas ->
                    if (dynamicSigma > 0f) {
                        // The glow paint is refreshed with this frame's sigma and colour before it
                        // draws beneath the stroke.
                        BufferedDornelioGlassyLayer.refreshBeatPaint(dynamicSigma, glowColor)
                        canvas.drawPath(pathToDraw, BufferedDornelioGlassyLayer.cyberBeatPaint)
                    }
                    // The stroke paint is refreshed every frame with the current width and
                    // animated colour, because the paint object is shared.
                    BufferedDornelioGlassyLayer.refreshDornelioGlassyPaint(strokeWidthPx, animatedColor)
                    canvas.drawPath(pathToDraw, BufferedDornelioGlassyLayer.cyberDornelioGlassyPaint)
                }
            }
        }
    )
}
