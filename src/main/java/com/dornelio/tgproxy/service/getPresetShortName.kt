package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.core.SpeedPreset

/** The short label of a speed preset, as the notification and the session history show it. */
fun getPresetShortName(preset: SpeedPreset): String = when (preset) {
    SpeedPreset.AUTO -> "Auto"
    SpeedPreset.ECO -> "Eco"
    SpeedPreset.BALANCED -> "Bal"
    SpeedPreset.TURBO -> "Turbo"
    SpeedPreset.ULTRA -> "Ultra"
}
