/*
 * Draws an animated cloud icon whose look follows a four-value connection state, on a Compose
 * Canvas. A frame-clock producer yields an elapsed time that pauses when the lifecycle leaves the
 * foreground or the animation preference is on. Spring and tween animations smooth the
 * state-driven scale, body alpha and vertical lift, and a one-shot Animatable plays a ring burst
 * on entering CONNECTED. Each frame, the draw lambda turns the time into bob, shake and flicker
 * offsets, draws rings and particles in canvas pixels, then draws the two parsed vector paths in
 * path units. drawKineticParticles holds the per-state particle motion.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.VpnUiState
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// SVG path data of the cloud shape
private const val CLOUD_MAIN_BODY_SVG = "M 16.5088 16.8447 c 0.1475 -0.5068 0.0908 -0.9707 -0.1553 -1.3154 c -0.2246 -0.3164 -0.6045 -0.499 -1.0615 -0.5205 l -8.6592 -0.1123 a 0.1559 0.1559 0 0 1 -0.1333 -0.0713 c -0.0283 -0.042 -0.0351 -0.0986 -0.021 -0.1553 c 0.0278 -0.084 0.1123 -0.1484 0.2036 -0.1562 l 8.7359 -0.1123 c 1.0351 -0.0489 2.1601 -0.8868 2.5537 -1.9136 l 0.499 -1.3013 c 0.0215 -0.0561 0.0293 -0.1128 0.0147 -0.168 c -0.5625 -2.5463 -2.835 -4.4453 -5.5499 -4.4453 c -2.5039 0 -4.6284 1.6177 -5.3876 3.8614 c -0.4927 -0.3658 -1.1187 -0.5625 -1.794 -0.499 c -1.2026 0.119 -2.1665 1.083 -2.2861 2.2856 c -0.0283 0.31 -0.0069 0.6128 0.0635 0.894 C 1.5683 13.171 0 14.7754 0 16.752 c 0 0.1748 0.0142 0.3515 0.0352 0.5273 c 0.0141 0.083 0.0844 0.1475 0.1689 0.1475 h 15.9814 c 0.0909 0 0.1758 -0.0645 0.2032 -0.1553 l 0.12 -0.4268 z"
/**
 * Second path of the cloud; its bounds are merged with the main body's, and it always gets the
 * lighter color or brush of each pair drawn below.
 */
private const val CLOUD_RIGHT_WING_SVG = "M 19.2656 11.2813 c -0.0771 0 -0.1611 0 -0.2383 0.0112 c -0.0566 0 -0.1054 0.0415 -0.127 0.0976 l -0.3378 1.1744 c -0.1475 0.5068 -0.0918 0.9707 0.1543 1.3164 c 0.2256 0.3164 0.6055 0.498 1.0625 0.5195 l 1.8437 0.1133 c 0.0557 0 0.1055 0.0263 0.1329 0.0703 c 0.0283 0.043 0.0351 0.1074 0.0214 0.1562 c -0.0283 0.084 -0.1132 0.1485 -0.204 0.1553 l -1.921 0.1123 c -1.041 0.0488 -2.1582 0.8867 -2.5527 1.914 l -0.1406 0.3585 c -0.0283 0.0713 0.0215 0.1416 0.0986 0.1416 h 6.5977 c 0.0771 0 0.1474 -0.0489 0.169 -0.126 c 0.1122 -0.4082 0.1757 -0.837 0.1757 -1.2803 c 0 -2.6025 -2.125 -4.727 -4.7344 -4.727 z"

/**
 * Shared accent pair; the main body path and odd-numbered particles use this one, the right wing
 * and even-numbered particles use CF_FUEL_GOLD.
 */
private val CF_FUEL_ORANGE = Color(0xFFF6821F)
private val CF_FUEL_GOLD = Color(0xFFFBAD41)

/**
 * Renders the cloud into whatever size the modifier gives; all geometry scales from the smaller
 * canvas side, so a square modifier keeps the proportions used below.
 */
