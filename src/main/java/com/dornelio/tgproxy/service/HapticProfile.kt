/*
 * Haptic feedback profiles, each with a lowercase id, plus lenient parsing and a mute check.
 */
package com.dornelio.tgproxy.service

enum class HapticProfile(
    val id: String,
) {
    MECHANICAL_CLICK("mechanical_click"),
    SUBBASS_PULSE("subbass_pulse"),
    CYBERNETIC_DOUBLE_TICK("cybernetic_double_tick"),
    STEALTH("stealth"),
    ;

    companion object {
        /**
         * Matches enum name or id ignoring case, so "STEALTH" and "stealth" both parse; null or
         * unknown input yields MECHANICAL_CLICK.
         */
        fun fromString(value: String?): HapticProfile = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true) || it.id.equals(value, ignoreCase = true)
        } ?: MECHANICAL_CLICK

        fun isVibrationMuted(
            isGlobalDisabled: Boolean,
            profile: HapticProfile,
        ): Boolean = isGlobalDisabled || profile == STEALTH
    }
}
