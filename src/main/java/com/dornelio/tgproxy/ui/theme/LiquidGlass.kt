/*
 * Builds a Compose modifier that paints a rounded, animated glass surface behind content, choosing
 * among three renderings. When disabled it only clips and draws a flat 1dp border. Otherwise a
 * lifecycle observer and an 8000ms infinite clock feed either the AGSL shader in LIQUID_GLASS_AGSL
 * (Android 13+ when it compiles) or a moving gradient sheen strip. The clock and the resumed flag
 * are Compose state read inside draw lambdas, so each frame redraws without recomposing.
 */
package com.dornelio.tgproxy.ui.theme

import android.graphics.Paint
import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// =============================================================================
// APPLE-STYLE DYNAMIC LIQUID WATER MENISCUS SDF FORMULA (AGSL)
// A razor-sharp 3D water pool. Normals tilt outward exclusively at the
// drop boundary edge, leaving the central plateau flat and smooth.
// =============================================================================
private const val LIQUID_GLASS_AGSL = """
    uniform float2 size;
    uniform float cornerRadius;
    uniform float time;
    uniform float warpStrength;
    uniform float4 glassTint;
    uniform float4 primaryAccent;

    // 2D Rounded Rectangle Signed Distance Field
    float sdRoundedBox(float2 p, float2 halfSize, float r) {
        float2 d = abs(p) - halfSize + r;
        return length(max(d, 0.0)) + min(max(d.x, d.y), 0.0) - r;
    }

    vec4 main(vec2 fragCoord) {
        float2 halfSize = size * 0.5;
        float2 centeredCoord = fragCoord - halfSize;

        // Signed distance to container boundary
        float d = sdRoundedBox(centeredCoord, halfSize, cornerRadius);

        // Outside droplet boundary: discard with smooth antialiasing
        if (d > 1.5) {
            return vec4(0.0);
        }

        // Delicate, razor-sharp liquid meniscus rim (6px to 10px, never a wide rubber bumper)
        float breathing = sin(time * 1.5) * 0.75;
        float bevelWidth = clamp(cornerRadius * 0.35 + breathing, 6.0, 10.0);

        // Normalized depth u: 0.0 at outer edge, 1.0 at central crystal plateau
        float u = clamp(-d / bevelWidth, 0.0, 1.0);

        // Circular meniscus height profile
        float h = sqrt(max(u * (2.0 - u), 0.0));

        // Direction vector from center to fragment
        float len = length(centeredCoord);
        float2 dir = len > 0.001 ? centeredCoord / len : float2(0.0, 1.0);

        // Surface slope (dh/du)
        float slope = (1.0 - u) / max(h, 0.12);

        // Reconstruct 3D surface normal: outward tilting at rim, +Z in the center
        vec3 N = normalize(vec3(-dir * slope * (0.65 + warpStrength * 0.35), 1.0));
        vec3 V = vec3(0.0, 0.0, 1.0);

        // Animated 3D Light Source (gentle orbital key light)
        float lightAngle = time;
        vec3 L = normalize(vec3(cos(lightAngle) * 0.65 - 0.25, sin(lightAngle) * 0.55 - 0.55, 0.85));

        // Blinn-Phong Specular (sharp water sun glint on the curved meniscus)
        vec3 H = normalize(L + V);
        float NdotH = max(dot(N, H), 0.0);

        // Specular is tightly focused on the curved rim: rimFactor decays to 0 in center
        float rimFactor = (1.0 - u) * (1.0 - u);
        float glint = pow(NdotH, 64.0) * rimFactor * 0.50;

        // Physical Fresnel reflection (water IOR ~ 1.33)
        float cosTheta = max(dot(N, V), 0.0);
        float fresnel = 0.04 + 0.96 * pow(1.0 - cosTheta, 4.0);

        // Secondary ambient bounce rim catching protocol accent light
        vec3 L_accent = normalize(vec3(0.5, 0.7, 0.4));
        float accentRim = pow(max(dot(N, L_accent), 0.0), 12.0) * rimFactor * 0.25;

        // Base crystal tint: ultra-translucent AMOLED dark pass-through (never milky or muddy)
        vec4 col = vec4(glassTint.rgb * glassTint.a, glassTint.a);

        // Delicate Apple-style sub-pixel edge highlight
        float edgeSheen = rimFactor * fresnel;
        vec3 rimColor = mix(vec3(0.9, 0.95, 1.0), primaryAccent.rgb, 0.35);
        float edgeAlpha = edgeSheen * 0.30;
        col.rgb += rimColor * edgeAlpha;
        col.a = min(col.a + edgeAlpha, 1.0);

        // Protocol accent luminescence on the rim
        col.rgb += primaryAccent.rgb * accentRim;

        // Add tight, sparkling sun glint (premultiplied additive light)
        col.rgb += vec3(glint);
        col.a = min(col.a + glint * 0.5, 1.0);

        // Smooth sub-pixel outer edge antialiasing
        float aaAlpha = clamp(0.5 - d, 0.0, 1.0);
        col *= aaAlpha;

        return clamp(col, 0.0, 1.0);
    }
"""

