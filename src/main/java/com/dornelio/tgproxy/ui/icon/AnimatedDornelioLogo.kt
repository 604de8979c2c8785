/*
 * Draws an animated logo of a plane with a cat face, built from fixed SVG path strings, and ties
 * its look to a connection state. Each color and the vertical lift are animated toward a per-state
 * target, so changing `state` causes a smooth transition rather than a jump. A frame-clock loop in
 * `produceState` supplies elapsed time that drives the bobbing, the sonar ring and the rising star
 * particles. That loop is gated by a lifecycle observer and by the animations-disabled preference.
 * The four paths are parsed once, rescaled whenever the canvas size changes, and then drawn at an
 * offset that centres them.
 */
package com.dornelio.tgproxy.ui.icon

import android.graphics.Path
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp
import androidx.core.graphics.PathParser
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.theme.ProtocolColors

/**
 * One star particle. `dx` and `dy` are fractions of the scaled logo size, measured from the canvas
 * centre. `phaseOffset` shifts where the particle starts in its rise cycle, and `speedMultiplier`
 * scales how fast it rises. `sizePx` is `size` converted from dp to pixels for the current
 * density, and the star arms are derived from it.
 */
data class MascotParticle(
    val dx: Float,
    val dy: Float,
    val size: Float,
    val phaseOffset: Float,
    val speedMultiplier: Float,
    val sizePx: Float
)

// ──────────────────────────────────────────────────────────
//  ANIMATED DORNELIO LOGO
// ──────────────────────────────────────────────────────────

/**
 * Draws the Dornelio logo scaled up to fill the available area and animates it
 * according to the connection state.
 */
