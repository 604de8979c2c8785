/*
 * Draws the glider outline on a Canvas and moves it up and down according to the proxy state. Two
 * animated values follow the state: a colour and a lift offset. The hover and shake come from the
 * button clock, which is read inside the draw block on every frame. The outline is parsed and
 * scaled once for each canvas size and kept in remembered state between frames. Each frame shifts
 * the path by the lift plus the hover plus the shake, then strokes it.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.ui.icon.rememberButtonClock
import com.dornelio.tgproxy.ui.icon.CentralButtonPresets
import com.dornelio.tgproxy.ui.icon.SvgPathDataParser
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.rememberAnimatedProtocolColors
import kotlin.math.sin

/**
 * The "warp_glider" preset of the proxy central button: the glider outline of
 * CentralButtonPresets.WARP_GLIDER_VECTOR, lifted, hovering and glowing by connection state.
 * Without explicit colours it takes the SOCKS5 or MTProto palette. The frame clock pauses while the
 * app is in the background or animations are disabled.
 */
@Composable
fun AnimatedWarpGlider(
    state: ProxyUiState,
    isSocks5: Boolean,
    protocolColors: ProtocolColors? = null,
    strokeWidthDp: Float = 1.5f,
    modifier: Modifier = Modifier
) {
    val (timeState, isAnimationsDisabledState) = rememberButtonClock()
    val isAnimationsDisabled by isAnimationsDisabledState

    val colors = protocolColors ?: rememberAnimatedProtocolColors(isSocks5 = isSocks5)
    // Active covers both CONNECTED and CONNECTING; it controls both the hover and the glow stroke.
    val isActive = state == ProxyUiState.CONNECTED || state == ProxyUiState.CONNECTING

    val animatedColor by animateColorAsState(
        targetValue = when (state) {
            ProxyUiState.CONNECTED -> colors.primary
            ProxyUiState.CONNECTING -> colors.light
            ProxyUiState.DISCONNECTING -> colors.primary.copy(alpha = 0.6f)
            ProxyUiState.DISCONNECTED -> colors.primary.copy(alpha = 0.8f)
        },
        animationSpec = tween(450, easing = FastOutSlowInEasing),
        label = "warpGliderColor"
    )
    // A negative dp value moves the glider up, and CONNECTING lifts it highest, at 4 dp; a damping
    // ratio below 1 lets the spring overshoot slightly before it settles.
    val liftDp by animateDpAsState(
        targetValue = when (state) {
            ProxyUiState.CONNECTED -> (-2.5f).dp
            ProxyUiState.CONNECTING -> (-4f).dp
            ProxyUiState.DISCONNECTING -> (-0.5f).dp
            ProxyUiState.DISCONNECTED -> 0.dp
        },
        animationSpec = spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessLow),
        label = "warpGliderLift"
    )

    val density = LocalDensity.current
    // This is recomputed only when the density or the width changes; for example, 1.5 dp at
    // density 2 gives 3 px.
    val strokeWidthPx = remember(density, strokeWidthDp) { with(density) { strokeWidthDp.dp.toPx() } }

    // The scaled outline is rebuilt only when the canvas size changes.
    var cachedSize by remember { mutableStateOf(Size.Zero) }
    var cachedPath by remember { mutableStateOf<Path?>(null) }

    Canvas(modifier = modifier) {
        if (cachedPath == null || cachedSize != size) {
            cachedSize = size
            // The third argument is 12% of the shorter side, so it is 12 for a 200×100 canvas.
            cachedPath = SvgPathDataParser.createScaledComposePath(
                CentralButtonPresets.WARP_GLIDER_VECTOR, size, size.minDimension * 0.12f
            )
        }
        // A null path draws nothing, and because cachedPath stays null the next frame tries the
        // parse again.
        val path = cachedPath ?: return@Canvas

        // Dividing the clock value by 1e9 turns nanoseconds into seconds; with animations disabled
        // t stays at 0, so every sin term is 0 and there is no hover or shake.
        val t = if (isAnimationsDisabled) 0f else timeState.value / 1_000_000_000f
        val dim = size.minDimension
        // Hover while active; a fast shake only while connecting.
        val hover = if (isActive) sin(t * 2f) * dim * 0.02f else 0f
        // sin(t*2) repeats about every 3.1 s and sin(t*36) about every 0.17 s; on a 100 px canvas
        // the hover swings ±2 px and the shake ±0.7 px.
        val shake = if (state == ProxyUiState.CONNECTING) sin(t * 36f) * dim * 0.007f else 0f

        // The offsets add up, so at rest CONNECTED sits 2.5 dp higher plus the current hover.
        translate(top = liftDp.toPx() + hover + shake) {
            if (isActive) {
                // The glow is 2.8 times wider at alpha 0.24 and is drawn first, so the thin main
                // stroke lies on top of it.
                drawPath(
                    path = path,
                    color = animatedColor.copy(alpha = 0.24f),
                    style = Stroke(width = strokeWidthPx * 2.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
            drawPath(
                path = path,
                color = animatedColor,
                style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}
