package com.dornelio.tgproxy.core

/**
 * The engine's speed preset; AUTO tunes itself from the measured network.
 */
enum class SpeedPreset {
    AUTO
}
