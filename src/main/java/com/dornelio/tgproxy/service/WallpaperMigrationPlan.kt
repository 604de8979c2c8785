/*
 * Holds the planned action; the planner sets reuseExistingPresetId only when it preserves custom
 * media.
 */
package com.dornelio.tgproxy.service

data class WallpaperMigrationPlan(
    val action: WallpaperMigrationAction,
    val reuseExistingPresetId: String? = null
)
