package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.WallpaperPreset

/**
 * A null prefsManager makes this a no-op, so nothing is applied.
 */
suspend fun applySpaceToiletPreset(prefsManager: PreferencesManager?, spaceToiletPreset: WallpaperPreset) {
    prefsManager?.applyPreset(spaceToiletPreset)
}

/**
 * Same as above: nothing is applied without a prefsManager.
 */
suspend fun applyGrassPreset(prefsManager: PreferencesManager?, grassPreset: WallpaperPreset) {
    prefsManager?.applyPreset(grassPreset)
}
