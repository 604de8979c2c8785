package com.dornelio.tgproxy.core

/** Throughput presets of the engine; AUTO lets the server tune itself while it runs. */
enum class SpeedPreset {
    AUTO,
    ECO,
    BALANCED,
    TURBO,
    ULTRA
}
