/*
 * Runs a grid Snake game either through SnakeNativeLibrary.INSTANCE or through a Kotlin simulation
 * kept in this class. Public operations check isNativeAvailable. A Throwable from a native call
 * clears that flag and rebuilds the Kotlin game with initFallback, and nothing sets the flag
 * again. step advances one tick. In AI mode it takes a breadth-first path to the food only if a
 * simulated walk leaves the tail reachable; otherwise it scores tail-following moves by flood-fill
 * reach. The state getter packs either native out-parameters or the Kotlin fields into a
 * SnakeGameState.
 */
package com.dornelio.tgproxy.ui.snake

import com.dornelio.tgproxy.core.AppLogger
import com.sun.jna.ptr.FloatByReference
import com.sun.jna.ptr.IntByReference
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * Controller for Snake that handles calling native Rust methods directly via JNA,
 * with fallbacks to pure Kotlin if the native library is absent.
 */
class SnakeController(var gridWidth: Int = 20, var gridHeight: Int = 30) {
    private val TAG = "SnakeController"
    /**
     * Set true only in init, after SnakeInit returns without throwing.
     */
    private val isNativeAvailable = AtomicBoolean(false)

    // Reused scratch buffer for native body coordinates
    private val reusableBodyBuffer = IntArray(600)

    // Fallback state (pure Kotlin)
    private val body = ArrayDeque<Pair<Int, Int>>()
    private var foodX: Int = 5
    private var foodY: Int = 5
    private var currentDir = SnakeDir.RIGHT
    private var applesEaten = 0
    private var stepsAlive = 0
    /**
     * Drops by one on every step and rises by 120 per apple, capped at 400. Reaching 0 kills the
     * snake.
     */
    private var energy = 150
    private var generation = 150
    /**
     * Raised in step when the apple-based fitness beats it; resetAi sets it back.
     */
    private var bestFitness: Float = 125000f

    /**
     * Once true, step returns 2 without moving until initFallback clears it.
     */
    private var isDeadState = false

    /**
     * A null INSTANCE or any Throwable from SnakeInit selects the Kotlin path. wallsKill is not
     * sent to native here.
     */
    init {
        try {
            val lib = SnakeNativeLibrary.INSTANCE
            if (lib != null) {
                lib.SnakeInit(gridWidth, gridHeight)
                isNativeAvailable.set(true)
                AppLogger.i(TAG, "Snake native Rust engine successfully initialized")
            } else {
                initFallback()
            }
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Native init failed, using Kotlin fallback: ${t.message}")
            initFallback()
        }
    }

    private fun initFallback() {
        body.clear()
        // With the default 20x30 grid this gives segments (10,15), (9,15) and (8,15), with
        // currentDir RIGHT.
        val startX = gridWidth / 2
        val startY = gridHeight / 2
        body.add(Pair(startX, startY))
        body.add(Pair(startX - 1, startY))
        body.add(Pair(startX - 2, startY))
        currentDir = SnakeDir.RIGHT
        applesEaten = 0
        stepsAlive = 0
        energy = 150
        isDeadState = false
        spawnFallbackFood()
    }

    /**
     * Tries at most 101 random cells (count 0 to 100), rejecting any on the body. After that it
     * uses (gridWidth / 4, gridHeight / 4) without checking the body; on 20x30 that is (5,7).
     */
    private fun spawnFallbackFood() {
        var count = 0
        while (count <= 100) {
            val rx = Random.nextInt(gridWidth)
            val ry = Random.nextInt(gridHeight)
            if (body.none { it.first == rx && it.second == ry }) {
                foodX = rx
                foodY = ry
                return
            }
            count++
        }
        foodX = gridWidth / 4
        foodY = gridHeight / 4
    }

    /**
     * The field is stored before the native call, so the Kotlin path sees the value even when that
     * call throws and initFallback starts a fresh game.
     */
    var wallsKill: Boolean = false
        set(value) {
            field = value
            if (isNativeAvailable.get()) {
                try {
                    SnakeNativeLibrary.INSTANCE?.SnakeSetWallsKill(if (value) 1 else 0)
                } catch (t: Throwable) {
                    isNativeAvailable.set(false)
                    initFallback()
                }
            }
        }