@Composable
fun AnimatedDornelioLogo(
    state: ProxyUiState,
    protocolColors: ProtocolColors? = null,
    strokeWidthDp: Float = 1.5f,
    glowIntensity: Float = 1f,
    modifier: Modifier = Modifier
) {
    // Pause the time-producing withFrameNanos loop when the app isn't visible.
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    /**
     * Starts as true so the time loop runs on first composition, before any lifecycle event has
     * arrived.
     */
    var isAppResumed by remember { mutableStateOf(true) }
    /**
     * Keyed on the owner so the observer moves to a new owner if it changes. `onDispose` removes
     * it, so a stale observer does not keep writing to this state.
     */
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Pause and stop both set false, and resume and start both set true, so a started
                // but not yet resumed screen still animates.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> isAppResumed = false
                Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> isAppResumed = true
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Battery saver toggle: when on, skip the frame loop entirely. The
    // logo still renders (paths are pre-parsed via remember {}), just static.
    val animationsDisabled by DornelioApplication.instance.prefsManager
        .animationsDisabledFlow
        .collectAsState()

    /**
     * `produceState` cancels and relaunches this block whenever either key changes. The state
     * object itself is kept, so `value` still holds the last elapsed time.
     */
    val timeState = produceState(initialValue = 0L, key1 = isAppResumed, key2 = animationsDisabled) {
        if (isAppResumed && !animationsDisabled) {
            // Offsetting the start by the stored `value` makes time continue rather than restart.
            // For example, paused at 5 s, `startNano` becomes now minus 5e9, so the first frame
            // after resuming reads about 5 s.
            val startNano = System.nanoTime() - value
            // The loop normally ends through coroutine cancellation when a key changes. The
            // condition only stops it if a false value is read first.
            while (isAppResumed && !animationsDisabled) {
                // Suspends until the next frame. Because the Canvas reads `timeState.value` while
                // drawing, each assignment triggers a redraw.
                androidx.compose.runtime.withFrameNanos { frameNano ->
                    value = frameNano - startNano
                }
            }
        }
    }

    val appTheme = com.dornelio.tgproxy.ui.theme.LocalProtocolColors.current
    /**
     * A `protocolColors` argument overrides the theme colors supplied through the composition
     * local.
     */
    val colors = protocolColors ?: appTheme

    /**
     * Gates the bob, the aura glow and the particles.
     */
    val isFlying = state == ProxyUiState.CONNECTED || state == ProxyUiState.CONNECTING
    
    /**
     * Lift in dp that is later added to `top`, so negative values move the logo up. CONNECTING
     * gives the highest lift at 4 dp.
     */
    val floatBoost = when (state) {
        ProxyUiState.CONNECTED -> -2.5f
        ProxyUiState.CONNECTING -> -4.0f
        ProxyUiState.DISCONNECTING -> -0.5f
        ProxyUiState.DISCONNECTED -> 0f
    }
    /**
     * A damping ratio below 1 lets the lift slightly overshoot its target before settling.
     */
    val animatedFloatDp by animateDpAsState(
        targetValue = floatBoost.dp,
        animationSpec = spring(
            dampingRatio = 0.85f,
            stiffness = Spring.StiffnessLow
        ),
        label = "dornelioLogoLift"
    )

    // State-aware plane fill — clear color shift on connection
    val targetPlaneFillColor = when (state) {
        ProxyUiState.CONNECTED -> colors.primary
        ProxyUiState.CONNECTING -> colors.light
        ProxyUiState.DISCONNECTING -> colors.primary.copy(alpha = 0.5f)
        // DISCONNECTED uses fixed dark greys here and in the other color tables, so it does not
        // depend on the theme.
        ProxyUiState.DISCONNECTED -> Color(0xFF222733)
    }
    /**
     * All five color animations share `tween(400)`, so fill, stroke, wing, face and eyes shift
     * together over 400 ms.
     */
    val animatedPlaneFill by animateColorAsState(
        targetValue = targetPlaneFillColor,
        animationSpec = tween(400),
        label = "planeFill"
    )
    
    // State-aware stroke color — contrasts with fill
    val targetPlaneStrokeColor = when (state) {
        ProxyUiState.CONNECTED -> colors.light
        ProxyUiState.CONNECTING -> Color.White
        ProxyUiState.DISCONNECTING -> colors.light.copy(alpha = 0.6f)
        ProxyUiState.DISCONNECTED -> Color(0xFF3E4758)
    }
    val animatedPlaneStroke by animateColorAsState(
        targetValue = targetPlaneStrokeColor,
        animationSpec = tween(400),
        label = "planeStroke"
    )

    // Wing shadow
    val targetWingShadowColor = when (state) {
        ProxyUiState.CONNECTED -> colors.primary.copy(alpha = 0.65f)
        ProxyUiState.CONNECTING -> colors.light.copy(alpha = 0.7f)
        ProxyUiState.DISCONNECTING -> colors.primary.copy(alpha = 0.35f)
        ProxyUiState.DISCONNECTED -> Color(0xFF191D26)
    }
    val wingShadowColor by animateColorAsState(
        targetValue = targetWingShadowColor,
        animationSpec = tween(400),
        label = "wingShadow"
    )

    // Cat face colors — dark body fill with accent stroke
    val targetCatFillColor = when (state) {
        // The face fill stays near black in every state. Only the stroke and eyes carry the state
        // accent.
        ProxyUiState.CONNECTED -> Color(0xFF0C0E14)
        ProxyUiState.CONNECTING -> Color(0xFF0E1016)
        ProxyUiState.DISCONNECTING -> Color(0xFF12151D)
        ProxyUiState.DISCONNECTED -> Color(0xFF141720)
    }
    val animatedCatFill by animateColorAsState(
        targetValue = targetCatFillColor,
        animationSpec = tween(400),
        label = "catFill"
    )
    
    val targetCatStrokeColor = when (state) {
        ProxyUiState.CONNECTED -> colors.primary.copy(alpha = 0.6f)
        ProxyUiState.CONNECTING -> colors.light.copy(alpha = 0.75f)
        ProxyUiState.DISCONNECTING -> colors.primary.copy(alpha = 0.3f)
        ProxyUiState.DISCONNECTED -> Color(0xFF2C3242)
    }
    val animatedCatStroke by animateColorAsState(
        targetValue = targetCatStrokeColor,
        animationSpec = tween(400),
        label = "catStroke"
    )

    /**
     * The eyes are white while flying and dim to grey otherwise.
     */
    val targetEyesColor = when (state) {
        ProxyUiState.CONNECTED -> Color.White
        ProxyUiState.CONNECTING -> Color.White.copy(alpha = 0.9f)
        ProxyUiState.DISCONNECTING -> Color(0xFF7A889B)
        ProxyUiState.DISCONNECTED -> Color(0xFF4A5568)
    }
    val animatedEyesColor by animateColorAsState(
        targetValue = targetEyesColor,
        animationSpec = tween(400),
        label = "eyesColor"
    )

    /**
     * Used to convert dp values outside the `DrawScope`, for the stroke width and the particle
     * sizes.
     */
    val density = androidx.compose.ui.platform.LocalDensity.current
    
    // Convert DP to pixels once
    val strokeWidthPx = remember(density, strokeWidthDp) { with(density) { strokeWidthDp.dp.toPx() } }
    
    // Pre-calculate static particle spread
    val particles = remember(density) {
        // Fourteen fixed particles. They are rebuilt only when density changes, so each `sizePx`
        // matches the screen.
        listOf(
            MascotParticle(-0.32f, 0.55f, 2.0f, 0.12f, 0.7f, with(density) { 2.0f.dp.toPx() }),
            MascotParticle(-0.22f, 0.75f, 2.5f, 0.48f, 0.85f, with(density) { 2.5f.dp.toPx() }),
            MascotParticle(-0.12f, 0.45f, 1.8f, 0.82f, 0.6f, with(density) { 1.8f.dp.toPx() }),
            MascotParticle(-0.02f, 0.85f, 2.8f, 0.25f, 0.9f, with(density) { 2.8f.dp.toPx() }),
            MascotParticle(0.08f, 0.6f, 2.2f, 0.63f, 0.75f, with(density) { 2.2f.dp.toPx() }),
            MascotParticle(0.18f, 0.8f, 2.4f, 0.34f, 0.85f, with(density) { 2.4f.dp.toPx() }),
            MascotParticle(0.28f, 0.5f, 1.8f, 0.91f, 0.65f, with(density) { 1.8f.dp.toPx() }),
            MascotParticle(0.36f, 0.7f, 2.0f, 0.15f, 0.7f, with(density) { 2.0f.dp.toPx() }),
            MascotParticle(-0.26f, 0.9f, 1.6f, 0.71f, 0.6f, with(density) { 1.6f.dp.toPx() }),
            MascotParticle(-0.08f, 0.65f, 2.2f, 0.05f, 0.8f, with(density) { 2.2f.dp.toPx() }),
            MascotParticle(0.02f, 0.95f, 2.6f, 0.52f, 0.9f, with(density) { 2.6f.dp.toPx() }),
            MascotParticle(0.14f, 0.58f, 1.9f, 0.78f, 0.65f, with(density) { 1.9f.dp.toPx() }),
            MascotParticle(0.24f, 0.82f, 2.3f, 0.22f, 0.8f, with(density) { 2.3f.dp.toPx() }),
            MascotParticle(-0.16f, 0.72f, 2.1f, 0.39f, 0.75f, with(density) { 2.1f.dp.toPx() })
        )
    }

    // SVG-SPECIFIC PATH DEFINITIONS
    val planePathStr = "M604.5 87Q623.4 86.6 631 97.5Q637.6 105.9 637 121.5L626 169.5L624 183.5L622 188.5L619 207.5L617 212.5L615 226.5L613 231.5L611 245.5L609 250.5L607 264.5L605 269.5L603 283.5L601 288.5L599 302.5L597 307.5L595 321.5L593 326.5L591 340.5L589 345.5L587 359.5L585 364.5L583 378.5L581 383.5L578 402.5L576 407.5L574 421.5L572 426.5L570 440.5L568 445.5L566 459.5L564 464.5L539 587.5Q535.6 604.6 524.5 614L516.5 618L508.5 619Q507 616.5 501.5 618L490.5 614L350.5 512L342.5 507L337.5 507L252.5 583L246.5 584L241 579.5L240 574.5L241 573.5L241 562.5L242 561.5L246 502.5L247 501.5L251 442.5L252 438.5L260.5 430L432.5 276L523 191.5L525 185.5Q521.9 181.1 512.5 183L169.5 397L163.5 398L29.5 354L26.5 354Q13.8 349.4 5 342L1 334.5L1 329.5Q3.7 320.2 11.5 316L17.5 312L185.5 247L222.5 234L575.5 96L597.5 88Q603 89.5 604.5 87Z"
    /**
     * Two triangles in the same coordinate space as the plane. They share the point (246.5, 501.5)
     * and form the shaded wing.
     */
    val wingPathStr = "M604.5 87 L246.5 501.5 L432.5 276 Z M246.5 501.5 L252.5 583 L350.5 512 Z"
    /**
     * Besides the face outline, this path ends with the two eye loops and a small nose shape as
     * subpaths.
     */
    val catPathStr = "M385.5 0L395.5 1L403 7.5L410 20.5L416 42.5L418 60.5L419 61.5L419 68.5L420 69.5L420 78.5L431 97.5L435 110.5Q433.9 117.5 436.5 121Q441.7 115.7 452.5 116Q466.2 118.3 473 127.5L477 132.5L477 135L198.5 242L197 240.5L197 225.5L199 217.5L206.5 206Q212.8 199.8 225 199.5Q214.9 189.6 209 175.5L205 160.5L204 137.5L205 136.5L206 121.5L210 104.5L209 103.5L207 76.5L206 75.5L206 45.5L209 33.5L215.5 24Q219.6 20.1 228.5 21Q240.8 23.7 249.5 30L272.5 48Q284.9 40.4 301.5 37Q306.3 38.3 307.5 36L337.5 36Q339 38.5 344.5 37L370.5 9Q376.5 3 385.5 0ZM367 100L360 103Q352 108 349 118Q347 131 353 137Q358 144 369 146Q381 146 388 140Q393 135 395 126L394 116L390 109Q384 99 367 100ZM266 112L257 116Q249 121 247 131Q245 145 252 152Q257 158 268 160Q278 160 284 156Q292 151 294 139Q294 128 290 123Q286 116 279 113Q274 111 266 112ZM328 144L324 148Q322 145 318 146Q315 147 316 151Q319 156 327 156L332 147Q331 144 328 144Z"
    /**
     * Repeats the eye subpaths from `catPathStr`, so the eyes can be painted over the face fill in
     * their own color.
     */
    val eyesPathStr = "M367 100L360 103Q352 108 349 118Q347 131 353 137Q358 144 369 146Q381 146 388 140Q393 135 395 126L394 116L390 109Q384 99 367 100ZM266 112L257 116Q249 121 247 131Q245 145 252 152Q257 158 268 160Q278 160 284 156Q292 151 294 139Q294 128 290 123Q286 116 279 113Q274 111 266 112Z"

    // SVG-SPECIFIC PATH CACHING
    val basePlane: Path = remember { PathParser.createPathFromPathData(planePathStr) }
    /**
     * `remember` without keys means each string is parsed only once for the lifetime of this
     * composable.
     */
    val baseWing: Path = remember { PathParser.createPathFromPathData(wingPathStr) }
    val baseCat: Path = remember { PathParser.createPathFromPathData(catPathStr) }
    val baseEyes: Path = remember { PathParser.createPathFromPathData(eyesPathStr) }
    
    /**
     * The canvas size that the scaled paths were built for. A mismatch with the current size
     * forces a rebuild.
     */
    var cachedWidth by remember { mutableStateOf(0f) }
    var cachedHeight by remember { mutableStateOf(0f) }
    var cachedScaledPaths by remember { mutableStateOf<List<androidx.compose.ui.graphics.Path>?>(null) }

    /**
     * The Canvas fills the space the Box is given, and the drawing centres itself within it.
     */
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Read time directly — no state allocation per frame
            val timeSec = timeState.value / 1_000_000_000f
            // Recomputed every frame, because the modifier decides the size.
            val w = size.width
            val h = size.height
            val cx = w / 2f
            val cy = h / 2f

            // Base SVG bounds of the logo paths
            val baseW = 637f
            // Width and height of the path coordinate space. The plane reaches about x 637 and y
            // 619.
            val baseH = 621f
            // Taking the minimum keeps the aspect ratio. For a 300×200 canvas, 300/637 is about
            // 0.471 and 200/621 is about 0.322, so the scale is 0.322, giving roughly 205×200 px.
            val scale = kotlin.math.min(w / baseW, h / baseH)
            // A zero-sized canvas gives a scale of 0, and nothing is drawn.
            if (scale.isNaN() || scale.isInfinite() || scale <= 0f) return@Canvas

            val scaledW = baseW * scale
            val scaledH = baseH * scale

            // Re-scale the parsed paths only when the canvas size changes
            if (cachedWidth != w || cachedHeight != h || cachedScaledPaths == null) {
                cachedWidth = w
                cachedHeight = h
                // Scales about the origin, so the scaled paths still begin at (0,0). They are
                // positioned later by `translate`.
                val m = android.graphics.Matrix()
                m.postScale(scale, scale)
                // Copying into a new `Path` leaves the parsed base unscaled. Transforming the base
                // in place would compound the scale on every resize.
                cachedScaledPaths = listOf(basePlane, baseWing, baseCat, baseEyes).map { base ->
                    Path(base).apply { transform(m) }.asComposePath()
                }
            }
            // The destructuring order must match the list order above: plane, wing, cat, eyes.
            val (plane, wing, cat, eyes) = cachedScaledPaths ?: return@Canvas

            // Current float offset based on state (smooth animation via DP)
            val currentFloat = animatedFloatDp.toPx()
            // Gentle bobbing while active
            val bob = if (isFlying && !animationsDisabled) kotlin.math.sin(timeSec * 2f) * 2f.dp.toPx() else 0f

            // Centres horizontally. With `w` = 300 and `scaledW` about 205, `left` is about 47.5.
            val left = cx - scaledW / 2f
            // Adds the animated lift and the bob. The bob is `sin(2t)` times 2 dp, a swing of ±2
            // dp that repeats every π seconds.
            val top = cy - scaledH / 2f + currentFloat + bob

            // Ambient aura glow
            if (isFlying && glowIntensity > 0.05f) {
                // The glow spans 60% of the longer side. Its centre alpha is 0.2 times
                // `glowIntensity`, clamped to 0–1, and it is skipped entirely when the intensity
                // is 0.05 or less.
                val glowRadius = kotlin.math.max(w, h) * 0.6f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(colors.primary.copy(alpha = (0.2f * glowIntensity).coerceIn(0f, 1f)), Color.Transparent),
                        center = Offset(cx, cy),
                        radius = glowRadius
                    ),
                    radius = glowRadius,
                    center = Offset(cx, cy)
                )
            }

            // Sonar ring ping while connecting
            if (state == ProxyUiState.CONNECTING && !animationsDisabled) {
                // One ring every 1.25 s. At t = 0.5 s the progress is 0.4, so the alpha is 0.15
                // and the radius is 20 + 32 = 52 dp.
                val ringProgress = (timeSec * 0.8f) % 1.0f
                val ringAlpha = (1f - ringProgress) * 0.25f
                // Skips the last moments of each cycle. Alpha drops to 0.01 or below once progress
                // reaches 0.96.
                if (ringAlpha > 0.01f) {
                    drawCircle(
                        color = colors.light.copy(alpha = ringAlpha),
                        radius = (20f + ringProgress * 80f).dp.toPx(),
                        center = Offset(cx, cy),
                        style = Stroke(width = 1.2f.dp.toPx())
                    )
                }
            }

            // Draw order sets layering: the wing covers the plane fill, and the plane stroke goes
            // over the wing edges. The face fill, eyes and face stroke follow, so they sit on top
            // of the plane.
            translate(left, top) {
                // PLANE BODY
                drawPath(path = plane, color = animatedPlaneFill)
                // WING
                drawPath(path = wing, color = wingShadowColor)
                // PLANE OUTLINE/STROKE
                drawPath(
                    path = plane,
                    color = animatedPlaneStroke,
                    style = Stroke(width = strokeWidthPx, join = StrokeJoin.Round)
                )
                // FACE SILHOUETTE
                drawPath(path = cat, color = animatedCatFill)
                // EYES
                drawPath(path = eyes, color = animatedEyesColor)
                // FACE OUTLINE
                drawPath(
                    path = cat,
                    color = animatedCatStroke,
                    style = Stroke(width = strokeWidthPx, join = StrokeJoin.Round)
                )
            }

            // SCATTER PARTICLES
            if (isFlying && !animationsDisabled) {
                // Particles are placed relative to the canvas centre rather than `top`, so they do
                // not follow the lift or the bob. They are drawn last and appear above the logo.
                for (p in particles) {
                    // A sawtooth from 0 to 1. For speed 0.7 and phase 0.12 at t = 2 s, 2×0.25×0.7
                    // + 0.12 gives 0.47.
                    val rise = (timeSec * 0.25f * p.speedMultiplier + p.phaseOffset) % 1f
                    val px = cx + p.dx * scaledW
                    // Starts `dy` times half the logo height below centre and rises by up to half
                    // the height. With `dy` = 0.55 and a height of 200, it moves from cy + 55 to
                    // cy − 45.
                    val py = cy + p.dy * scaledH * 0.5f - rise * scaledH * 0.5f
                    // Fades from 0.8 to 0 as the particle rises, then reappears fully opaque at
                    // the bottom.
                    val alpha = (1f - rise) * 0.8f
                    // The star's outer points reach twice the size, and its inner corners sit at
                    // 0.4 times the size.
                    val pArm = p.sizePx * 2f
                    val pInner = p.sizePx * 0.4f

                    // A four-pointed star built around the origin each frame, alternating outer
                    // points with inner corners.
                    val star = androidx.compose.ui.graphics.Path().apply {
                        moveTo(0f, -pArm)
                        lineTo(-pInner, -pInner)
                        lineTo(-pArm, 0f)
                        lineTo(-pInner, pInner)
                        lineTo(0f, pArm)
                        lineTo(pInner, pInner)
                        lineTo(pArm, 0f)
                        lineTo(pInner, -pInner)
                        close()
                    }

                    // Moves the origin to the particle position so the star is centred there.
                    translate(px, py) {
                        drawPath(
                            path = star,
                            color = colors.light.copy(alpha = alpha.coerceIn(0f, 1f))
                        )
                    }
                }
            }
        }
    }
}
