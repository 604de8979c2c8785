/*
 * Drives a snake game from Compose's frame clock while the app is resumed. Each frame advances
 * particles and spawns ambient effects, then adds elapsed time to a fixed-step accumulator that
 * calls the controller once per interval. After each step it copies the controller's state into
 * the shared Compose state holders, works out the heading from how the head moved, and triggers
 * sound and particle bursts based on the step's result. Each frame it also publishes a render
 * frame with an interpolation fraction between the previous and current bodies, and emits a head
 * jet at the interpolated head position. The caller owns every state holder; this function only
 * reads and writes them.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.runSnakeFrameLoop(
    isAppResumed: MutableState<Boolean>,
    renderFrame: MutableState<SnakeRenderFrame>,
    particlePool: ParticlePool,
    offsetX: Float,
    cellDim: Float,
    offsetY: Float,
    gridPixelWidth: Float,
    gridPixelHeight: Float,
    inputQueue: SnakeInputQueue,
    controller: SnakeController,
    acousticEngine: SnakeAcousticEngine,
    leaderboard: SnakeLeaderboardManager,
    wallsKill: MutableState<Boolean>,
    isDead: MutableState<Boolean>,
    stepAccumulatorNanos: MutableLongState,
    isAiMode: MutableState<Boolean>,
    selectedSpeed: MutableState<SnakeSpeed>,
    gameState: MutableState<SnakeGameState>,
    score: MutableIntState,
    generation: MutableIntState,
    highScore: MutableIntState
) {
    // Returns at once when paused, so the caller must start the loop again on resume; the loop
    // also exits if isAppResumed turns false mid-game.
    if (!isAppResumed.value) return

    // Waits one frame to get a baseline timestamp, so the first delta measures real frame time
    // rather than time since zero.
    var lastFrameNanos = withFrameNanos { it }
    var particleFrameCount = 0
    // The local copies start from the last published frame, so a restarted loop continues with the
    // same snake, heading and food without a jump.
    var localPrevBody = renderFrame.value.prevBody
    var localCurrBody = renderFrame.value.snakeBody
    var localHeading = renderFrame.value.direction
    var localFoodX = renderFrame.value.foodX
    var localFoodY = renderFrame.value.foodY
    while (isActive && isAppResumed.value) {
        withFrameNanos { frameTimeNanos ->
            val deltaNanos = frameTimeNanos - lastFrameNanos
            lastFrameNanos = frameTimeNanos
            // Seconds clamped to 1–50 ms keep particle physics stable after a stall; a 200 ms
            // hitch integrates as 0.05 s. The unclamped deltaNanos still feeds the step
            // accumulator.
            val dt = (deltaNanos / 1_000_000_000f).coerceIn(0.001f, 0.05f)

            particlePool.update(dt)
            // Converts the food cell to the pixel centre of that cell; with cellDim 30 and offsetX
            // 10, cell 3 gives 3.5 * 30 + 10 = 115.
            val foodCx = (localFoodX + 0.5f) * cellDim + offsetX
            val foodCy = (localFoodY + 0.5f) * cellDim + offsetY
            particlePool.spawnFoodAmbient(foodCx, foodCy)

            particleFrameCount++
            if (particleFrameCount % 3 == 0) {
                if (wallsKill.value) {
                    // Each branch picks one edge and passes an inward unit direction: top points
                    // down (0, 1), bottom points up, left points right, right points left.
                    when (Random.nextInt(4)) {
                        0 -> particlePool.spawnWallHazardSpark(Random.nextFloat() * gridPixelWidth + offsetX, offsetY, 0.0f, 1.0f)
                        1 -> particlePool.spawnWallHazardSpark(Random.nextFloat() * gridPixelWidth + offsetX, offsetY + gridPixelHeight, 0.0f, -1.0f)
                        2 -> particlePool.spawnWallHazardSpark(offsetX, Random.nextFloat() * gridPixelHeight + offsetY, 1.0f, 0.0f)
                        3 -> particlePool.spawnWallHazardSpark(offsetX + gridPixelWidth, Random.nextFloat() * gridPixelHeight + offsetY, -1.0f, 0.0f)
                    }
                } else {
                    if (particleFrameCount % 6 == 0) {
                        val px = Random.nextFloat() * gridPixelWidth + offsetX
                        val py = Random.nextFloat() * gridPixelHeight + offsetY
                        particlePool.spawnTorusPortalSpark(px, py)
                    }
                }
            }

            // While dead, stepping and the render frame freeze, but particles keep animating.
            if (!isDead.value) {
                stepAccumulatorNanos.longValue += deltaNanos
                // AI mode steps 25% faster but never quicker than 35 ms; a 100 ms interval becomes
                // 75 ms, while 40 ms would give 30 ms and is raised to 35 ms.
                val currentIntervalNanos = if (isAiMode.value) {
                    (selectedSpeed.value.intervalNanos * 0.75f).toLong().coerceAtLeast(35_000_000L)
                } else {
                    selectedSpeed.value.intervalNanos
                }
                // Runs as many steps as the accumulated time covers, so one long frame can produce
                // several steps, and leftover nanoseconds carry to the next frame. Stepping stops
                // as soon as a step kills the snake.
                while (stepAccumulatorNanos.longValue >= currentIntervalNanos && !isDead.value) {
                    stepAccumulatorNanos.longValue -= currentIntervalNanos

                    // Uses one queued input per step; with none queued, the current heading is
                    // kept.
                    val desiredDir = inputQueue.poll() ?: localHeading
                    val moveResult = controller.step(desiredDir, isAiMode.value)
                    val updatedState = controller.state

                    // The previous body shifts before the new body arrives, so rendering can
                    // interpolate between the two most recent steps.
                    localPrevBody = localCurrBody
                    localCurrBody = updatedState.bodyCoords
                    localFoodX = updatedState.foodX
                    localFoodY = updatedState.foodY
                    gameState.value = updatedState
                    score.intValue = updatedState.score
                    generation.intValue = updatedState.generation
                    if (updatedState.score > highScore.intValue) {
                        highScore.intValue = updatedState.score
                    }
                    // The heading comes from the head's actual displacement rather than the
                    // requested direction, so it reflects what the controller did.
                    if (localCurrBody.isNotEmpty() && localPrevBody.isNotEmpty()) {
                        val nh = localCurrBody.first()
                        val oh = localPrevBody.first()
                        val rawDx = nh.first - oh.first
                        val rawDy = nh.second - oh.second

                        var dx = rawDx
                        var dy = rawDy

                        // The grid size is fixed here at 20 by 30 cells.
                        val gridWidth = 20
                        val gridHeight = 30

                        // Take the shortest delta across the wrapped grid edges
                        if (dx > gridWidth / 2) {
                            dx -= gridWidth
                        } else if (dx < -gridWidth / 2) {
                            // Moving right off the edge from x 19 to 0 gives dx -19, which is
                            // corrected to +1, so the heading stays RIGHT.
                            dx += gridWidth
                        }

                        if (dy > gridHeight / 2) {
                            dy -= gridHeight
                        } else if (dy < -gridHeight / 2) {
                            dy += gridHeight
                        }

                        // A zero delta leaves the heading unchanged; horizontal movement wins when
                        // both deltas are non-zero.
                        if (dx != 0 || dy != 0) {
                            localHeading = when {
                                dx > 0 -> SnakeDir.RIGHT
                                dx < 0 -> SnakeDir.LEFT
                                dy > 0 -> SnakeDir.DOWN
                                else -> SnakeDir.UP
                            }
                        }
                    }

                    val headCx = (updatedState.headX + 0.5f) * cellDim + offsetX
                    val headCy = (updatedState.headY + 0.5f) * cellDim + offsetY

                    // Result 1 means the snake ate, 2 means it died, and anything else is a plain
                    // move. Because the loop stops on isDead, the score is recorded once per
                    // death.
                    when (moveResult) {
                        1 -> {
                            acousticEngine.playEat()
                            particlePool.spawnEatBurst(headCx, headCy, 48)
                        }
                        2 -> {
                            acousticEngine.playDie()
                            particlePool.spawnDieBurst(headCx, headCy, 64)
                            isDead.value = true
                            leaderboard.recordScore(
                                updatedState.score,
                                if (isAiMode.value) "AI" else "MANUAL",
                                updatedState.generation,
                                updatedState.bestFitness
                            )
                        }
                        else -> {
                            // On a plain move, a dissolve effect appears at the last body cell.
                            val tail = updatedState.bodyCoords.lastOrNull()
                            if (tail != null) {
                                val tailPx = (tail.first.toFloat() + 0.5f) * cellDim + offsetX
                                val tailPy = offsetY + (tail.second.toFloat() + 0.5f) * cellDim
                                particlePool.spawnTailDissolve(tailPx, tailPy)
                            }
                        }
                    }
                }

                // alpha is the fraction of the interval elapsed since the last step; 30 ms into a
                // 75 ms interval gives 0.4. It is pinned to 1 when dead, so the final pose shows
                // fully.
                val alpha = if (isDead.value) 1.0f else (stepAccumulatorNanos.longValue.toFloat() / currentIntervalNanos).coerceIn(0.0f, 1.0f)
                renderFrame.value = SnakeRenderFrame(
                    localPrevBody,
                    localCurrBody,
                    alpha,
                    localHeading,
                    localFoodX,
                    localFoodY
                )

                // The head jet only emits while alive.
                if (!isDead.value && localCurrBody.isNotEmpty()) {
                    val currHead = localCurrBody.first()
                    val prevHead = localPrevBody.firstOrNull() ?: currHead

                    val gridW = 20.0f
                    val gridH = 30.0f

                    var prevHeadX = prevHead.first.toFloat()
                    var prevHeadY = prevHead.second.toFloat()
                    val currHeadX = currHead.first.toFloat()
                    val currHeadY = currHead.second.toFloat()

                    var dx = currHeadX - prevHeadX
                    var dy = currHeadY - prevHeadY

                    // With wrapping, the previous head is shifted by one grid length so
                    // interpolation crosses the edge by a single cell instead of sweeping across
                    // the grid. For example, prev x 19 and curr x 0 become prevHeadX -1 and dx 1.
                    // When walls kill, no wrap correction applies.
                    if (!wallsKill.value) {
                        if (dx > gridW / 2.0f) {
                            prevHeadX += gridW
                            dx -= gridW
                        } else if (dx < -gridW / 2.0f) {
                            prevHeadX -= gridW
                            dx += gridW
                        }

                        if (dy > gridH / 2.0f) {
                            prevHeadY += gridH
                            dy -= gridH
                        } else if (dy < -gridH / 2.0f) {
                            prevHeadY -= gridH
                            dy += gridH
                        }
                    }

                    var interpHeadX = prevHeadX + dx * alpha
                    if (!wallsKill.value) {
                        // A float remainder keeps the sign of the dividend, so a negative result
                        // is lifted by one grid width; -0.6 becomes 19.4, placing the jet on the
                        // opposite edge.
                        interpHeadX %= gridW
                        if (interpHeadX != 0.0f && kotlin.math.sign(interpHeadX) != kotlin.math.sign(gridW)) {
                            interpHeadX += gridW
                        }
                    }

                    var interpHeadY = prevHeadY + dy * alpha
                    if (!wallsKill.value) {
                        // The same wrap applies vertically with a height of 30, so y -0.6 becomes
                        // 29.4.
                        interpHeadY %= gridH
                        if (interpHeadY != 0.0f && kotlin.math.sign(interpHeadY) != kotlin.math.sign(gridH)) {
                            interpHeadY += gridH
                        }
                    }

                    val headPx = offsetX + (interpHeadX + 0.5f) * cellDim
                    val headPy = offsetY + (interpHeadY + 0.5f) * cellDim
                    val headRadius = cellDim * 0.4f

                    val dirX = localHeading.dx.toFloat()
                    val dirY = localHeading.dy.toFloat()

                    // The emitter sits behind the head centre, opposite the heading, at 0.65 of
                    // the head radius: 0.26 of a cell.
                    val emitterX = headPx - dirX * headRadius * 0.65f
                    val emitterY = headPy - dirY * headRadius * 0.65f

                    particlePool.spawnHeadJet(emitterX, emitterY, dirX, dirY)
                }
            }
        }
    }
}
