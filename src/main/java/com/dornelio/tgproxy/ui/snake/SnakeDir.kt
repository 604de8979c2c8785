package com.dornelio.tgproxy.ui.snake

/**
 * The four headings, in clockwise order. code is the value the native SnakeStep takes.
 */
enum class SnakeDir(val code: Int, val dx: Int, val dy: Int) {
    UP(0, 0, -1),
    RIGHT(1, 1, 0),
    DOWN(2, 0, 1),
    LEFT(3, -1, 0);

    fun isOpposite(other: SnakeDir): Boolean = dx == -other.dx && dy == -other.dy

    /**
     * 1 turns right (clockwise), 2 turns left; any other value keeps the heading.
     */
    fun turnRelative(turn: Int): SnakeDir = when (turn) {
        1 -> entries[(ordinal + 1) % 4]
        2 -> entries[(ordinal + 3) % 4]
        else -> this
    }
}