@Composable
fun AnimatedWarpCloud(
    protocolColors: ProtocolColors,
    state: VpnUiState = VpnUiState.CONNECTED,
    strokeWidthDp: Float = 1.5f,
    modifier: Modifier = Modifier
) {
    val app = com.dornelio.tgproxy.DornelioApplication.instance
    val density = LocalDensity.current

    // Tracks whether the app is in the foreground so the frame clock can pause
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Starts true, so the clock runs before the first lifecycle event arrives; it is kept as a
    // State so produceState can use its value as a restart key.
    val isAppResumedState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(true) }
    // Keyed on the owner, so a new owner unregisters the old observer and registers on the new
    // lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Both pause and stop set the flag to false; the later event in each pair just
                // writes the same value again.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    isAppResumedState.value = false
                }
                Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> {
                    isAppResumedState.value = true
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding this composition's
        // state after the cloud leaves the screen.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // User preference that turns animations off
    val animationsDisabled by app.prefsManager.animationsDisabledFlow.collectAsState()

    // Elapsed frame time; stops while the app is paused or animations are disabled
    val globalTimeState = produceState(initialValue = 0L, isAppResumedState.value, animationsDisabled) {
        if (isAppResumedState.value && !animationsDisabled) {
            // Subtracting the current value makes time resume from where it paused instead of
            // jumping; after 3 s of running, a restart sets startNano 3e9 ns behind now.
            val startNano = System.nanoTime() - value
            while (isAppResumedState.value && !animationsDisabled) {
                // Suspends until the next frame, so the value advances once per frame and only
                // while frames are produced.
                androidx.compose.runtime.withFrameNanos { nano ->
                    value = nano - startNano
                }
            }
        }
    }

    // Scale multiplier on top of the fit-to-canvas factor; CONNECTING shrinks to 0.88, while the
    // two idle-ish states share 0.94.
    val targetScale = when (state) {
        VpnUiState.DISCONNECTED -> 0.94f
        VpnUiState.CONNECTING -> 0.88f
        VpnUiState.CONNECTED -> 1.0f
        VpnUiState.DISCONNECTING -> 0.94f
    }
    // Damping below 1 lets the spring overshoot slightly, giving a small bounce when the state
    // changes.
    val animatedScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 400f),
        label = "warpCloudScale"
    )

    // Scales the halo and CONNECTING fill alpha; the DISCONNECTED target of 0 matters little
    // because those layers are skipped in that state.
    val targetAlpha = when (state) {
        VpnUiState.DISCONNECTED -> 0f
        VpnUiState.CONNECTING -> 0.78f
        VpnUiState.CONNECTED -> 1.0f
        VpnUiState.DISCONNECTING -> 0.4f
    }
    val animatedAlpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(450, easing = androidx.compose.animation.core.FastOutSlowInEasing),
        label = "warpBodyAlpha"
    )

    // Vertical lift of the cloud per state
    val targetOffsetDpVert = when (state) {
        VpnUiState.DISCONNECTED -> 0.dp
        VpnUiState.CONNECTING -> (-3f).dp
        VpnUiState.CONNECTED -> (-1.5f).dp
        VpnUiState.DISCONNECTING -> (-0.5f).dp
    }
    // Read during composition, so the spring recomposes this function each frame until it settles.
    val animatedOffsetDpVert by animateDpAsState(
        targetValue = targetOffsetDpVert,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 200f),
        label = "warpVerticalLift"
    )

    // Shockwave ring when the connection gets established
    val shockwaveAnim = androidx.compose.runtime.remember { Animatable(0f) }
    // Remembers the state from the previous effect run, which lets the effect tell which state it
    // came from.
    val prevState = androidx.compose.runtime.remember { mutableStateOf(state) }
    // Restarting on each state change cancels any burst in progress; the burst runs only on
    // DISCONNECTED or CONNECTING to CONNECTED. A first composition already in CONNECTED compares
    // CONNECTED to itself and plays nothing.
    LaunchedEffect(state) {
        if ((prevState.value == VpnUiState.CONNECTING || prevState.value == VpnUiState.DISCONNECTED) && state == VpnUiState.CONNECTED) {
            shockwaveAnim.snapTo(0f)
            shockwaveAnim.animateTo(1f, tween(650, easing = androidx.compose.animation.core.FastOutSlowInEasing))
        } else if (state != VpnUiState.CONNECTED) {
            // Leaving CONNECTED clears the ring so a later reconnect starts from zero; finishing
            // at 1 also hides it, as the draw code needs 0 < progress < 1.
            shockwaveAnim.snapTo(0f)
        }
        prevState.value = state
    }

    // Parsed once per composition instance; the paths stay in the SVG's own coordinate units and
    // are mapped onto the canvas by the transform below.
    val rawMainPath = androidx.compose.runtime.remember { PathParser.createPathFromPathData(CLOUD_MAIN_BODY_SVG).asComposePath() }
    val rawRightPath = androidx.compose.runtime.remember { PathParser.createPathFromPathData(CLOUD_RIGHT_WING_SVG).asComposePath() }

    // Union of both path bounds, so the two shapes are centred and scaled as one figure; the
    // gradients below also span these bounds.
    val pathBounds = androidx.compose.runtime.remember(rawMainPath, rawRightPath) {
        val mB = rawMainPath.getBounds()
        val rB = rawRightPath.getBounds()
        androidx.compose.ui.geometry.Rect(
            minOf(mB.left, rB.left),
            minOf(mB.top, rB.top),
            maxOf(mB.right, rB.right),
            maxOf(mB.bottom, rB.bottom)
        )
    }

    // 22 particles spread evenly around the circle
    val particles = androidx.compose.runtime.remember {
        // Values cycle with the index modulo 5, 4 and 3; for idx 7: angle 7·2π/22 ≈ 2.0 rad, speed
        // 0.75+2·0.22 = 1.19, radius fraction 0.65+3·0.12 = 1.01, size 1.6+1·0.7 = 2.3. Ranges:
        // speed 0.75–1.63, fraction 0.65–1.01, size 1.6–3.0.
        List(22) { idx ->
            WarpEnergyParticle(
                id = idx,
                initialAngleRad = (idx * (2.0 * kotlin.math.PI / 22)).toFloat(),
                speedFactor = 0.75f + (idx % 5) * 0.22f,
                baseRadiusFraction = 0.65f + (idx % 4) * 0.12f,
                sizePx = 1.6f + (idx % 3) * 0.7f
            )
        }
    }

    // Fixed pixel widths for the ring strokes and the halo; they are recomputed only when density
    // changes.
    val strokeWidthPx = androidx.compose.runtime.remember(density) { with(density) { 1.6f.dp.toPx() } }
    val haloStrokeWidthPx = androidx.compose.runtime.remember(density) { with(density) { 5.5f.dp.toPx() } }

    // Converted in composition because the animated Dp is read there; the draw lambda then only
    // adds pixels.
    val physicalYOffsetPx = with(density) { animatedOffsetDpVert.toPx() }

    // Vertical gradients spanning the cloud bounds
    val cloudMainGradient = androidx.compose.runtime.remember(pathBounds) {
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFFFA8926), 
                Color(0xFFF37517)
            ),
            startY = pathBounds.top,
            endY = pathBounds.bottom
        )
    }
    val rightWingHighlights = androidx.compose.runtime.remember(pathBounds) {
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFFFCB54C), 
                Color(0xFFFA9F30)
            ),
            startY = pathBounds.top,
            endY = pathBounds.bottom
        )
    }

    // Transparent edges with a 0.2 white middle give a soft band rather than a hard-edged stripe.
    val scanlineSweepWhite = androidx.compose.runtime.remember {
        listOf(Color.White.copy(alpha = 0f), Color.White.copy(alpha = 0.2f), Color.White.copy(alpha = 0f))
    }

    // The time state is read inside this draw lambda, so each new frame value redraws the canvas
    // without recomposing the function.
    Canvas(modifier = modifier) {
        // With animations off, time stays 0: every sine term is 0, particles freeze at their start
        // positions and the CONNECTED halo sits at 0.24 times alpha.
        val globalTimeSeconds = if (!animationsDisabled) {
            globalTimeState.value.toFloat() / 1_000_000_000f
        } else {
            0f
        }

        val baseResolutionMinDim = Size(size.width, size.height).minDimension
        val originCenterX = size.width / 2f
        val originCenterY = size.height / 2f

        // Gentle bobbing while disconnected
        val breatheOffsetY = if (state == VpnUiState.DISCONNECTED) {
            // Amplitude is 1.2% of the smaller side, e.g. ±2.4 px on a 200 px canvas, with period
            // 2π/1.5 ≈ 4.2 s.
            kotlin.math.sin(globalTimeSeconds * 1.5f) * (baseResolutionMinDim * 0.012f)
        } else {
            0f
        }

        // Same amplitude as the bob but faster, a period of about 3.1 s.
        val zeroGravityDriftY = if (state == VpnUiState.CONNECTED) {
            kotlin.math.sin(globalTimeSeconds * 2.0f) * (baseResolutionMinDim * 0.012f)
        } else {
            0f
        }

        // Shake, scale pulse and flicker while connecting
        val struggleOffsetX: Float
        val struggleScaleModifier: Float
        val struggleOffsetY: Float
        val struggleFlickerAlpha: Float

        if (state == VpnUiState.CONNECTING) {
            val tension = 1.0f
            // Different x and y frequencies (54 and 46 rad/s) keep the shake from tracing a fixed
            // line; amplitudes are 1.5% and 1.1% of the smaller side.
            struggleOffsetX = kotlin.math.sin(globalTimeSeconds * 54f) * (baseResolutionMinDim * 0.015f) * tension
            struggleOffsetY = kotlin.math.cos(globalTimeSeconds * 46f) * (baseResolutionMinDim * 0.011f) * tension
            
            // Swell for 60% of each 1.5 s cycle, then shrink slightly
            val cycleBase = 1.5f
            // localPhase runs 0 to 1 each 1.5 s; at t = 0.45 s, phase 0.3 gives t = 0.5 and +0.12,
            // and at t = 1.2 s, phase 0.8 gives −0.04.
            val localPhase = (globalTimeSeconds % cycleBase) / cycleBase
            struggleScaleModifier = if (localPhase < 0.6f) {
                val t = localPhase / 0.6f
                kotlin.math.sin(t * kotlin.math.PI.toFloat()) * 0.12f
            } else {
                val t = (localPhase - 0.6f) / 0.4f
                -kotlin.math.sin(t * kotlin.math.PI.toFloat()) * 0.04f
            }

            // The product of two sines lies in −1..1, so the pulse spans 0.10..1.00; the clamp
            // lifts the low end to 0.2 so the cloud never fully vanishes.
            val fluctPulse = (kotlin.math.sin(globalTimeSeconds * 32f) * 0.45f * kotlin.math.sin(globalTimeSeconds * 22f) + 0.55f)
            struggleFlickerAlpha = fluctPulse.coerceIn(0.2f, 1.0f)
        } else {
            // Neutral values make the later sums and products leave position, scale and alpha
            // unchanged outside CONNECTING.
            struggleOffsetX = 0f
            struggleOffsetY = 0f
            struggleScaleModifier = 0f
            struggleFlickerAlpha = 1f
        }

        val finalOriginX = originCenterX + struggleOffsetX
        // Every vertical effect is added onto the canvas centre here, so the rings, particles and
        // cloud all move together.
        val finalOriginY = originCenterY + physicalYOffsetPx + breatheOffsetY + zeroGravityDriftY + struggleOffsetY

        // The cloud takes 72% of the smaller canvas side
        val targetDisplaySize = baseResolutionMinDim * 0.72f
        // Fits by width only; a 200×300 canvas gives min side 200 and a target of 144 px, so the
        // path is multiplied by 144 over its bounds width.
        val renderScaleFactor = targetDisplaySize / pathBounds.width

        // The connecting pulse is added to the state scale before the fit factor, e.g. (0.88 +
        // 0.12)·fit at the peak.
        val combinedScale = (animatedScale + struggleScaleModifier) * renderScaleFactor

        // Expanding shockwave rings
        val shockProgress = shockwaveAnim.value
        if (shockProgress > 0f && shockProgress < 1.0f) {
            // Grows from 22% to 57% of the smaller side; at progress 0.5 on a 200 px canvas the
            // radius is 44 + 35 = 79 px with alpha 0.375.
            val ringRadius = (baseResolutionMinDim * 0.22f) + (baseResolutionMinDim * 0.35f * shockProgress)
            val alphaDissorder = (1.0f - shockProgress) * 0.75f
            
            // The outer ring's stroke thins from 1.5× to 0.75× the base width as progress goes
            // from 0 to 1.
            drawCircle(
                color = CF_FUEL_GOLD.copy(alpha = alphaDissorder.coerceIn(0f, 1f)),
                radius = ringRadius,
                center = androidx.compose.ui.geometry.Offset(finalOriginX, finalOriginY),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = strokeWidthPx * 1.5f * (1.0f - shockProgress * 0.5f))
            )
            // The inner ring sits at 82% of the outer radius with 45% of its alpha; the values
            // stay in 0..0.34 because progress is strictly between 0 and 1.
            drawCircle(
                color = CF_FUEL_ORANGE.copy(alpha = alphaDissorder * 0.45f),
                radius = ringRadius * 0.82f,
                center = androidx.compose.ui.geometry.Offset(finalOriginX, finalOriginY),
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = strokeWidthPx * 0.8f)
            )
        }

        // Particles around the cloud
        drawKineticParticles(
            scope = this,
            particles = particles,
            t = globalTimeSeconds,
            state = state,
            cx = finalOriginX,
            cy = finalOriginY,
            size = baseResolutionMinDim,
            protocolColors = protocolColors
        )

        // This translate changes the canvas transform for the rest of the draw block, which is why
        // it is reversed after the cloud is drawn.
        with(drawContext.transform) {
            translate(finalOriginX, finalOriginY)

            // Applied in order: a path point p lands at origin + scale·(p − center), so the centre
            // of the combined bounds sits exactly on the moving origin.
            this@Canvas.withTransform({
                scale(scaleX = combinedScale, scaleY = combinedScale, pivot = androidx.compose.ui.geometry.Offset.Zero)
                translate(left = -pathBounds.center.x, top = -pathBounds.center.y)
            }) {
                // Glow outline
                if (state == VpnUiState.CONNECTED || state == VpnUiState.CONNECTING) {
                    // In CONNECTED the halo alpha swings 0.16..0.32 over about 2.9 s; in
                    // CONNECTING it is 0.2·flicker, so 0.04..0.2 before animatedAlpha.
                    val haloDynamicAlpha = if (state == VpnUiState.CONNECTED) {
                        (0.24f + kotlin.math.sin(globalTimeSeconds * 2.2f) * 0.08f) * animatedAlpha
                    } else {
                        (animatedAlpha * (0.2f * struggleFlickerAlpha))
                    }
                    // Dividing by the path scale cancels the transform, so the halo is 5.5 dp on
                    // screen whatever the cloud size.
                    val strokeHalo = androidx.compose.ui.graphics.drawscope.Stroke(
                        width = haloStrokeWidthPx / combinedScale,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                    drawPath(rawMainPath, color = CF_FUEL_ORANGE.copy(alpha = haloDynamicAlpha), style = strokeHalo)
                    drawPath(rawRightPath, color = CF_FUEL_GOLD.copy(alpha = haloDynamicAlpha), style = strokeHalo)
                }

                when (state) {
                    VpnUiState.DISCONNECTED -> {
                        // Disconnected state contains no background fill shapes
                    }
                    VpnUiState.CONNECTING -> {
                        // Flicker 0.2..1 maps to 0.72..1 of animatedAlpha; the clamp keeps at
                        // least 0.2, and both fills then take 85% of it.
                        val targetStressAlpha = (animatedAlpha * (0.65f + 0.35f * struggleFlickerAlpha)).coerceIn(0.2f, 1.0f)
                        drawPath(rawMainPath, color = CF_FUEL_ORANGE.copy(alpha = targetStressAlpha * 0.85f))
                        drawPath(rawRightPath, color = CF_FUEL_GOLD.copy(alpha = targetStressAlpha * 0.85f))
                    }
                    // DISCONNECTING reuses the connected gradients without animatedAlpha, so its
                    // fill stays fully opaque.
                    VpnUiState.CONNECTED, VpnUiState.DISCONNECTING -> {
                        drawPath(rawMainPath, brush = cloudMainGradient)
                        drawPath(rawRightPath, brush = rightWingHighlights)
                    }
                }

                when (state) {
                    VpnUiState.DISCONNECTED -> {
                        // Outline widths are all given in dp from strokeWidthDp and divided by the
                        // scale; with 1.5 they are 1.5 dp here, 1.875 dp while connecting and
                        // 1.275 dp when connected.
                        val disconnectedStrokeSize = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = strokeWidthDp.dp.toPx() / combinedScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                        // The outline is the only cloud layer in this state, since no halo or fill
                        // is drawn.
                        drawPath(rawMainPath, color = Color(0x66FFFFFF), style = disconnectedStrokeSize)
                        drawPath(rawRightPath, color = Color(0x66FFFFFF), style = disconnectedStrokeSize)
                    }
                    VpnUiState.CONNECTING -> {
                        val stressStrokeStyle = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = (strokeWidthDp.dp * 1.25f).toPx() / combinedScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                        drawPath(rawMainPath, color = CF_FUEL_ORANGE, style = stressStrokeStyle)
                        drawPath(rawRightPath, color = CF_FUEL_GOLD, style = stressStrokeStyle)
                    }
                    VpnUiState.CONNECTED, VpnUiState.DISCONNECTING -> {
                        val normalRimStyle = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = (strokeWidthDp * 0.85f).dp.toPx() / combinedScale,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                        drawPath(rawMainPath, color = Color(0xFFFFA24A).copy(alpha = 0.65f), style = normalRimStyle)
                        drawPath(rawRightPath, color = Color(0xFFFFD48A).copy(alpha = 0.7f), style = normalRimStyle)
                    }
                }

                // Sheen sweeping across the cloud
                if (state == VpnUiState.CONNECTED) {
                    // The band crosses the bounds, padded by 4 path units each side, once every
                    // 3.6 s; at t = 1.8 s it is at the middle.
                    val scanDurationCycle = 3.6f
                    val activeCycleScan = (globalTimeSeconds % scanDurationCycle) / scanDurationCycle
                    val beginBoundaryX = pathBounds.left - 4f
                    val endBoundaryX = pathBounds.right + 4f
                    val scanlineCenterX = beginBoundaryX + (endBoundaryX - beginBoundaryX) * activeCycleScan
                    
                    // Start and end are 5 path units apart horizontally but span the full height,
                    // so the band runs diagonally across the shape.
                    val scanlineGradient = Brush.linearGradient(
                        colors = scanlineSweepWhite,
                        start = androidx.compose.ui.geometry.Offset(scanlineCenterX - 2.5f, pathBounds.top),
                        end = androidx.compose.ui.geometry.Offset(scanlineCenterX + 2.5f, pathBounds.bottom)
                    )
                    drawPath(rawMainPath, brush = scanlineGradient)
                    drawPath(rawRightPath, brush = scanlineGradient)
                }
            }

            // Undoes the earlier translate so the canvas transform is back to its state before
            // this block.
            translate(-finalOriginX, -finalOriginY)
        }
    }
}

