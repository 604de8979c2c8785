/*
 * Restarts the round through the controller and pushes its new state into the Compose holders,
 * switching to the main thread only for those writes.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetGame(
    controller: SnakeController,
    renderFrame: MutableState<SnakeRenderFrame>,
    gameState: MutableState<SnakeGameState>,
    stepAccumulatorNanos: MutableLongState,
    isDead: MutableState<Boolean>
) {
    controller.reset()
    val newState = controller.state
    withContext(Dispatchers.Main) {
        // prevBody equals snakeBody and alpha is 1, so no blend from the old body shows, and the
        // direction is set to RIGHT whatever the state holds.
        renderFrame.value = SnakeRenderFrame(
            snakeBody = newState.bodyCoords,
            prevBody = newState.bodyCoords,
            alpha = 1f,
            direction = SnakeDir.RIGHT,
            foodX = newState.foodX,
            foodY = newState.foodY
        )
        gameState.value = newState
        stepAccumulatorNanos.longValue = 0L
        isDead.value = false
    }
}