    /**
     * Equal dimensions return early and keep the current game. Otherwise wallsKill is re-sent
     * after SnakeInit, so native uses the same setting as this field.
     */
    fun reconfigure(w: Int, h: Int) {
        if (gridWidth == w && gridHeight == h) return
        gridWidth = w
        gridHeight = h
        if (isNativeAvailable.get()) {
            try {
                SnakeNativeLibrary.INSTANCE?.SnakeInit(w, h)
                SnakeNativeLibrary.INSTANCE?.SnakeSetWallsKill(if (wallsKill) 1 else 0)
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        } else {
            initFallback()
        }
    }

    fun reset() {
        if (isNativeAvailable.get()) {
            try {
                SnakeNativeLibrary.INSTANCE?.SnakeReset()
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        } else {
            initFallback()
        }
    }

    /**
     * On the Kotlin path this returns 0 for a plain move, 1 when food is eaten and 2 on death; the
     * native result is returned as-is. A null INSTANCE makes res null, so the Kotlin path runs
     * while the flag stays set.
     */
    fun step(manualDir: SnakeDir, isAi: Boolean): Int {
        if (isNativeAvailable.get()) {
            try {
                val res = SnakeNativeLibrary.INSTANCE?.SnakeStep(manualDir.code, if (isAi) 1 else 0)
                if (res != null) return res
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        }

        if (isDeadState) return 2

        if (isAi) {
            currentDir = predictAiDirFallback()
        } else {
            // A manual direction that isOpposite reports against currentDir is ignored, and the
            // snake keeps its heading.
            if (!manualDir.isOpposite(currentDir)) {
                currentDir = manualDir
            }
        }

        val head = body.first()
        val nextX: Int
        val nextY: Int
        if (wallsKill) {
            nextX = head.first + currentDir.dx
            nextY = head.second + currentDir.dy
            // Leaving the grid kills the snake before stepsAlive or energy change.
            if (nextX < 0 || nextX >= gridWidth || nextY < 0 || nextY >= gridHeight) {
                isDeadState = true
                return 2
            }
        } else {
            // The double modulo keeps the result non-negative. For example, head.first +
            // currentDir.dx = -1 in width 20 gives (-1 % 20 + 20) % 20 = 19.
            nextX = ((head.first + currentDir.dx) % gridWidth + gridWidth) % gridWidth
            nextY = ((head.second + currentDir.dy) % gridHeight + gridHeight) % gridHeight
        }

        // The counters move before the collision checks, so a fatal move still counts a step and
        // spends energy.
        stepsAlive++
        energy--

        val isGoingToEatFood = (nextX == foodX && nextY == foodY)
        // Check collision with body segments (excluding tail if not eating)
        val checkSegmentsCount = if (isGoingToEatFood) body.size else body.size - 1
        // Example: with 3 segments and no food ahead, only the first 2 are checked. The tail
        // leaves this tick, so the head may move into the tail's cell.
        var idx = 0
        for (seg in body) {
            if (idx >= checkSegmentsCount) break
            if (seg.first == nextX && seg.second == nextY) {
                isDeadState = true
                return 2
            }
            idx++
        }

        // This runs before eating. A snake with energy 1 falls to 0 and dies even when the move
        // would land on food.
        if (energy <= 0) {
            isDeadState = true
            return 2
        }

        // The new head is added before spawnFallbackFood runs, so food never lands on it.
        body.addFirst(Pair(nextX, nextY))
        if (isGoingToEatFood) {
            applesEaten++
            energy = (energy + 120).coerceAtMost(400)
            spawnFallbackFood()
            // Example: stepsAlive 40 and applesEaten 2 give 40 + 2000 + 4 * 500 = 4040.
            val currentFitness = stepsAlive.toFloat() + applesEaten * 1000f + (applesEaten * applesEaten) * 500f
            if (currentFitness > bestFitness) {
                bestFitness = currentFitness
            }
            return 1
        } else {
            body.removeLast()
        }
        return 0
    }

    // ================= Kotlin Fallback Pathing and AI =================
    private fun findPathToFallback(startX: Int, startY: Int, targetX: Int, targetY: Int, obstacles: Set<Pair<Int, Int>>): List<SnakeDir>? {
        if (startX == targetX && startY == targetY) return emptyList()
        val visited = HashSet<Pair<Int, Int>>()
        // Maps each discovered cell to its predecessor and the direction taken into it. The path
        // is rebuilt by walking back from tp and then reversing.
        val parent = HashMap<Pair<Int, Int>, Pair<Pair<Int, Int>, SnakeDir>>()
        val queue = ArrayDeque<Pair<Int, Int>>()

        val sp = Pair(startX, startY)
        val tp = Pair(targetX, targetY)
        visited.add(sp)
        queue.add(sp)

        var found = false
        while (queue.isNotEmpty()) {
            val curr = queue.removeFirst()
            if (curr == tp) {
                found = true
                break
            }
            for (dir in SnakeDir.values()) {
                val nx: Int
                val ny: Int
                if (wallsKill) {
                    nx = curr.first + dir.dx
                    ny = curr.second + dir.dy
                    if (nx < 0 || nx >= gridWidth || ny < 0 || ny >= gridHeight) continue
                } else {
                    // Wraps by adding the grid size before a single modulo, unlike the double
                    // modulo used in step.
                    nx = (curr.first + dir.dx + gridWidth) % gridWidth
                    ny = (curr.second + dir.dy + gridHeight) % gridHeight
                }
                val next = Pair(nx, ny)

                // We can travel to target even if it's an obstacle head/tail
                if (next == tp || !obstacles.contains(next)) {
                    if (!visited.contains(next)) {
                        visited.add(next)
                        parent[next] = Pair(curr, dir)
                        queue.add(next)
                    }
                }
            }
        }

        if (!found) return null
        val path = ArrayList<SnakeDir>()
        var curr = tp
        while (curr != sp) {
            val pInfo = parent[curr] ?: return null
            curr = pInfo.first
            path.add(pInfo.second)
        }
        path.reverse()
        return path
    }

    /**
     * Replays the path on a copy of body. Each move adds a head and drops the tail, except the
     * last move (onto the food), which keeps the tail because the snake grows. The result is true
     * only if the new head can still reach the new tail. An empty path counts as unsafe.
     */
    private fun isFoodPathSafeFallback(path: List<SnakeDir>): Boolean {
        if (path.isEmpty()) return false
        val virtBody = ArrayDeque(body)
        for ((idx, dir) in path.withIndex()) {
            val head = virtBody.first()
            val nx: Int
            val ny: Int
            if (wallsKill) {
                nx = head.first + dir.dx
                ny = head.second + dir.dy
            } else {
                nx = ((head.first + dir.dx) % gridWidth + gridWidth) % gridWidth
                ny = ((head.second + dir.dy) % gridHeight + gridHeight) % gridHeight
            }
            virtBody.addFirst(Pair(nx, ny))
            if (idx != path.size - 1) {
                virtBody.removeLast()
            }
        }

        val virtHead = virtBody.first()
        val virtTail = virtBody.last()
        val virtObstacles = HashSet<Pair<Int, Int>>()
        var count = 0
        // Every segment but the tail becomes an obstacle. coerceAtLeast(1) keeps the head blocked
        // even if only one segment exists.
        val check = (virtBody.size - 1).coerceAtLeast(1)
        for (seg in virtBody) {
            if (count >= check) break
            virtObstacles.add(seg)
            count++
        }
        return findPathToFallback(virtHead.first, virtHead.second, virtTail.first, virtTail.second, virtObstacles) != null
    }

    /**
     * Scores currentDir, turnRelative(1) and turnRelative(2). Each gets twice its flood reach,
     * plus 300 and 3.5 per wrapped Manhattan step to the tail when the tail is reachable, or minus
     * 500 otherwise, plus 1.5 for keeping currentDir. Example: reach 20 with the tail reachable at
     * distance 4 scores 40 + 300 + 14 = 354.
     */
    private fun getSafeTailFollowingDirFallback(obstacles: Set<Pair<Int, Int>>): SnakeDir {
        val head = body.first()
        val tail = body.last()

        val dirs = listOf(currentDir, currentDir.turnRelative(1), currentDir.turnRelative(2))
        var bestDir = dirs.first()
        var maxScore = Float.NEGATIVE_INFINITY
        val maxBody = body.size

        for (d in dirs) {
            val nx: Int
            val ny: Int
            if (wallsKill) {
                nx = head.first + d.dx
                ny = head.second + d.dy
                if (nx < 0 || nx >= gridWidth || ny < 0 || ny >= gridHeight) continue
            } else {
                nx = ((head.first + d.dx) % gridWidth + gridWidth) % gridWidth
                ny = ((head.second + d.dy) % gridHeight + gridHeight) % gridHeight
            }
            // Cells on any segment except the tail are skipped, since the tail moves away this
            // tick.
            if (body.take(body.size - 1).any { it.first == nx && it.second == ny }) continue

            val canReachTail = findPathToFallback(nx, ny, tail.first, tail.second, obstacles) != null
            val reach = floodFillReachFallback(nx, ny, maxBody + 30)
            var score = reach.toFloat() * 2.0f

            if (canReachTail) {
                score += 300.0f
                val distX = if (wallsKill) kotlin.math.abs(tail.first - nx) else {
                    val d1 = kotlin.math.abs(tail.first - nx)
                    // Without walls the shorter way round is used. For example, d1 = 15 in width
                    // 20 becomes 5.
                    if (d1 > gridWidth / 2) gridWidth - d1 else d1
                }
                val distY = if (wallsKill) kotlin.math.abs(tail.second - ny) else {
                    val d2 = kotlin.math.abs(tail.second - ny)
                    if (d2 > gridHeight / 2) gridHeight - d2 else d2
                }
                score += (distX + distY).toFloat() * 3.5f
            } else {
                score -= 500.0f
            }

            if (d == currentDir) score += 1.5f
            if (score > maxScore) {
                maxScore = score
                bestDir = d
            }
        }

        // Runs only when every candidate was skipped above. A candidate that passes here is picked
        // by largest reach; otherwise dirs.first() is returned.
        if (maxScore == Float.NEGATIVE_INFINITY) {
            var maxReach = -1
            for (d in dirs) {
                val nx: Int
                val ny: Int
                if (wallsKill) {
                    nx = head.first + d.dx
                    ny = head.second + d.dy
                    if (nx < 0 || nx >= gridWidth || ny < 0 || ny >= gridHeight) continue
                } else {
                    nx = ((head.first + d.dx) % gridWidth + gridWidth) % gridWidth
                    ny = ((head.second + d.dy) % gridHeight + gridHeight) % gridHeight
                }
                if (body.take(body.size - 1).any { it.first == nx && it.second == ny }) continue
                val r = floodFillReachFallback(nx, ny, maxBody + 40)
                if (r > maxReach) {
                    maxReach = r
                    bestDir = d
                }
            }
        }
        return bestDir
    }

    /**
     * The obstacles are the body minus its tail. The first move toward the food is taken only when
     * the whole path passes isFoodPathSafeFallback; otherwise the choice goes to tail-following.
     */
    private fun predictAiDirFallback(): SnakeDir {
        val head = body.first()
        val obstacles = HashSet<Pair<Int, Int>>()
        var c = 0
        val maxCheck = (body.size - 1).coerceAtLeast(1)
        for (s in body) {
            if (c >= maxCheck) break
            obstacles.add(s)
            c++
        }

        val pathToFood = findPathToFallback(head.first, head.second, foodX, foodY, obstacles)
        // An empty path means the head is already on the food, and it is not used.
        if (pathToFood != null && pathToFood.isNotEmpty()) {
            if (isFoodPathSafeFallback(pathToFood)) {
                return pathToFood.first()
            }
        }
        return getSafeTailFollowingDirFallback(obstacles)
    }

    /**
     * Breadth-first count of reachable cells, stopping after maxCheck dequeues. Unlike the path
     * search, every body segment blocks, including the tail. The start cell always counts, so the
     * result is between 1 and maxCheck.
     */
    private fun floodFillReachFallback(startX: Int, startY: Int, maxCheck: Int): Int {
        val visited = HashSet<Pair<Int, Int>>()
        val queue = ArrayDeque<Pair<Int, Int>>()
        visited.add(Pair(startX, startY))
        queue.add(Pair(startX, startY))
        var count = 0

        val deltaDirs = listOf(Pair(0, -1), Pair(1, 0), Pair(0, 1), Pair(-1, 0))
        while (queue.isNotEmpty() && count < maxCheck) {
            val (cx, cy) = queue.removeFirst()
            count++
            for ((dx, dy) in deltaDirs) {
                val nx: Int
                val ny: Int
                if (wallsKill) {
                    nx = cx + dx
                    ny = cy + dy
                    if (nx < 0 || nx >= gridWidth || ny < 0 || ny >= gridHeight) continue
                } else {
                    nx = ((cx + dx) % gridWidth + gridWidth) % gridWidth
                    ny = ((cy + dy) % gridHeight + gridHeight) % gridHeight
                }
                val pos = Pair(nx, ny)
                if (!visited.contains(pos)) {
                    if (!body.any { it == pos }) {
                        visited.add(pos)
                        queue.add(pos)
                    }
                }
            }
        }
        return count
    }

    /**
     * On the Kotlin path this only increments generation.
     */
    fun trainGeneration() {
        if (isNativeAvailable.get()) {
            try {
                SnakeNativeLibrary.INSTANCE?.SnakeTrainGeneration()
                return
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        }
        generation++
    }

    /**
     * On the Kotlin path count is added to generation unchecked.
     */
    fun trainBatch(count: Int) {
        if (isNativeAvailable.get()) {
            try {
                SnakeNativeLibrary.INSTANCE?.SnakeTrainBatch(count)
                return
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        }
        generation += count
    }

    /**
     * On the Kotlin path a true baseline sets generation 150 and bestFitness 125000f; false sets 1
     * and 0f. The game itself is not reset.
     */
    fun resetAi(useSmartBaseline: Boolean = true) {
        if (isNativeAvailable.get()) {
            try {
                SnakeNativeLibrary.INSTANCE?.SnakeResetAi(if (useSmartBaseline) 1 else 0)
                return
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        }
        generation = if (useSmartBaseline) 150 else 1
        bestFitness = if (useSmartBaseline) 125000f else 0f
    }

    /**
     * The size is not stored, so this has no effect on the Kotlin path.
     */
    fun setPopulationSize(size: Int) {
        if (isNativeAvailable.get()) {
            try {
                SnakeNativeLibrary.INSTANCE?.SnakeSetPopulationSize(size)
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        }
    }

    /**
     * The rate is not stored, so this has no effect on the Kotlin path.
     */
    fun setMutationRate(rate: Float) {
        if (isNativeAvailable.get()) {
            try {
                SnakeNativeLibrary.INSTANCE?.SnakeSetMutationRate(rate)
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        }
    }

    /**
     * Each read allocates fresh out-parameters, because SnakeGetState fills eight values through
     * them. If INSTANCE is null they keep IntByReference's default 0. Any Throwable falls through
     * to the Kotlin path, which initFallback has just reset.
     */
    val state: SnakeGameState get() {
        if (isNativeAvailable.get()) {
            try {
                val hxRef = IntByReference()
                val hyRef = IntByReference()
                val fxRef = IntByReference()
                val fyRef = IntByReference()
                val scRef = IntByReference()
                val genRef = IntByReference()
                val fitRef = FloatByReference()
                val deadRef = IntByReference()

                SnakeNativeLibrary.INSTANCE?.SnakeGetState(hxRef, hyRef, fxRef, fyRef, scRef, genRef, fitRef, deadRef)

                // The returned count is taken as a segment count; segment i is read from indices i
                // * 2 and i * 2 + 1, so a count of 3 reads indices 0 to 5.
                val bodySize = SnakeNativeLibrary.INSTANCE?.SnakeGetBody(reusableBodyBuffer, reusableBodyBuffer.size / 2) ?: 0
                val coords = ArrayList<Pair<Int, Int>>(bodySize)
                var i = 0
                while (i < bodySize) {
                    coords.add(Pair(reusableBodyBuffer[i * 2], reusableBodyBuffer[i * 2 + 1]))
                    i++
                }

                // Read back from native rather than from the wallsKill field.
                val isWk = SnakeNativeLibrary.INSTANCE?.SnakeGetWallsKill() ?: 0
                return SnakeGameState(
                    headX = hxRef.value,
                    headY = hyRef.value,
                    foodX = fxRef.value,
                    foodY = fyRef.value,
                    score = scRef.value,
                    generation = genRef.value,
                    bestFitness = fitRef.value,
                    isDead = deadRef.value != 0,
                    bodyCoords = coords,
                    wallsKill = isWk != 0
                )
            } catch (t: Throwable) {
                isNativeAvailable.set(false)
                initFallback()
            }
        }

        // Reached only on the Kotlin path, where body holds the head; an empty body gives 0,0.
        val headSegment = body.firstOrNull()
        return SnakeGameState(
            headX = headSegment?.first ?: 0,
            headY = body.firstOrNull()?.second ?: 0,
            foodX = foodX,
            foodY = foodY,
            score = applesEaten,
            generation = generation,
            bestFitness = bestFitness,
            isDead = isDeadState,
            bodyCoords = body.toList(),
            wallsKill = wallsKill
        )
    }
}
