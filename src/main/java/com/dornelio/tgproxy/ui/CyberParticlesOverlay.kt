package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.random.Random

/**
 * Slow rising dots over a dialog backdrop. They are drawn only while the screen is resumed; the
 * lifecycle observer is removed by CyberParticlesOverlayOnDispose.
 */
@Composable
fun CyberParticlesOverlay(modifier: Modifier = Modifier, particleCount: Int = 24, intensity: Float = 1f) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val isResumed = remember { mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) isResumed.value = true
            if (event == Lifecycle.Event.ON_PAUSE) isResumed.value = false
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CyberParticlesOverlayOnDispose(lifecycleOwner, observer)
    }
    if (!isResumed.value) return
    // x, starting y, speed and size of each dot, as fractions of the canvas.
    val seeds = remember(particleCount) {
        val r = Random(particleCount)
        List(particleCount) { floatArrayOf(r.nextFloat(), r.nextFloat(), 0.5f + r.nextFloat(), 1f + r.nextFloat() * 2f) }
    }
    val phase = rememberInfiniteTransition(label = "particles").animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(12000, easing = LinearEasing), RepeatMode.Restart),
        label = "particlesPhase",
    )
    Canvas(modifier) {
        val p = phase.value
        for (s in seeds) {
            val y = ((s[1] - p * s[2]) % 1f + 1f) % 1f
            drawCircle(
                color = Color(0xFF00E676).copy(alpha = (0.25f * intensity * (1f - y)).coerceIn(0f, 1f)),
                radius = s[3] * density,
                center = Offset(s[0] * size.width, y * size.height),
            )
        }
    }
}
