/*
 * Describes each launcher icon choice and maps a saved preference string back to one.
 * AppIconManager joins a preset's aliasClassName with the package name to toggle that component,
 * and AppIconSyncPlanner reads isManifestDefault to decide whether an alias in the DEFAULT state
 * is showing. The id keys the per-preset state map and is the stored icon preference, so ids must
 * stay distinct.
 */
package com.dornelio.tgproxy.service

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.dornelio.tgproxy.R

/**
 * Picker-friendly metadata for one launcher icon preset.
 *
 * Each preset corresponds to an `<activity-alias>` whose class name is
 * [aliasClassName]; PackageManager toggles that alias to swap the launcher icon.
 */
enum class AppIconPreset(
    val id: String,
    val aliasClassName: String,
    val isManifestDefault: Boolean,
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int,
    @DrawableRes val mipmapRes: Int,
    @DrawableRes val bgDrawableRes: Int,
    @DrawableRes val fgDrawableRes: Int,
    @DrawableRes val monochromeMaskRes: Int,
    /** Inset applied to the foreground glyph. */
    val fgInsetFraction: Float,
    /** Accent hint for the preset. */
    val accentHint: Color,
) {
    /**
     * Only entry with isManifestDefault true, so a DEFAULT component state counts as showing only
     * here; fromStorageKey returns it for blank or unknown keys, and applyAppIcon's rollback
     * passes its id as the fallback. Its 0.08 inset is the only non-zero one.
     */
    DEFAULT(
        id = "default",
        aliasClassName = "com.dornelio.tgproxy.LauncherIconDefault",
        isManifestDefault = true,
        titleRes = R.string.app_icon_default_title,
        subtitleRes = R.string.app_icon_default_sub,
        mipmapRes = R.mipmap.ic_launcher_default,
        bgDrawableRes = R.drawable.ic_launcher_bg_black,
        fgDrawableRes = R.drawable.ic_launcher_dornelio,
        monochromeMaskRes = R.drawable.ic_launcher_monochrome_mask,
        fgInsetFraction = 0.08f,
        accentHint = Color(0xFF00F5D4),
    ),
    /**
     * Because isManifestDefault is false, this alias counts as showing only when explicitly
     * ENABLED, and computeApplyPlan still disables it from DEFAULT, since only DISABLED is
     * skipped.
     */
    LEGACY(
        id = "legacy",
        aliasClassName = "com.dornelio.tgproxy.LauncherIconLegacy",
        isManifestDefault = false,
        titleRes = R.string.app_icon_legacy_title,
        subtitleRes = R.string.app_icon_legacy_sub,
        mipmapRes = R.mipmap.ic_launcher_legacy,
        bgDrawableRes = R.drawable.ic_launcher_bg_black,
        fgDrawableRes = R.drawable.ic_launcher_legacy_fg,
        monochromeMaskRes = R.drawable.ic_launcher_monochrome_mask,
        fgInsetFraction = 0f,
        accentHint = Color(0xFF00E676),
    ),
    /**
     * Shares the black background with DEFAULT and LEGACY and the accent with DEFAULT, differing
     * only in glyph and text.
     */
    OUTLINE(
        id = "outline",
        aliasClassName = "com.dornelio.tgproxy.LauncherIconOutline",
        isManifestDefault = false,
        titleRes = R.string.app_icon_outline_title,
        subtitleRes = R.string.app_icon_outline_sub,
        mipmapRes = R.mipmap.ic_launcher_outline,
        bgDrawableRes = R.drawable.ic_launcher_bg_black,
        fgDrawableRes = R.drawable.ic_launcher_outline_fg,
        monochromeMaskRes = R.drawable.ic_launcher_monochrome_mask,
        fgInsetFraction = 0f,
        accentHint = Color(0xFF00F5D4),
    ),
    STEALTH(
        id = "stealth",
        aliasClassName = "com.dornelio.tgproxy.LauncherIconStealth",
        isManifestDefault = false,
        titleRes = R.string.app_icon_stealth_title,
        subtitleRes = R.string.app_icon_stealth_sub,
        mipmapRes = R.mipmap.ic_launcher_stealth,
        bgDrawableRes = R.drawable.ic_launcher_bg_stealth,
        fgDrawableRes = R.drawable.ic_launcher_stealth_fg,
        monochromeMaskRes = R.drawable.ic_launcher_monochrome_mask,
        fgInsetFraction = 0f,
        accentHint = Color(0xFFFFFFFF),
    ),
    /**
     * From here on, each preset has its own background drawable, but all eight share one
     * monochrome mask.
     */
    CYBER_RUBY(
        id = "cyber_ruby",
        aliasClassName = "com.dornelio.tgproxy.LauncherIconRuby",
        isManifestDefault = false,
        titleRes = R.string.app_icon_ruby_title,
        subtitleRes = R.string.app_icon_ruby_sub,
        mipmapRes = R.mipmap.ic_launcher_ruby,
        bgDrawableRes = R.drawable.ic_launcher_bg_ruby,
        fgDrawableRes = R.drawable.ic_launcher_ruby_fg,
        monochromeMaskRes = R.drawable.ic_launcher_monochrome_mask,
        fgInsetFraction = 0f,
        accentHint = Color(0xFFFF2A6D),
    ),
    /**
     * The id is written as-is to the preference, so renaming it makes an already stored value fall
     * back to DEFAULT.
     */
    COBALT_BLUE(
        id = "cobalt_blue",
        aliasClassName = "com.dornelio.tgproxy.LauncherIconCobalt",
        isManifestDefault = false,
        titleRes = R.string.app_icon_cobalt_title,
        subtitleRes = R.string.app_icon_cobalt_sub,
        mipmapRes = R.mipmap.ic_launcher_cobalt,
        bgDrawableRes = R.drawable.ic_launcher_bg_cobalt,
        fgDrawableRes = R.drawable.ic_launcher_cobalt_fg,
        monochromeMaskRes = R.drawable.ic_launcher_monochrome_mask,
        fgInsetFraction = 0f,
        accentHint = Color(0xFF2979FF),
    ),
    ELECTRIC_AMBER(
        id = "electric_amber",
        aliasClassName = "com.dornelio.tgproxy.LauncherIconAmber",
        isManifestDefault = false,
        titleRes = R.string.app_icon_amber_title,
        subtitleRes = R.string.app_icon_amber_sub,
        mipmapRes = R.mipmap.ic_launcher_amber,
        bgDrawableRes = R.drawable.ic_launcher_bg_amber,
        fgDrawableRes = R.drawable.ic_launcher_amber_fg,
        monochromeMaskRes = R.drawable.ic_launcher_monochrome_mask,
        fgInsetFraction = 0f,
        accentHint = Color(0xFFFF7B1C),
    ),
    /**
     * Declaration order matters: when several aliases are enabled and the saved one is not among
     * them, the earliest entry wins, so this one is chosen only if no earlier entry is enabled.
     */
    VIOLET_SURGE(
        id = "violet_surge",
        aliasClassName = "com.dornelio.tgproxy.LauncherIconViolet",
        isManifestDefault = false,
        titleRes = R.string.app_icon_violet_title,
        subtitleRes = R.string.app_icon_violet_sub,
        mipmapRes = R.mipmap.ic_launcher_violet,
        bgDrawableRes = R.drawable.ic_launcher_bg_violet,
        fgDrawableRes = R.drawable.ic_launcher_violet_fg,
        monochromeMaskRes = R.drawable.ic_launcher_monochrome_mask,
        fgInsetFraction = 0f,
        accentHint = Color(0xFFB388FF),
    );

    companion object {
        /**
         * Matches on id ignoring case, so "Cobalt_Blue" yields COBALT_BLUE; every enum name here
         * also equals its id apart from case.
         */
        fun fromStorageKey(key: String?): AppIconPreset {
            // Null, empty and whitespace-only keys skip the scan and give DEFAULT.
            if (key.isNullOrBlank()) return DEFAULT
            // Any other unmatched key, such as a removed preset's id, also yields DEFAULT, so
            // callers never get null.
            return entries.firstOrNull { it.id.equals(key, ignoreCase = true) } ?: DEFAULT
        }
    }
}
