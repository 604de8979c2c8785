/*
 * Holds the fixed list of accent presets. Each preset has an id, a string resource, an English
 * name and a colour, and byId turns a saved id back into a preset for the theme.
 */
package com.dornelio.tgproxy.ui.theme

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.dornelio.tgproxy.R

/** An accent colour offered by the theme settings. */
data class CuratedPreset(
    val id: String,
    @StringRes val nameResId: Int,
    val name: String,
    val primaryColor: Color,
)

/** The accent colours the PRESET theme mode offers. */
object ThemePresets {
    private val all = listOf(
        CuratedPreset("cyan", R.string.theme_preset_cyan, "Cyan", Color(0xFF00F5D4)),
        CuratedPreset("azure", R.string.theme_preset_azure, "Azure", Color(0xFF2979FF)),
        CuratedPreset("violet", R.string.theme_preset_violet, "Violet", Color(0xFF9D4EDD)),
        CuratedPreset("magenta", R.string.theme_preset_magenta, "Magenta", Color(0xFFFF007F)),
        CuratedPreset("ember", R.string.theme_preset_ember, "Ember", Color(0xFFFF6B2B)),
    )

    /**
     * Returns the same list each time, in the order shown.
     */
    fun getAll(): List<CuratedPreset> = all

    /**
     * The match ignores case, so "AZURE" finds azure. An unknown or blank id falls back to the
     * first entry (cyan), and the call cannot fail while the list is non-empty.
     */
    fun byId(id: String): CuratedPreset = all.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: all.first()
}
