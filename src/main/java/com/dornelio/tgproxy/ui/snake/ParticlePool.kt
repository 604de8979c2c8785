/*
 * Runs a fixed-capacity particle system packed into one flat float array, so no particle objects
 * are created per frame. Every spawn helper works out a position, velocity, lifespan, size and
 * colour code, then hands them to spawn, which appends the particle at activeCount or drops it
 * once the limit is reached. Each frame, update ages, moves and damps the live particles and
 * removes dead ones by swapping in the last one. drawBatch then renders whatever is still live.
 * All three share the data array and activeCount, so update with the frame's elapsed time is
 * expected before drawBatch.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class ParticlePool(val maxParticles: Int = 3000) {
    // Per-particle layout (8 floats): x, y, vx, vy, life, maxLife, size, colorId
    private val data = FloatArray(maxParticles * 8)
    /**
     * Particles 0 until activeCount are live and packed at the front of data. Slots past it hold
     * stale values that nothing reads, which is why clear only resets this count.
     */
    var activeCount = 0
        private set

    /**
     * Can be changed at runtime. spawn uses the smaller of this and maxParticles, so a pool of 500
     * with this left at 3000 still stops at 500.
     */
    var activeLimit = 3000

    private val goldColor = Color(0xFFFFB703)
    private val hazardColor = Color(0xFFFF1744)
    private val whiteColor = Color(0xFFFFFFFF)

    fun clear() {
        activeCount = 0
    }

    fun spawn(
        x: Float,
        y: Float,
        vx: Float,
        vy: Float,
        maxLife: Float,
        size: Float,
        colorCode: Float = 0.0f
    ) {
        val limit = activeLimit.coerceAtMost(maxParticles)
        // When the pool is full, the new particle is dropped rather than replacing an old one.
        if (activeCount >= limit) return
        // Particle n starts at float n*8, so the third particle (n = 2) fills indices 16 through
        // 23.
        val index = activeCount * 8
        data[index + 0] = x
        data[index + 1] = y
        data[index + 2] = vx
        data[index + 3] = vy
        data[index + 4] = maxLife        // life remaining
        data[index + 5] = maxLife        // total lifespan
        data[index + 6] = size
        // The colour code is stored as a float to fit the array, and drawBatch truncates it to an
        // Int.
        data[index + 7] = colorCode
        activeCount++
    }

    fun update(dt: Float) {
        var i = 0
        while (i < activeCount) {
            val index = i * 8
            data[index + 4] -= dt
            // A dead particle is removed by shrinking the count and copying the last live
            // particle's 8 floats into its slot, which does not keep order. If the dead particle
            // was the last one, only the count shrinks. i stays put, so the copied particle is
            // aged and moved in this same pass.
            if (data[index + 4] <= 0f) {
                // Swap last active particle into current slot to fill the gap
                activeCount--
                if (i < activeCount) {
                    val lastIdx = activeCount * 8
                    java.lang.System.arraycopy(data, lastIdx, data, index, 8)
                }
                // Do not increment 'i' here, as we just swapped in a fresh particle to check
            } else {
                // Explicit step of position plus velocity times dt, e.g. vx 300 with dt 0.016
                // moves 4.8 units.
                data[index + 0] += data[index + 2] * dt
                data[index + 1] += data[index + 3] * dt
                // Apply friction/drag to velocities
                data[index + 2] *= 0.94f
                data[index + 3] *= 0.94f
                i++
            }
        }
    }

    fun drawBatch(drawScope: DrawScope, accentColor: Color) {
        for (i in 0 until activeCount) {
            val index = i * 8
            val life = data[index + 4]
            val maxLife = data[index + 5]
            // Skipping a zero lifespan avoids dividing by zero below.
            if (maxLife <= 0f) continue

            // Alpha is the fraction of life remaining, fading linearly from 1 at spawn to 0 at
            // death.
            val alpha = (life / maxLife).coerceIn(0f, 1f)
            if (alpha <= 0.01f) continue

            // The radius shrinks from full size down to 35% as the particle fades, e.g. size 4 at
            // alpha 0.5 gives 4 * 0.675 = 2.7.
            val r = data[index + 6] * (0.35f + 0.65f * alpha)
            val colorCode = data[index + 7].toInt()

            // Code 0, or any unknown code, takes the caller's accent colour.
            val baseColor = when (colorCode) {
                1 -> goldColor
                2 -> hazardColor
                3 -> whiteColor
                else -> accentColor
            }

            val glowColor = baseColor.copy(alpha = alpha)
            // Plus blending adds the colours, so overlapping particles brighten toward white.
            drawScope.drawCircle(
                color = glowColor,
                radius = r,
                center = Offset(data[index + 0], data[index + 1]),
                blendMode = BlendMode.Plus
            )
        }
    }

    /**
     * Radial burst of gold and white particles (48 by default) for eating.
     */
    fun spawnEatBurst(centerX: Float, centerY: Float, particleCount: Int = 48) {
        for (i in 0 until particleCount) {
            // Angles are evenly spaced at 2π/48 (7.5°) apart, each jittered by up to ±0.15 rad.
            val angle = (i * (2.0 * PI) / particleCount) + Random.nextDouble(-0.15, 0.15)
            val speed = 120f + Random.nextFloat() * 300f
            val vx = (cos(angle) * speed).toFloat()
            val vy = (sin(angle) * speed).toFloat()
            val maxLife = 0.3f + Random.nextFloat() * 0.5f
            val size = 2.5f + Random.nextFloat() * 4.5f
            // With the default count, this gives 24 gold and 24 white particles.
            val colorCode = if (i % 2 == 0) 1.0f else 3.0f // Gold or White
            spawn(centerX, centerY, vx, vy, maxLife, size, colorCode)
        }
    }

    /**
     * Radial explosion burst of red and white particles (64 by default) for dying.
     */
    fun spawnDieBurst(centerX: Float, centerY: Float, particleCount: Int = 64) {
        for (i in 0 until particleCount) {
            // The spacing is 2π/64 with a wider ±0.25 rad jitter, and speeds of 160 to 540 push
            // the burst further than the eat burst.
            val angle = (i * (2.0 * PI) / particleCount) + Random.nextDouble(-0.25, 0.25)
            val speed = 160f + Random.nextFloat() * 380f
            val vx = (cos(angle) * speed).toFloat()
            val vy = (sin(angle) * speed).toFloat()
            val maxLife = 0.35f + Random.nextFloat() * 0.7f
            val size = 3.0f + Random.nextFloat() * 5.5f
            // Every third index is white, so the default 64 gives 22 white and 42 red.
            val colorCode = if (i % 3 == 0) 3.0f else 2.0f // Red or White
            spawn(centerX, centerY, vx, vy, maxLife, size, colorCode)
        }
    }

    /**
     * Exhaust particle emitted opposite to the movement direction.
     */
    fun spawnHeadJet(rearX: Float, rearY: Float, dirX: Float, dirY: Float) {
        val jSpread = (Random.nextFloat() * 16f - 8f)
        val jSpeed = 30f + Random.nextFloat() * 65f
        // The velocity points against the direction of motion. The axis with a near-zero direction
        // component gets the wider ±8 spread, and the other gets ±4. For dir (1,0): vx = -jSpeed ±
        // 4 and vy lies in [-8, 8).
        val vx = -dirX * jSpeed + (if (abs(dirX) < 0.1f) jSpread else (Random.nextFloat() * 8f - 4f))
        val vy = -dirY * jSpeed + (if (abs(dirY) < 0.1f) jSpread else (Random.nextFloat() * 8f - 4f))
        val life = 0.09f + Random.nextFloat() * 0.16f
        val size = 1.2f + Random.nextFloat() * 2.4f
        // Particles are white or accent-coloured with equal odds.
        val colorCode = if (Random.nextBoolean()) 3.0f else 0.0f
        spawn(rearX, rearY, vx, vy, life, size, colorCode)
    }

    /**
     * Small random scatter of particles at the tail position.
     */
    fun spawnTailDissolve(tailX: Float, tailY: Float) {
        val count = 4
        for (i in 0 until count) {
            val rndAngle = Random.nextFloat() * (2f * PI.toFloat())
            val rndSpeed = 15f + Random.nextFloat() * 45f
            // Each particle gets a random direction at a speed of 15 to 60, drawn in the accent
            // colour.
            val vx = cos(rndAngle) * rndSpeed
            val vy = sin(rndAngle) * rndSpeed
            val life = 0.2f + Random.nextFloat() * 0.4f
            val size = 1.4f + Random.nextFloat() * 2.6f
            spawn(tailX, tailY, vx, vy, life, size, 0.0f)
        }
    }

    /**
     * Faint sparkle drifting tangentially around a body point.
     */
    fun spawnBodyStardust(x: Float, y: Float) {
        val angle = Random.nextFloat() * (2f * PI.toFloat())
        val dist = 2f + Random.nextFloat() * 6f
        val px = x + cos(angle) * dist
        val py = y + sin(angle) * dist
        val speed = 4f + Random.nextFloat() * 14f
        // Adding 1.57 (about π/2) turns the velocity perpendicular to the radial offset, so the
        // sparkle moves along the circle rather than outward.
        val vx = cos(angle + 1.57f) * speed
        val vy = sin(angle + 1.57f) * speed
        val life = 0.12f + Random.nextFloat() * 0.28f
        val size = 1.0f + Random.nextFloat() * 2f
        spawn(px, py, vx, vy, life, size, 0.0f)
    }

    /**
     * Gold particle converging toward the food from a random point around it.
     */
    fun spawnFoodAmbient(foodX: Float, foodY: Float) {
        val angle = Random.nextFloat() * (2f * PI.toFloat())
        val dist = 14f + Random.nextFloat() * 28f
        val startX = foodX + cos(angle) * dist
        val startY = foodY + sin(angle) * dist
        val speed = 50f
        // The velocity points from the start point back toward the food centre.
        val vx = -cos(angle) * speed
        val vy = -sin(angle) * speed
        // Travel life exactly from edge to core
        val life = dist / speed
        // Life is dist / speed, e.g. dist 28 gives 0.56.
        spawn(startX, startY, vx, vy, life, 2.0f, 1.0f) // Gold
    }

    /**
     * Sparks pushed away from a wall along its normal.
     */
    fun spawnWallHazardSpark(x: Float, y: Float, normalX: Float, normalY: Float) {
        val count = 2
        for (i in 0 until count) {
            val angleSpread = Random.nextFloat() * 60f - 30f
            val speed = 30f + Random.nextFloat() * 70f
            // An exact-zero normal component marks the axis along the wall, which gets a ±30
            // spread. The normal axis is pushed out at 30 to 100 with ±5 jitter. For normal
            // (0,-1): vx lies in [-30, 30) and vy = -speed ± 5.
            val vx = normalX * speed + (if (normalX == 0f) angleSpread else (Random.nextFloat() * 10f - 5f))
            val vy = normalY * speed + (if (normalY == 0f) angleSpread else (Random.nextFloat() * 10f - 5f))
            val life = 0.15f + Random.nextFloat() * 0.3f
            val size = 1.2f + Random.nextFloat() * 2.8f
            // Particles are red or gold with equal odds.
            val colorCode = if (Random.nextBoolean()) 2.0f else 1.0f // Red or Gold
            spawn(x, y, vx, vy, life, size, colorCode)
        }
    }

    /**
     * Slow random spark around a torus portal position.
     */
    fun spawnTorusPortalSpark(x: Float, y: Float) {
        val angle = Random.nextFloat() * (2f * PI.toFloat())
        val speed = 5f + Random.nextFloat() * 18f
        val vx = cos(angle) * speed
        val vy = sin(angle) * speed
        val life = 0.15f + Random.nextFloat() * 0.35f
        val size = 0.8f + Random.nextFloat() * 1.8f
        // These sparks are slow (5 to 23) and short-lived, drawn in the accent colour.
        spawn(x, y, vx, vy, life, size, 0.0f)
    }
}
