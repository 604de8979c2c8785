/*
 * Describes one wallpaper background: either one of four built-in presets that point at bundled
 * assets, or a saved preset that points at files. Each preset carries a blur amount and a dim
 * factor. Saved presets go through toJson and fromJson as a flat JSON object. Null paths are
 * written as empty strings and read back as null, so paths survive the round trip. titleRes is
 * neither written nor read, so a restored preset always has a null titleRes and shows its plain
 * title.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.R
import org.json.JSONObject

/**
 * Пресет обоев: встроенный или сохранённый пользователем.
 */
data class WallpaperPreset(
    val id: String,
    val title: String,
    val titleRes: Int? = null,
    val type: String,
    val assetPath: String? = null,
    val previewAssetPath: String? = null,
    val filePath: String? = null,
    val previewFilePath: String? = null,
    val blurDp: Float,
    val dimFactor: Float,
    val isBuiltIn: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        const val PRESET_ID_DEFAULT_AMOLED = "builtin_default_amoled"
        const val PRESET_ID_SPACE_TOILET = "builtin_space_toilet"
        const val PRESET_ID_GRASS = "builtin_grass"
        const val PRESET_ID_BREEZE = "builtin_breeze"

        /**
         * Fixed list of the four built-in presets, in display order, all marked isBuiltIn. The
         * default entry has no asset or preview path at all, and the others point into the app's
         * wallpapers asset folder. For these entries createdAt is evaluated once, when the
         * companion object is initialised.
         */
        val BUILTIN_PRESETS = listOf(
            WallpaperPreset(
                id = PRESET_ID_DEFAULT_AMOLED,
                title = "По умолчанию",
                titleRes = R.string.settings_customization_preset_default_amoled,
                type = "image",
                blurDp = 0f,
                dimFactor = 0f,
                isBuiltIn = true
            ),
            WallpaperPreset(
                id = PRESET_ID_SPACE_TOILET,
                title = "Space Toilet",
                titleRes = R.string.settings_customization_preset_space_toilet,
                type = "video",
                assetPath = "wallpapers/space_toilet.mp4",
                previewAssetPath = "wallpapers/space_toilet_thumb.mp4",
                blurDp = 0f,
                dimFactor = 0.7f,
                isBuiltIn = true
            ),
            WallpaperPreset(
                id = PRESET_ID_GRASS,
                title = "Утренняя роса",
                titleRes = R.string.settings_customization_preset_grass,
                type = "image",
                assetPath = "wallpapers/wallpaper_grass.jpg",
                previewAssetPath = "wallpapers/wallpaper_grass_preview.jpg",
                blurDp = 5f,
                dimFactor = 0.5f,
                isBuiltIn = true
            ),
            WallpaperPreset(
                id = PRESET_ID_BREEZE,
                title = "Морской бриз",
                titleRes = R.string.settings_customization_preset_breeze,
                type = "image",
                assetPath = "wallpapers/wallpaper_breeze.jpg",
                previewAssetPath = "wallpapers/wallpaper_breeze_preview.jpg",
                blurDp = 5f,
                dimFactor = 0.5f,
                isBuiltIn = true
            )
        )

        /**
         * Only "id" is required, and getString throws if it is absent. Missing optional fields
         * fall back to defaults. For example, an object holding only an id yields the title
         * "Пресет", the type "image", blurDp 25, dimFactor 0.5, isBuiltIn false and a createdAt of
         * the current time. Blank path strings become null, which mirrors how toJson writes null
         * paths.
         */
        fun fromJson(json: JSONObject): WallpaperPreset {
            return WallpaperPreset(
                id = json.getString("id"),
                title = json.optString("title", "Пресет"),
                type = json.optString("type", "image"),
                assetPath = json.optString("assetPath").ifBlank { null },
                previewAssetPath = json.optString("previewAssetPath").ifBlank { null },
                filePath = json.optString("filePath").ifBlank { null },
                previewFilePath = json.optString("previewFilePath").ifBlank { null },
                blurDp = json.optDouble("blurDp", 25.0).toFloat(),
                dimFactor = json.optDouble("dimFactor", 0.5).toFloat(),
                isBuiltIn = json.optBoolean("isBuiltIn", false),
                createdAt = json.optLong("createdAt", System.currentTimeMillis())
            )
        }
    }

    /**
     * blurDp and dimFactor are stored as doubles, and fromJson narrows them back to Float. The
     * value 0.7f may therefore come back with a tiny rounding difference, but it is the same float
     * once narrowed.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("type", type)
        put("assetPath", assetPath ?: "")
        put("previewAssetPath", previewAssetPath ?: "")
        put("filePath", filePath ?: "")
        put("previewFilePath", previewFilePath ?: "")
        put("blurDp", blurDp.toDouble())
        put("dimFactor", dimFactor.toDouble())
        put("isBuiltIn", isBuiltIn)
        put("createdAt", createdAt)
    }
}
