package com.dornelio.tgproxy.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors
import kotlin.math.sin
import kotlin.random.Random

/**
 * Slowly rising (with [falling], falling), swaying dots in the accent colour, drawn over a dialog's backdrop or the
 * wallpaper; [speed] and [sizeScale] scale their motion and size. Paused while the screen is.
 */
@Composable
fun CyberParticlesOverlay(
    modifier: Modifier = Modifier, particleCount: Int = 24, intensity: Float = 1f,
    speed: Float = 1f, sizeScale: Float = 1f, falling: Boolean = false,
) {
    val particles = remember(particleCount) {
        val r = Random(particleCount)
        List(particleCount) {
            MicroParticle(
                relX = r.nextFloat(), relY = r.nextFloat(), sizeDp = 1f + r.nextFloat() * 2f,
                speedY = 0.01f + r.nextFloat() * 0.04f, driftXAmp = 0.005f + r.nextFloat() * 0.02f,
                freqX = 0.5f + r.nextFloat() * 1.5f, phase = r.nextFloat() * 6.28f, baseAlpha = 0.15f + r.nextFloat() * 0.45f,
            )
        }
    }
    val color = LocalProtocolColors.current.light
    var running by remember { mutableStateOf(true) }
    var timeSec by remember { mutableFloatStateOf(0f) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) running = false
            if (event == Lifecycle.Event.ON_RESUME) running = true
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CyberParticlesOverlayOnDispose(lifecycleOwner, observer)
    }
    LaunchedEffect(running, speed) {
        var last = 0L
        while (running) {
            withFrameNanos { now ->
                if (last != 0L) timeSec += (now - last) / 1_000_000_000f * speed
                last = now
            }
        }
    }
    Canvas(modifier) {
        particles.forEach { p ->
            val y = ((p.relY - p.speedY * timeSec * (if (falling) -1f else 1f)) % 1f + 1f) % 1f
            val x = p.relX + p.driftXAmp * sin(p.freqX * timeSec + p.phase)
            drawCircle(
                color = color.copy(alpha = (p.baseAlpha * intensity).coerceIn(0f, 1f)),
                radius = p.sizeDp * sizeScale * density,
                center = Offset(x * size.width, y * size.height),
            )
        }
    }
}