/**
 * Renders a "Dynamic Liquid Water Meniscus" glass surface.
 * Uses a Signed Distance Field outward-tilting normal model,
 * creating a sharp, delicate (max 10px) water pool edge that lights up,
 * curves, and glints.
 *
 * Features:
 * - 8000ms animation loop.
 * - Paused-on-background lifecycle management preventing background battery drain.
 * - Ultra-translucent #04060A tint to avoid milk-like cloudiness.
 * - Linear Gradient + Specular Sheen fallback for Android 12 and older, or when the shader is unavailable.
 *
 * @param enabled Whether glassmorphism should be applied (Liquid Glass vs standard background).
 * @param cornerRadiusDp Radius of the rounded corners.
 * @param warpStrength Multiplier for rim bending/refraction intensity (range: 0f to 1f).
 * @param tint Base crystallinic tint color (default: dark #04060A with 22% alpha).
 */
@Composable
fun Modifier.liquidGlass(
    enabled: Boolean = true,
    cornerRadiusDp: Dp = 18.dp,
    warpStrength: Float = 0.20f,
    tint: Color = Color(0xFF04060A).copy(alpha = 0.22f)
): Modifier {
    // Keyed on cornerRadiusDp so one shape instance is reused across recompositions and rebuilt
    // only when the radius changes; every path, including the disabled one, clips to it.
    val shape = remember(cornerRadiusDp) { RoundedCornerShape(cornerRadiusDp) }

    // The disabled path returns before the lifecycle observer and animation clock are created, so
    // a disabled surface registers no observer and runs no infinite transition.
    if (!enabled) {
        return this
            .clip(shape)
            .background(Color.Transparent)
            .border(1.dp, amoledBorder, shape)
    }

    val density = LocalDensity.current
    // Read at composition and captured by the draw lambdas below; the accent feeds the shader's
    // primaryAccent uniform and the middle stop of each border gradient.
    val primaryColor = LocalProtocolColors.current.primary

    // Lifecycle observer to pause animation clock when the app minimizes or screen sleeps
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts true so the surface animates before any lifecycle event arrives; the draw lambdas
    // read it, so a flip triggers a redraw rather than a recomposition.
    val isAppResumed = remember { mutableStateOf(true) }

    // Keyed on lifecycleOwner: if the owner changes, onDispose removes the old observer before a
    // new one is added, so only one observer per composition stays registered.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Both events mark the surface active, so it animates once started, even before it
                // is resumed.
                Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_START -> {
                    isAppResumed.value = true
                }
                // Either event clears the flag, so it drops at whichever of the two arrives first.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                    isAppResumed.value = false
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here stops the lifecycle from holding it, and with it
        // isAppResumed, after this surface leaves composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Linear 8000ms time loop from 0 to 2π
    val infiniteTransition = rememberInfiniteTransition(label = "liquidGlassClock")
    // Runs linearly from 0 to 2π and restarts, which is one full orbit of the shader's light
    // direction (cos and sin of time), so the loop end meets its start with the light in the same
    // place. Pausing only substitutes 0 at draw time; the transition itself is not stopped here.
    val animatedTime = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * kotlin.math.PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 8000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "liquidGlassTime"
    )

    // RuntimeShader and AGSL exist only from API 33 (TIRAMISU); older devices skip straight to the
    // gradient fallback at the end.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // High-fidelity Android 13+ Path: Dynamic 3D Liquid Water Meniscus Shader
        val shader = remember {
            // Compiled once per composition instance, since remember has no key. Any Throwable
            // from compilation yields null, which selects the gradient branch below instead of
            // crashing.
            try {
                RuntimeShader(LIQUID_GLASS_AGSL)
            } catch (e: Throwable) {
                null
            }
        }
        // One platform Paint is reused for every frame; the shader is reattached to it on each
        // draw.
        val paint = remember { Paint() }

        // Both branches return, so the code after this block runs only below API 33.
        if (shader != null) {
            return this
                .clip(shape)
                .drawBehind {
                    val w = size.width
                    val h = size.height
                    // An unmeasured or collapsed node is skipped, so the shader never receives a
                    // zero size.
                    if (w <= 0f || h <= 0f) return@drawBehind

                    // Respect pause lifecycle
                    val activeTime = if (isAppResumed.value) animatedTime.value else 0f

                    // Update dynamic shader uniforms
                    shader.setFloatUniform("size", w, h)
                    // Converted to pixels because the shader's distance field works in fragment
                    // pixel coordinates. The rim width derives from it: 18dp at 3x is 54px,
                    // 54*0.35 = 18.9 plus up to ±0.75 breathing, clamped to 10px; 4dp at 3x gives
                    // 4.2, raised to the 6px minimum.
                    shader.setFloatUniform("cornerRadius", cornerRadiusDp.toPx())
                    // While paused this passes 0, holding the breathing rim and the light at their
                    // starting angle. Reading animatedTime.value here, in the draw phase, is what
                    // schedules a redraw every frame.
                    shader.setFloatUniform("time", activeTime)
                    // The shader scales rim normal tilt by 0.65 + warpStrength*0.35, so 0 gives
                    // 0.65, 1 gives 1.0 and the default 0.2 gives 0.72.
                    shader.setFloatUniform("warpStrength", warpStrength)
                    // Passed unpremultiplied; the shader multiplies rgb by alpha itself before
                    // adding the rim light.
                    shader.setFloatUniform(
                        "glassTint",
                        tint.red, tint.green, tint.blue, tint.alpha
                    )
                    // Uniform names and component counts must match the declarations in
                    // LIQUID_GLASS_AGSL; the accent is mixed 35% into the white rim color and also
                    // lights the rim from a fixed second direction.
                    shader.setFloatUniform(
                        "primaryAccent",
                        primaryColor.red, primaryColor.green, primaryColor.blue, primaryColor.alpha
                    )

                    // Set after the uniforms, then the whole w×h rect is drawn; the shader returns
                    // transparent beyond 1.5px outside the rounded box, fades alpha across the
                    // pixel straddling the edge (0.5 at the boundary), and clip(shape) trims the
                    // rest.
                    paint.shader = shader

                    // Render the bounding rectangle on the native drawing canvas
                    drawContext.canvas.nativeCanvas.drawRect(0f, 0f, w, h, paint)
                }
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.18f),
                            primaryColor.copy(alpha = 0.28f),
                            amoledBorder.copy(alpha = 0.40f)
                        )
                    ),
                    shape
                )
        } else {
            // Shader could not be created: gradient sheen on Android 13+
            val sheen = remember(animatedTime) {
                // Built once per animatedTime State object and reads the clock during drawing, so
                // the band moves each frame without recomposition. Its center runs from 0 to the
                // width over one loop: at time π on a 300px surface sheenShift is 150 and the
                // gradient spans 30 to 270. Only a 1.5dp strip along the top edge is painted.
                val brush: DrawScope.() -> Unit = {
                    val activeTime = if (isAppResumed.value) animatedTime.value else 0f
                    val sheenShift = (activeTime / (2f * kotlin.math.PI.toFloat())) * size.width
                    val sheenBrush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.22f),
                            Color.Transparent
                        ),
                        startX = sheenShift - size.width * 0.4f,
                        endX = sheenShift + size.width * 0.4f
                    )
                    drawRect(
                        brush = sheenBrush,
                        topLeft = Offset.Zero,
                        size = Size(size.width, 1.5.dp.toPx())
                    )
                }
                brush
            }

            // Here the tint is a flat background, where the shader path hands it to the shader
            // instead; the border stops are also stronger than on the shader path.
            return this
                .clip(shape)
                .background(tint)
                .drawBehind(sheen)
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.22f),
                            primaryColor.copy(alpha = 0.35f),
                            amoledBorder.copy(alpha = 0.70f)
                        )
                    ),
                    shape
                )
        }
    }

    // Android 12 and older compatible gradient sheen fallback
    val sheen = remember(animatedTime) {
        // Same moving top-edge band as the Android 13+ fallback, with a 20% white peak instead of
        // 22%; while paused the center sits at x = 0, so only the band's right half shows.
        val brush: DrawScope.() -> Unit = {
            val activeTime = if (isAppResumed.value) animatedTime.value else 0f
            val sheenShift = (activeTime / (2f * kotlin.math.PI.toFloat())) * size.width
            val sheenBrush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = 0.20f),
                    Color.Transparent
                ),
                startX = sheenShift - size.width * 0.4f,
                endX = sheenShift + size.width * 0.4f
            )
            drawRect(
                brush = sheenBrush,
                topLeft = Offset.Zero,
                size = Size(size.width, 1.5.dp.toPx())
            )
        }
        brush
    }

    // Layers run clip, tint background, sheen, then border, so the border is painted over the
    // sheen strip and everything stays inside the rounded shape.
    return this
        .clip(shape)
        .background(tint)
        .drawBehind(sheen)
        .border(
            1.dp,
            Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.20f),
                    primaryColor.copy(alpha = 0.30f),
                    amoledBorder.copy(alpha = 0.70f)
                )
            ),
            shape
        )
}
