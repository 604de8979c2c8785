package com.dornelio.tgproxy.ui.snake

import com.dornelio.tgproxy.R

/**
 * Snake game speed presets (how often the board steps).
 */
enum class SnakeSpeed(
    val labelKey: Int,
    /** Nanoseconds between steps. */
    val intervalNanos: Long
) {
    /**
     * 125 ms per step is 8 steps a second; 80 ms gives 12.5 and 45 ms about 22.
     */
    NORMAL(R.string.snake_settings_speed_norm, 125_000_000L),
    FAST(R.string.snake_settings_speed_fast, 80_000_000L),
    TURBO(R.string.snake_settings_speed_turbo, 45_000_000L)
}
