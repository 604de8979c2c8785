/*
 * Holds the already-evaluated facts about the stored wallpaper that the planner reads; it performs
 * no checks itself.
 */
package com.dornelio.tgproxy.service

data class WallpaperMigrationInput(
    val alreadyMigrated: Boolean,
    val wallpaperEnabled: Boolean,
    val wallpaperType: String?,
    val activePresetId: String?,
    val hasValidMediaFile: Boolean,
    val matchesBuiltinAssetSize: Boolean,
    val matchingExistingUserPresetId: String?
)
