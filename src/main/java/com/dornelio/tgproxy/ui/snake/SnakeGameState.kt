package com.dornelio.tgproxy.ui.snake

/**
 * Read-only snapshot of the snake game.
 */
data class SnakeGameState(
    val headX: Int,
    val headY: Int,
    val foodX: Int,
    val foodY: Int,
    val score: Int,
    val generation: Int,
    val bestFitness: Float,
    val isDead: Boolean,
    val bodyCoords: List<Pair<Int, Int>>,
    val wallsKill: Boolean = false
)
