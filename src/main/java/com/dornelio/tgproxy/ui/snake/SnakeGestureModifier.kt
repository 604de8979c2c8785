/*
 * Turns drags into snake direction callbacks. Each gesture sums pointer movement until either axis
 * total reaches the deadzone. It then reports the dominant direction, consumes the change and
 * starts summing again, so one long drag can emit several turns.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Reports swipe directions by accumulating pointer deltas past a deadzone. */
fun Modifier.detectSnakeSwipe(
    deadzone: Dp = 22.dp,
    onSwipe: (SnakeDir) -> Unit
): Modifier = pointerInput(Unit) {
    // Converted once per pointer-input block, using the current density.
    val deadzonePx = deadzone.toPx()
    awaitEachGesture {
        // Passing false lets a swipe start even when another handler already consumed the down
        // event.
        awaitFirstDown(requireUnconsumed = false)
        var dx = 0f
        var dy = 0f
        while (true) {
            val event = awaitPointerEvent()
            // An event with no changes ends this gesture without reporting.
            val change = event.changes.firstOrNull() ?: return@awaitEachGesture
            if (!change.pressed) break           // finger lifted
            val delta = change.positionChange()
            dx += delta.x
            dy += delta.y
            if (abs(dx) >= deadzonePx || abs(dy) >= deadzonePx) {
                val dir = when {
                    // Equal magnitudes fall to the vertical branch; with a 22px deadzone, dx=30
                    // and dy=-30 reports UP.
                    abs(dx) > abs(dy) -> if (dx > 0) SnakeDir.RIGHT else SnakeDir.LEFT
                    dy > 0 -> SnakeDir.DOWN
                    else -> SnakeDir.UP
                }
                onSwipe(dir)
                change.consume()
                dx = 0f; dy = 0f                 // reset so further dragging can trigger another turn
            }
        }
    }
}
