/*
 * Runs one training generation if AI mode is on, then restarts the round and publishes the fresh
 * controller state to the Compose holders. Controller calls run on the caller's dispatcher, and
 * only the state writes switch to the main thread, after all controller work is finished.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun advanceGame(
    controller: SnakeController,
    isAiMode: MutableState<Boolean>,
    generation: MutableIntState,
    renderFrame: MutableState<SnakeRenderFrame>,
    gameState: MutableState<SnakeGameState>,
    stepAccumulatorNanos: MutableLongState,
    isDead: MutableState<Boolean>
) {
    if (isAiMode.value) {
        controller.trainGeneration()
        // The state is read after training, so the generation count shown includes the generation
        // just trained.
        val st = controller.state
        withContext(Dispatchers.Main) {
            generation.intValue = st.generation
        }
    }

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
        stepAccumulatorNanos.longValue = 0L
        isDead.value = false
    }
}
