package com.dornelio.tgproxy.service

/** How the wallpaper particles move: dust rises, snow falls. */
enum class ParticleStyle {
    DUST,
    SNOW,
}
