/*
 * Restarts the round from the controller and copies the result into Compose state on the main
 * thread, clearing the death flag and the step time.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetGameFromMenu(
    controller: SnakeController,
    renderFrame: MutableState<SnakeRenderFrame>,
    gameState: MutableState<SnakeGameState>,
    stepAccumulatorNanos: MutableLongState,
    isDead: MutableState<Boolean>
) {
    controller.reset()
    val newState = controller.state
    withContext(Dispatchers.Main) {
        renderFrame.value = SnakeRenderFrame(
            snakeBody = newState.bodyCoords,
            prevBody = newState.bodyCoords,
            alpha = 1f,
            direction = SnakeDir.RIGHT,
            foodX = newState.foodX,
            foodY = newState.foodY
        )
        gameState.value = newState
        // The accumulator restarts at zero, so nanoseconds gathered before the reset are not
        // carried into the new round.
        stepAccumulatorNanos.longValue = 0L
        isDead.value = false
    }
}
