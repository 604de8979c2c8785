/*
 * Draws an SVG-style path on a Canvas whose stroke colour and vertical lift follow the proxy
 * connection state, animated by tween and spring. A shared frame clock feeds an elapsed-time value
 * into the drawing, and it pauses while the app is paused or animations are disabled in
 * preferences. The composable collects the clock, colour, lift, stroke width and path caches, then
 * hands them as State objects to drawAnimatedButton, which keeps the drawing's reads out of this
 * composable's composition body.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.ui.AnimatedWarpGliderDispose
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import com.dornelio.tgproxy.ui.theme.ProtocolColors

// Animated vector button: tracks whether the app is resumed and whether
// animations are disabled, drives a time value per frame, animates the stroke
// colour and lift, and draws the path on a canvas.
@Composable
fun AnimatedDynamicVectorButton(
    pathData: String,
    state: ProxyUiState,
    protocolColors: ProtocolColors? = null,
    strokeWidthDp: Float = 2f,
    glowIntensity: Float = 1.0f,
    modifier: Modifier = Modifier
) {
    // The lift/hover/shake clock is shared with AnimatedWarpGlider.
    val (timeState, isAnimationsDisabledState) = rememberButtonClock()

    val defaultColors = LocalProtocolColors.current
    // An explicitly passed palette wins; otherwise the theme's CompositionLocal palette is used.
    val protoColors = protocolColors ?: defaultColors

    // Each of the four states picks a target, and the tween below fades between targets when the
    // state changes.
    val targetStrokeColor = when (state) {
        ProxyUiState.CONNECTED -> protoColors.primary
        ProxyUiState.CONNECTING -> protoColors.light
        ProxyUiState.DISCONNECTING -> protoColors.primary.copy(alpha = 0.6f)
        ProxyUiState.DISCONNECTED -> protoColors.primary.copy(alpha = 0.8f)
    }

    val animatedColor = animateColorAsState(
        targetValue = targetStrokeColor,
        animationSpec = tween(450, easing = FastOutSlowInEasing),
        label = "dynamicVectorColor"
    )

    // Negative offsets lift the icon upward; CONNECTING lifts highest at -3.5dp and DISCONNECTING
    // lowest at -0.5dp.
    val targetLiftDp = when (state) {
        ProxyUiState.CONNECTED -> (-2f).dp
        ProxyUiState.CONNECTING -> (-3.5f).dp
        ProxyUiState.DISCONNECTING -> (-0.5f).dp
        ProxyUiState.DISCONNECTED -> (-1f).dp
    }

    // A spring with damping 0.85 settles with only a slight overshoot, and it retargets from its
    // current value if the state changes mid-motion.
    val animatedLiftDp = animateDpAsState(
        targetValue = targetLiftDp,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 200f),
        label = "dynamicVectorLift"
    )

    val density = LocalDensity.current
    // Keyed on density and width, so the px value is recomputed only when either changes; for
    // example 2dp at density 3 gives 6px.
    val strokeWidthPx = remember(density, strokeWidthDp) {
        with(density) { strokeWidthDp.dp.toPx() }
    }

    // These holders survive recomposition and are handed to the draw code, so a built Path can be
    // reused across frames and sizes.
    val cachedWidth = remember { mutableStateOf(0f) }
    val cachedHeight = remember { mutableStateOf(0f) }
    val cachedPathData = remember { mutableStateOf<String?>("") }
    val cachedComposePath = remember { mutableStateOf<Path?>(null) }

    Canvas(modifier = modifier) {
        drawAnimatedButton(
            time = timeState,
            uiState = state,
            iconPathData = pathData,
            animatedLift = animatedLiftDp,
            disableAnimations = isAnimationsDisabledState,
            cachedComposePath = cachedComposePath,
            cachedWidth = cachedWidth,
            cachedHeight = cachedHeight,
            cachedPathData = cachedPathData,
            connectBlend = glowIntensity,
            strokeWidth = strokeWidthPx,
            strokeColor = animatedColor,
        )
    }
}

/**
 * The frame clock of the animated central buttons: elapsed nanoseconds while the app is resumed and
 * animations are on, with the animations-disabled state the draw code reads.
 */
@Composable
internal fun rememberButtonClock(): Pair<State<Long>, State<Boolean>> {
    val lifecycleOwner = LocalLifecycleOwner.current
    var isAppResumed by remember { mutableStateOf(true) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START also counts as running, so the clock starts before ON_RESUME arrives;
                // the flag starts true so the first composition animates at once.
                Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> isAppResumed = true
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> isAppResumed = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression of the effect, this call's result is what Compose runs when the
        // lifecycle owner changes or the composable leaves.
        AnimatedWarpGliderDispose(lifecycleOwner, observer)
    }

    val app = DornelioApplication.instance

    // Collected as State so a preference change recomposes and restarts the clock below through
    // its keys.
    val isAnimationsDisabledState = app.prefsManager.animationsDisabledFlow.collectAsState()
    val isAnimationsDisabled by isAnimationsDisabledState

    // Elapsed animation time in nanoseconds, advanced every frame while the app is resumed
    val timeState = produceState(initialValue = 0L, isAppResumed, isAnimationsDisabled) {
        if (isAppResumed && !isAnimationsDisabled) {
            // Subtracting the existing value makes time continue instead of restarting: paused at
            // 5s, on relaunch startTime is now minus 5s, so the first frame reads about 5s.
            val startTime = System.nanoTime() - value
            while (isAppResumed && !isAnimationsDisabled) {
                withFrameNanos { frameTimeNanos ->
                    value = frameTimeNanos - startTime
                }
            }
        }
    }
    // The disabled state is returned too so the draw code can read it without collecting the
    // preference again.
    return timeState to isAnimationsDisabledState
}
