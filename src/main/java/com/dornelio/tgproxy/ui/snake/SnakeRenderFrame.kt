package com.dornelio.tgproxy.ui.snake

/**
 * Previous and current bodies plus alpha let a frame draw between two board steps.
 */
data class SnakeRenderFrame(
    val prevBody: List<Pair<Int, Int>>,
    val snakeBody: List<Pair<Int, Int>>,
    val alpha: Float,
    val direction: SnakeDir,
    val foodX: Int,
    val foodY: Int
)
