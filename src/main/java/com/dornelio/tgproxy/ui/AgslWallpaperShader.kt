/*
 * Draws a full-size animated background from one of three AGSL runtime shaders, tinted by an
 * accent color, and only on Android 13 or later. The public composable draws nothing on older
 * releases; the private one picks shader source by preset, compiles it once, and sets resolution,
 * time and accent uniforms on every draw. Time comes from a frame loop that stops while the
 * lifecycle is paused or stopped, battery saver is on, or the battery is below 15 percent, and it
 * resumes from the last value. The lifecycle observer and the broadcast receiver are registered
 * inside effects and removed when those effects are disposed.
 */
package com.dornelio.tgproxy.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.RuntimeShader
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.service.AgslShaderPreset

@Composable
fun AgslWallpaperShader(
    preset: AgslShaderPreset,
    accentColor: Color,
    modifier: Modifier = Modifier,
    speed: Float = 1.0f,
) {
    // RuntimeShader needs API 33 (TIRAMISU), so on older releases nothing is composed here and
    // whatever lies behind shows through.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    
    AgslWallpaperShaderImpl(preset, accentColor, speed, modifier)
}

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
@Composable
private fun AgslWallpaperShaderImpl(
    preset: AgslShaderPreset,
    accentColor: Color,
    speed: Float,
    modifier: Modifier,
) {
    // Each source declares the same three uniforms, u_resolution, u_time and u_accent, because the
    // Canvas below sets them by those names whatever the preset.
    val shaderCode = remember(preset) {
        when (preset) {
            // Brightness ripples with the sine of the pixel row (a period of about 3.5 px), plus a
            // slow band rolling over time. An exponential glow peaks at the center, where base is
            // 18 percent of the accent, and a vignette darkens the edges. The shift term adds a
            // red and blue tint that grows with distance from the center.
            AgslShaderPreset.SCANLINES -> """
        uniform float2 u_resolution;
        uniform float u_time;
        uniform float3 u_accent;

        half4 main(float2 fragCoord) {
            float2 uv = fragCoord / u_resolution;
            float scan = sin(fragCoord.y * 1.8) * 0.07 + 0.93;
            float roll = sin(uv.y * 4.0 - u_time * 0.7) * 0.035;
            scan += roll;

            float2 vig = (uv - 0.5) * 1.5;
            float vignette = clamp(1.0 - dot(vig, vig) * 0.55, 0.0, 1.0);

            float dist = length(uv - 0.5);
            float center = exp(-dist * 2.5) * 0.18;
            float3 base = u_accent * center;

            float shift = dist * dist * 0.025;
            float r = (base.r + shift * 0.15) * scan * vignette;
            float g = base.g * scan * vignette;
            float b = (base.b + shift * 0.25) * scan * vignette;

            return half4(r, g, b, 1.0);
        }
    """

            // The screen is cut into columns 24 px wide, and hashing the column index gives each
            // column its own speed (0.35 to 1.0), offset and trail length. So columns fall out of
            // step, and fract wraps every stream back to the top.
            AgslShaderPreset.DIGITAL_STREAM -> """
        uniform float2 u_resolution;
        uniform float u_time;
        uniform float3 u_accent;

        float streamHash(float n) {
            return fract(sin(n * 12.9898) * 43758.5453);
        }

        half4 main(float2 fragCoord) {
            float colWidth = 24.0;
            float colIndex = floor(fragCoord.x / colWidth);
            float colX = (fragCoord.x - colIndex * colWidth) / colWidth;

            float seed = streamHash(colIndex + 1.0);
            float speed = 0.35 + streamHash(colIndex * 3.17) * 0.65;
            float offset = streamHash(colIndex * 7.91) * 100.0;
            float trail = 0.22 + streamHash(colIndex * 5.31) * 0.35;

            float normY = fragCoord.y / u_resolution.y;
            float streamY = fract(normY + u_time * speed * 0.22 + offset);

            float fall = smoothstep(1.0 - trail, 1.0, streamY) * smoothstep(1.0, 0.98, streamY);
            float lateral = smoothstep(0.5, 0.0, abs(colX - 0.5));
            float head = smoothstep(0.96, 1.0, streamY) * lateral * 1.6;

            float intensity = (fall * 0.6 + head * 0.8) * lateral;
            float3 col = u_accent * intensity;
            return half4(col, 1.0);
        }
    """

            // The horizon sits at 44 percent of the height, and above it there is only a glow that
            // decays away from the horizon. Below it, d runs from 0 at the horizon to 1 at the
            // bottom, and z = 1/(d*0.85+0.04) gives depth: 25 at the horizon and about 1.12 at the
            // bottom. Subtracting time from worldZ scrolls the cross lines toward the viewer.
            AgslShaderPreset.PERSPECTIVE_GRID -> """
        uniform float2 u_resolution;
        uniform float u_time;
        uniform float3 u_accent;

        half4 main(float2 fragCoord) {
            float horizon = u_resolution.y * 0.44;
            if (fragCoord.y < horizon) {
                float glow = exp(-(horizon - fragCoord.y) * 0.04) * 0.28;
                return half4(u_accent * glow, 1.0);
            }

            float d = (fragCoord.y - horizon) / (u_resolution.y - horizon);
            float z = 1.0 / (d * 0.85 + 0.04);
            float x = (fragCoord.x - u_resolution.x * 0.5) / (u_resolution.y - horizon);

            float worldX = x * z;
            float worldZ = z - u_time * 1.8;

            float fx = abs(fract(worldX * 0.6) - 0.5);
            float fz = abs(fract(worldZ * 0.6) - 0.5);

            float lineWidthX = (0.025 * z) * 0.5;
            float lineWidthZ = (0.025 * z) * 0.5;

            float lineX = 1.0 - smoothstep(0.0, clamp(lineWidthX, 0.03, 0.22), fx);
            float lineZ = 1.0 - smoothstep(0.0, clamp(lineWidthZ, 0.03, 0.22), fz);
            float grid = max(lineX, lineZ);

            float fade = smoothstep(0.02, 0.25, d) * smoothstep(1.0, 0.85, d);
            float horizonGlow = exp(-abs(fragCoord.y - horizon) * 0.05) * 0.35;

            float3 col = u_accent * (grid * fade * 0.75 + horizonGlow);
            return half4(col, 1.0);
        }
    """
        }
    }

    // The shader is compiled only when the source changes, and a compile failure becomes null.
    val runtimeShader = remember(shaderCode) {
        try {
            RuntimeShader(shaderCode)
        } catch (e: Throwable) {
            null
        }
    }

    // If the shader failed to compile, nothing is drawn.
    if (runtimeShader == null) return

    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // These flags are Compose state, so any change recomposes and recomputes shouldPause.
    var isPaused by remember { mutableStateOf(false) }
    var isPowerSaveMode by remember { mutableStateOf(false) }
    var isLowBattery by remember { mutableStateOf(false) }

    DisposableEffect(lifecycleOwner) {
        // ON_PAUSE and ON_STOP set the flag; any other event, such as ON_START or ON_RESUME,
        // clears it.
        val observer = LifecycleEventObserver { _, event ->
            isPaused = event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    DisposableEffect(context) {
        // If no PowerManager is returned, power saving is read as off.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        isPowerSaveMode = pm?.isPowerSaveMode == true

        val filter = IntentFilter().apply {
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> {
                        isPowerSaveMode = pm?.isPowerSaveMode == true
                    }
                    Intent.ACTION_BATTERY_CHANGED -> {
                        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                        // Missing extras come back as -1, and this guard also avoids dividing by
                        // zero. Integer math truncates, so level 29 with scale 200 gives 14
                        // percent, which counts as low.
                        if (level >= 0 && scale > 0) {
                            val pct = (level * 100) / scale
                            isLowBattery = pct < 15
                        }
                    }
                }
            }
        }
        // The sticky battery broadcast comes back from registration and seeds the initial state
        val initialBattery = context.registerReceiver(receiver, filter)
        // The same 15 percent rule as in the receiver is applied to the sticky intent; a null
        // result leaves isLowBattery false.
        if (initialBattery != null) {
            val level = initialBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = initialBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (level >= 0 && scale > 0) {
                isLowBattery = (level * 100) / scale < 15
            }
        }
        
        onDispose {
            // Any exception from unregistering is swallowed, so disposal never throws.
            try {
                context.unregisterReceiver(receiver)
            } catch (e: Throwable) {
            }
        }
    }

    // Any one condition is enough to freeze the animation time.
    val shouldPause = isPaused || isPowerSaveMode || isLowBattery

    // Through this state the running frame loop reads the latest speed without being restarted.
    val currentSpeed by rememberUpdatedState(speed)

    // Keyed on shouldPause, so each pause or resume cancels this loop and starts a new one. The
    // state value survives, and accumulatedTime picks up from it, so animation time continues after
    // every resume.
    val timeSeconds by produceState(0f, shouldPause) {
        // While paused, the producer exits at once and value keeps the last time.
        if (shouldPause) return@produceState
        var lastNano = System.nanoTime()
        var accumulatedTime = value
        while (!shouldPause) {
            withFrameNanos { frameTimeNanos ->
                val dt = (frameTimeNanos - lastNano) / 1_000_000_000f
                lastNano = frameTimeNanos
                // Clamp individual frame delta and scale by speed
                val stepTime = dt.coerceIn(0f, 0.1f) * currentSpeed
                accumulatedTime += stepTime
                value = accumulatedTime
            }
        }
    }

    // The brush wraps this same shader instance, so the uniforms set during drawing take effect in
    // it.
    val brush = remember(runtimeShader) { ShaderBrush(runtimeShader) }

    // The draw block reads timeSeconds, so each new time value triggers a redraw.
    Canvas(modifier = modifier.fillMaxSize()) {
        // Any exception from setting uniforms or drawing is swallowed, and that frame stays blank
        // instead of crashing.
        try {
            runtimeShader.setFloatUniform("u_resolution", size.width, size.height)
            runtimeShader.setFloatUniform("u_time", timeSeconds)
            // Only RGB is passed, because every shader writes alpha 1.0 itself.
            runtimeShader.setFloatUniform("u_accent", accentColor.red, accentColor.green, accentColor.blue)
            drawRect(brush = brush)
        } catch (e: Throwable) {}
    }
}
