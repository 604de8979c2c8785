/*
 * Binds the default AMOLED preset and an optional preferences manager into one suspend call.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.service.WallpaperPreset

/**
 * 通过 [PreferencesManager.applyPreset] 应用默认 AMOLED 壁纸预设。
 */
internal class ApplyDefaultAmoledPresetAction(
    private val prefsManager: PreferencesManager?,
    private val defaultAmoledPreset: WallpaperPreset
) {
    suspend operator fun invoke() {
        // If no manager was given, invoking does nothing; applyPreset is suspend, so callers need
        // a coroutine.
        prefsManager?.applyPreset(defaultAmoledPreset)
    }
}
