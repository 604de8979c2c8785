/*
 * Buffers at most two pending turns. Each new turn is checked against the last queued one, or the
 * current heading when empty.
 */
package com.dornelio.tgproxy.ui.snake

import java.util.ArrayDeque

/** Two-depth input queue — prevents double-tap reversal-kill exploit. */
class SnakeInputQueue {
    private val queue = ArrayDeque<SnakeDir>(2)

    @Synchronized
    fun offer(newDir: SnakeDir, currentHeading: SnakeDir) {
        val lastDir = queue.peekLast() ?: currentHeading
        // Repeats and reversals of the last direction are dropped.
        if (newDir.isOpposite(lastDir) || newDir == lastDir) return
        // When full, the oldest turn is discarded so the newest wins.
        if (queue.size >= 2) queue.pollFirst()
        queue.offerLast(newDir)
    }

    @Synchronized
    fun poll(): SnakeDir? = queue.pollFirst()

    @Synchronized
    fun clear() = queue.clear()
}
