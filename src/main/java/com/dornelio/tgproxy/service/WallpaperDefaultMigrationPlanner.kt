/*
 * Decides how a stored wallpaper setting moves to the black default. plan is pure: it returns NOOP
 * once migrated. It preserves user media only when wallpaper is enabled, the type is image or
 * video, the media is neither a built-in preset nor a legacy built-in file, and the file is valid.
 * Every other case resets silently.
 */
package com.dornelio.tgproxy.service

object WallpaperDefaultMigrationPlanner {
    const val SPACE_TOILET_VIDEO_BYTES = 3541999L
    const val GRASS_IMAGE_BYTES = 538956L
    const val BREEZE_IMAGE_BYTES = 763538L

    val BUILTIN_PRESET_IDS = setOf(
        "builtin_default_amoled",
        "builtin_space_toilet",
        "builtin_grass",
        "builtin_breeze"
    )

    /**
     * Built-in assets are recognised by exact byte length. For example, an image of 538956 bytes
     * counts as built-in. A null or unknown type returns false.
     */
    fun isLegacyBuiltinAssetSize(wallpaperType: String?, fileLengthBytes: Long): Boolean {
        return when (wallpaperType) {
            "video" -> fileLengthBytes == SPACE_TOILET_VIDEO_BYTES
            "image" -> {
                fileLengthBytes == GRASS_IMAGE_BYTES || fileLengthBytes == BREEZE_IMAGE_BYTES
            }
            else -> false
        }
    }

    fun plan(input: WallpaperMigrationInput): WallpaperMigrationPlan {
        if (input.alreadyMigrated) {
            return WallpaperMigrationPlan(WallpaperMigrationAction.NOOP_ALREADY_MIGRATED)
        }

        val isCustomMediaType = input.wallpaperType == "image" ||
            input.wallpaperType == "video"
        val isBuiltinPreset = input.activePresetId != null && input.activePresetId in BUILTIN_PRESET_IDS
        // Without a preset id, a file with a built-in size is treated as a legacy built-in, not as
        // custom media.
        val isLegacyBuiltin = input.activePresetId == null && input.matchesBuiltinAssetSize

        val hasRealCustomMedia = input.wallpaperEnabled &&
            isCustomMediaType &&
            !isBuiltinPreset &&
            !isLegacyBuiltin &&
            input.hasValidMediaFile

        if (!hasRealCustomMedia) {
            return WallpaperMigrationPlan(WallpaperMigrationAction.RESET_SILENT_TO_BLACK)
        }

        return WallpaperMigrationPlan(
            action = WallpaperMigrationAction.PRESERVE_CUSTOM_AND_RESET_TO_BLACK,
            reuseExistingPresetId = input.matchingExistingUserPresetId
        )
    }
}
