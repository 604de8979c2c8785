/*
 * Applies one fixed user wallpaper preset through the preferences manager each time it is invoked.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.WallpaperPreset

internal class ApplyUserPresetAction(
    private val prefsManager: PreferencesManager?,
    private val userPreset: WallpaperPreset
) {
    suspend operator fun invoke() {
        // A null manager makes this call a no-op.
        prefsManager?.applyPreset(userPreset)
    }
}
