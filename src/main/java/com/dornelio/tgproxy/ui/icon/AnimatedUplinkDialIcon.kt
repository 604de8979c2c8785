/*
 * Draws an animated uplink dial icon on a Compose Canvas: an open circular bezel with three detent
 * ticks, a bouncing chevron below it, and an upward arrow with a packet chevron rising along its
 * shaft. A single 0..1 progress value drives the dial wobble, the glow breathing, the chevron
 * bounce and the packet rise. The progress runs linearly over 2600 ms and restarts. A lifecycle
 * observer pauses the animation while the host is paused or stopped; the progress then holds at 0
 * and the moving parts take rest values. The three paths are remembered and rewound each frame, so
 * drawing reuses the same objects.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import kotlin.math.PI

@Composable
fun AnimatedUplinkDialIcon(
    modifier: Modifier = Modifier.size(36.dp),
    color: Color = LocalProtocolColors.current.primary,
    secondaryColor: Color = LocalProtocolColors.current.light,
    strokeWidth: Dp = 1.5.dp,
    glowIntensity: Float = 0.85f,
    activeChannel: Int = 0,
    isAnimated: Boolean = true
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts true, so the icon animates on first composition before any lifecycle event arrives.
    val isAppResumed = remember { mutableStateOf(true) }

    // Keyed on the owner, so a new owner registers a new observer and onDispose removes the old
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START also sets the flag, so an owner that is started but not yet resumed
                // animates again.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> isAppResumed.value = false
                Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> isAppResumed.value = true
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    val shouldAnimate = isAnimated && isAppResumed.value

    // The two branches remember different state, so toggling shouldAnimate drops the other
    // branch's state and the transition starts again from 0. Both branches yield a State<Float>
    // that is read only inside the draw block.
    val animProgress = if (shouldAnimate) {
        val infiniteTransition = rememberInfiniteTransition(label = "UplinkDialTransition")
        infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2600, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "DialProgress"
        )
    } else {
        remember { mutableFloatStateOf(0f) }
    }

    val arrowHeadPath = remember { Path() }
    val chevronPath = remember { Path() }
    val packetWavePath = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // A zero-sized or negative-sized canvas draws nothing.
        if (w <= 0f || h <= 0f) return@Canvas

        val sw = strokeWidth.toPx()
        val cx = w / 2f
        val cy = (h / 2f) - 0.5.dp.toPx() // Anchor shifted up by 0.5dp

        // Leaves 1.5 stroke widths of margin. For example, a 36 px box with sw = 1.5 gives radius
        // = 18 - 2.25 = 15.75 and bezelRadius = 14.25.
        val radius = (kotlin.math.min(w, h) / 2f) - 1.5f * sw
        val bezelRadius = radius - 1.5.dp.toPx()
        // Very small canvases skip drawing, because the later offsets would fold the shapes over
        // each other.
        if (bezelRadius <= 2f) return@Canvas

        // Small dial rotation wobble of up to 3 degrees
        val angleOffset = if (shouldAnimate) {
            // sin over one full period swings the dial between -3 and +3 degrees and returns to 0
            // at the restart.
            kotlin.math.sin(animProgress.value * 2.0 * PI).toFloat() * 3.0f
        } else 0f

        // Packet wave phase, 1.6 cycles per animation period
        val liftProgress = animProgress.value * 1.6f
        // Wraps the 0..1.6 phase into 0..1. At progress 0.5 the fraction is 0.8, and at 0.75
        // (phase 1.2) it is 0.2.
        val liftFraction = liftProgress % 1f

        // Ranges over 0..1 and rests at 0.5 when not animating.
        val breathePhase = if (shouldAnimate) (0.5f + 0.5f * kotlin.math.sin(animProgress.value * 2.0 * PI).toFloat()) else 0.5f

        // Chevron bounce of up to 1.2dp
        val chevronBouncePx = if (shouldAnimate) {
            val sineVal = kotlin.math.sin(animProgress.value * 2.0 * PI).toFloat()
            sineVal * 1.2.dp.toPx()
        } else 0f

        // 1. Semi-transparent orbital dial base
        val fixedStartAngle = 120f + angleOffset
        // Compose arc angles run clockwise from the positive x axis. A start of 120 plus a sweep
        // of 300 ends at 420, which is 60 degrees, so the gap from 60 to 120 opens straight down,
        // where the chevron sits.
        val sweepAngle = 300f
        drawArc(
            color = color.copy(alpha = 0.85f),
            startAngle = fixedStartAngle,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = Offset(cx - bezelRadius, cy - bezelRadius),
            size = Size(bezelRadius * 2f, bezelRadius * 2f),
            style = Stroke(width = sw, cap = StrokeCap.Round)
        )

        // 2. Rotary channel detent ticks (three fixed positions rotating with the dial)
        val detentAngles = floatArrayOf(270f, 210f, 330f)
        // Detents sit at top (270), upper left (210) and upper right (330) on screen, since y
        // grows downward. Each tick runs from 2.8dp inside the bezel to 0.8dp outside it.
        val innerTickRatio = bezelRadius - 2.8.dp.toPx()
        val outerTickRatio = bezelRadius + 0.8.dp.toPx()

        for (i in 0 until 3) {
            val tickAngleRadians = (detentAngles[i] + angleOffset) * (PI / 180.0)
            val cosT = kotlin.math.cos(tickAngleRadians).toFloat()
            val sinT = kotlin.math.sin(tickAngleRadians).toFloat()

            // activeChannel indexes detentAngles, with 0 as the top tick. Any value outside 0..2
            // highlights no tick and draws no dot.
            val isActiveTick = (i == activeChannel)
            val tickAlpha = if (isActiveTick) 1f else 0.35f
            val tickColorWithAlpha = if (isActiveTick) color else color.copy(alpha = tickAlpha)

            val pFrom = Offset(cx + innerTickRatio * cosT, cy + innerTickRatio * sinT)
            val pTo = Offset(cx + outerTickRatio * cosT, cy + outerTickRatio * sinT)

            drawLine(
                color = tickColorWithAlpha,
                start = pFrom,
                end = pTo,
                strokeWidth = sw * (if (isActiveTick) 1.25f else 0.9f),
                cap = StrokeCap.Round
            )

            // The glow alpha is 0.3 * breathePhase * glowIntensity. At rest with the defaults this
            // is 0.3 * 0.5 * 0.85 = 0.1275.
            if (isActiveTick) {
                val activeTickPos = Offset(
                    cx + (bezelRadius - 1.2.dp.toPx()) * cosT,
                    cy + (bezelRadius - 1.2.dp.toPx()) * sinT
                )
                // Pulsing glow and dot at the active tick
                drawCircle(
                    color = color.copy(alpha = 0.3f * breathePhase * glowIntensity),
                    radius = 3.6.dp.toPx(),
                    center = activeTickPos
                )
                drawCircle(
                    color = color,
                    radius = 1.3.dp.toPx(),
                    center = activeTickPos
                )
            }
        }

        // 3. Chevron below the dial center
        val chevronBaseY = cy + bezelRadius * 1.02f + chevronBouncePx
        // The base sits just past the bezel radius, inside the arc's bottom gap, and moves by
        // ±1.2dp with the bounce.
        val chevronSpan = bezelRadius * 0.28f
        val chevronHeight = bezelRadius * 0.20f

        chevronPath.rewind()
        // The outer points are higher than the middle point, so the chevron forms a V pointing
        // down.
        chevronPath.moveTo(cx - chevronSpan, chevronBaseY - chevronHeight)
        chevronPath.lineTo(cx, chevronBaseY)
        chevronPath.lineTo(cx + chevronSpan, chevronBaseY - chevronHeight)
        drawPath(
            path = chevronPath,
            color = color,
            style = Stroke(width = sw * 1.15f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // 4. Upward arrow shaft
        val baseY = cy + bezelRadius * 0.30f
        // The shaft runs from 0.30 radius below the center to 0.38 radius above it.
        val shaftTopY = cy - bezelRadius * 0.38f

        drawLine(
            color = color,
            start = Offset(cx, baseY),
            end = Offset(cx, shaftTopY),
            strokeWidth = sw,
            cap = StrokeCap.Round
        )

        // Upward arrowhead
        val tipY = cy - bezelRadius * 0.46f
        val wingSpan = bezelRadius * 0.22f
        // The wings meet the shaft at 0.20 radius above the center, and the tip rises 0.08 radius
        // past the shaft top.
        val tipBelowFirstChevronY = cy - bezelRadius * 0.20f

        arrowHeadPath.rewind()
        arrowHeadPath.moveTo(cx - wingSpan, tipBelowFirstChevronY)
        arrowHeadPath.lineTo(cx, tipY)
        arrowHeadPath.lineTo(cx + wingSpan, tipBelowFirstChevronY)
        drawPath(
            path = arrowHeadPath,
            color = color,
            style = Stroke(width = sw * 1.1f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // 5. Packet chevron rising along the shaft
        val travelDist = baseY - shaftTopY

        // Starts 1dp above the shaft base and climbs travelDist as liftFraction goes from 0 to 1.
        val py = baseY - 1.dp.toPx() - liftFraction * travelDist
        val pw = bezelRadius * 0.14f
        val ph = bezelRadius * 0.11f

        // Fades in and out over its travel
        val opacity = kotlin.math.sin(liftFraction * PI).toFloat().coerceIn(0f, 1f) * 0.85f

        packetWavePath.rewind()
        // The arms hang ph below the apex at py, so the packet is a V pointing up.
        packetWavePath.moveTo(cx - pw, py + ph)
        packetWavePath.lineTo(cx, py)
        packetWavePath.lineTo(cx + pw, py + ph)

        // The alpha is sin(pi * liftFraction) * 0.85: zero at both ends and 0.85 at mid-travel. At
        // rest liftFraction is 0, so the packet is fully transparent.
        drawPath(
            path = packetWavePath,
            color = secondaryColor.copy(alpha = opacity),
            style = Stroke(width = sw * 0.95f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )

        // 6. Origin ring at the arrow base
        drawCircle(
            color = color,
            radius = 1.8.dp.toPx(),
            center = Offset(cx, baseY),
            style = Stroke(width = sw * 0.85f)
        )
    }
}
