/*
 * Holds three AGSL fragment shader sources as string constants, each declaring the same uniforms
 * u_resolution, u_time and u_accent, so a caller can swap between them while setting identical
 * inputs. Each shader tints its pattern by multiplying u_accent and returns alpha 1.0, so the
 * output is always opaque. u_time drives all motion: the stream falls, the grid scrolls toward the
 * viewer and the scanline band rolls.
 */
package com.dornelio.tgproxy.ui

object AgslShaderSource {
    /**
     * Splits the width into 24-pixel columns, so x=50 gives colIndex 2 and colX (50-48)/24≈0.083.
     * streamHash returns fract of a value, so it stays in [0,1), giving each column a fixed speed
     * of 0.35 to 1.0 and a trail of 0.22 to 0.57. The lateral term peaks at the column centre and
     * reaches zero at its edges.
     */
    const val DIGITAL_STREAM = """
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

    /**
     * Places the horizon at 44% of the height. Rows with smaller y only get an exponential glow.
     * Below it, d runs from 0 at the horizon to 1 at the bottom, and z = 1/(d*0.85+0.04) falls
     * from 25 to about 1.12. Subtracting u_time*1.8 from worldZ makes the lines scroll. Line width
     * is clamped to 0.03 to 0.22 so distant lines don't vanish.
     */
    const val PERSPECTIVE_GRID = """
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

    /**
     * The sine term keeps scan between 0.86 and 1.0, and roll adds ±0.035. Red and blue gain a
     * small radial boost that doesn't depend on u_accent.
     */
    const val SCANLINES = """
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
}
