package com.dornelio.tgproxy.ui.snake

/**
 * Previous and current bodies plus moveProgress let a frame draw between two board steps.
 */
private data class SnakeRenderFrame(
    val prevBody: List<Pair<Int, Int>>,
    val currBody: List<Pair<Int, Int>>,
    val moveProgress: Float,
    val heading: SnakeDir,
    val foodX: Int,
    val foodY: Int
)