/**
 * Draws a different particle effect per state around (cx, cy); size is the smaller canvas side in
 * pixels, and the state branches index particles up to 7, so the list must hold at least 8.
 */
private fun drawKineticParticles(
    scope: androidx.compose.ui.graphics.drawscope.DrawScope,
    particles: List<WarpEnergyParticle>,
    t: Float,
    state: VpnUiState,
    cx: Float,
    cy: Float,
    size: Float,
    protocolColors: ProtocolColors
) {
    // Base orbit radius, 46% of the smaller side, used by the spiral and the slow drift.
    val sizeRad = size * 0.46f

    when (state) {
        VpnUiState.DISCONNECTED -> {
            // Faint vapour rising upwards
            val ashCount = 4
            for (i in 0 until ashCount) {
                val p = particles[i]
                val periodSmoke = 4.2f
                // Each of the four puffs is offset by 1.2 s of phase; progress repeats every
                // 4.2/0.38 ≈ 11 s of time.
                val progress = ((t * 0.38f + i * 1.2f) % periodSmoke) / periodSmoke // 0..1
                // Rises from 12% below the centre to 18% above it over one cycle, then jumps back
                // to the bottom.
                val ascentY = cy + size * 0.12f - size * 0.30f * progress
                val driftOffsetX = cx + kotlin.math.sin(progress * 2.0f * kotlin.math.PI.toFloat() + i) * (size * 0.16f)
                // Fades in and out with a peak of 0.2 at mid-rise, so the reset to the bottom
                // happens at zero alpha.
                val thinningAlpha = (kotlin.math.sin(progress * kotlin.math.PI.toFloat()) * 0.20f).coerceAtLeast(0f)
                
                scope.drawCircle(
                    color = Color(0x3590A4AE).copy(alpha = thinningAlpha),
                    radius = p.sizePx * 2.0f,
                    center = androidx.compose.ui.geometry.Offset(driftOffsetX, ascentY)
                )
            }
        }
        VpnUiState.CONNECTING -> {
            // Particles spiralling inwards
            val period = 1.2f
            for (p in particles) {
                // Faster particles finish a cycle sooner, e.g. speed 0.75 gives 1.6 s and 1.63
                // gives about 0.74 s.
                val particlePeriod = period / p.speedFactor
                // Runs from 0 to 1, then starts over
                val norm = ((t + p.id * 0.16f) % particlePeriod) / particlePeriod
                val inward = 1.0f - norm
                // Radius shrinks linearly from the full base radius to 0 while the angle turns 1.8
                // rad, giving the inward spiral.
                val rIncome = sizeRad * inward
                val spiralAngle = p.initialAngleRad + norm * 1.8f
                
                val targetX = cx + kotlin.math.cos(spiralAngle) * rIncome * p.baseRadiusFraction
                val targetY = cy + kotlin.math.sin(spiralAngle) * rIncome * p.baseRadiusFraction
                
                // Alpha goes from 0.6 at the outer edge to 1 at the centre, so the 0.25 floor
                // never applies.
                val pAlpha = (1.0f - inward * 0.40f).coerceIn(0.25f, 1.0f)
                val cInd = if (p.id % 2 == 0) CF_FUEL_GOLD else CF_FUEL_ORANGE
                
                // Head of particle (spark)
                scope.drawCircle(
                    color = cInd.copy(alpha = pAlpha),
                    radius = p.sizePx * 1.25f,
                    center = androidx.compose.ui.geometry.Offset(targetX, targetY)
                )
                
                // Trailing streak
                val trailLength = (14f * (1.0f - inward)).coerceAtLeast(3.0f)
                // Adding π points the tail from the head back toward the centre, turned a further
                // 0.2 rad.
                val tailEndX = targetX + kotlin.math.cos(spiralAngle + kotlin.math.PI.toFloat() - 0.2f) * trailLength
                val tailEndY = targetY + kotlin.math.sin(spiralAngle + kotlin.math.PI.toFloat() - 0.2f) * trailLength
                
                scope.drawLine(
                    color = cInd.copy(alpha = pAlpha * 0.5f),
                    start = androidx.compose.ui.geometry.Offset(targetX, targetY),
                    end = androidx.compose.ui.geometry.Offset(tailEndX, tailEndY),
                    strokeWidth = 1.6f,
                    cap = StrokeCap.Round
                )
            }
        }
        VpnUiState.CONNECTED -> {
            // Sparks orbiting the cloud
            val sparkCount = 8
            for (i in 0 until sparkCount) {
                val p = particles[i]
                // Three orbit radii, 42%, 46% and 50% of the smaller side, picked by index modulo
                // 3.
                val externalRadius = size * (0.42f + (i % 3) * 0.04f)
                // Even sparks turn at 0.65 rad/s and odd ones at 1.0 rad/s; they start at angles 0
                // to about 2.0 rad, the first eight slots of the 22-way split.
                val spinAngleStep = p.initialAngleRad + t * (0.65f + (i % 2) * 0.35f)
                
                val activeSparkX = cx + kotlin.math.cos(spinAngleStep) * externalRadius
                val activeSparkY = cy + kotlin.math.sin(spinAngleStep) * externalRadius
                
                val sparkColor = if (i % 2 == 0) CF_FUEL_GOLD else CF_FUEL_ORANGE
                
                // Soft glow with a bright core
                scope.drawCircle(color = sparkColor.copy(alpha = 0.35f), radius = p.sizePx * 2.2f, center = androidx.compose.ui.geometry.Offset(activeSparkX, activeSparkY))
                // A small white core over a larger tinted disc of 35% alpha forms each spark.
                scope.drawCircle(color = Color.White.copy(alpha = 0.95f), radius = p.sizePx * 0.85f, center = androidx.compose.ui.geometry.Offset(activeSparkX, activeSparkY))
            }
        }
        VpnUiState.DISCONNECTING -> {
            // A few slowly drifting particles
            val secondaryParticles = 6
            for (i in 0 until secondaryParticles) {
                val p = particles[i]
                // Radii alternate between 50% and 70% of the base radius, i.e. 23% or 32% of the
                // smaller side.
                val externalRadius = sizeRad * (0.50f + (i % 2) * 0.20f)
                // Every particle turns at the same 0.3 rad/s, so the six keep their spacing as a
                // rigid group.
                val spinAngleStep = p.initialAngleRad + t * 0.30f
                
                val activeX = cx + kotlin.math.cos(spinAngleStep) * externalRadius
                val activeY = cy + kotlin.math.sin(spinAngleStep) * externalRadius
                
                scope.drawCircle(color = Color(0x60F6821F), radius = p.sizePx, center = androidx.compose.ui.geometry.Offset(activeX, activeY))
            }
        }
    }
}
