/*
 * Applies a migrated wallpaper preset, then dismisses the pending migration notice.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.WallpaperPreset

suspend fun applyMigratedPreset(
    app: DornelioApplication,
    migratedPreset: WallpaperPreset,
) {
    try {
        app.prefsManager.applyPreset(migratedPreset)
    } finally {
        app.prefsManager.dismissPendingMigratedWallpaperNotice()
    }
}
