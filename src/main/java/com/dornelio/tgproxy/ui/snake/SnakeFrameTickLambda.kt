/*
 * Bundles one snake game's shared state into a single function object of type (Long) -> Unit, so
 * it can be passed wherever a frame-time callback is expected. The Ref wrappers and Compose state
 * holders are shared with whoever built this object, so changes made through them during a tick
 * are seen by that code. Each invocation hands every field, plus the frame time, to snakeGameTick.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.Deque
import kotlin.jvm.internal.Ref

// Frame callback: captures the game's shared state and forwards each frame time to the game tick.
class SnakeFrameTickLambda(
    val lastTickNanos: Ref.LongRef,
    val particlePool: ParticlePool,
    val cellSize: Float,
    val foodEaten: Ref.IntRef,
    val offsetX: Float,
    val offsetY: Float,
    val tickCount: Ref.IntRef,
    val combo: Ref.IntRef,
    val boardWidth: Float,
    val boardHeight: Float,
    val inputQueue: SnakeInputQueue,
    val snakeRef: Ref.ObjectRef<Deque<Pos>>,
    val controller: SnakeController,
    val foodRef: Ref.ObjectRef<Pos>,
    val obstacleRef: Ref.ObjectRef<MutableSet<Pos>>,
    val audioEngine: SnakeAcousticEngine,
    val leaderboard: SnakeLeaderboardManager,
    val isRunningState: MutableState<Boolean>,
    val scoreState: MutableState<Int>,
    val elapsedState: MutableLongState,
    val speedState: MutableState<Float>,
    val levelState: MutableState<Int>,
    val statusState: MutableState<String>,
    val lengthState: MutableIntState,
    val highScoreState: MutableIntState,
    val bestState: MutableIntState,
    val messageState: MutableState<String>
) : (Long) -> Unit {
    /**
     * The frame time is appended as the last argument and is not stored here.
     */
    override fun invoke(frameNanos: Long) {
    // Arguments map to parameters by position. Several share a type, such as the three Ref.IntRef
    // counters and the Float geometry values, so reordering them would still compile but would
    // silently mix up values.
    snakeGameTick(lastTickNanos, particlePool, cellSize, foodEaten, offsetX, offsetY, tickCount, combo, boardWidth, boardHeight, inputQueue, snakeRef, controller, foodRef, obstacleRef, audioEngine, leaderboard, isRunningState, scoreState, elapsedState, speedState, levelState, statusState, lengthState, highScoreState, bestState, messageState, frameNanos)
    }
}
