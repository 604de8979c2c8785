/*
 * Icon switch plan: one preset to enable first, then presets to disable.
 */
package com.dornelio.tgproxy.service

data class IconSyncPlan(
    val enableFirst: AppIconPreset?,
    val disableAfter: List<AppIconPreset>,
    val updatedPreferenceId: String? = null,
) {
    /**
     * True only when nothing is enabled, disabled or updated.
     */
    val isNoOp: Boolean
        get() = enableFirst == null && disableAfter.isEmpty() && updatedPreferenceId == null
}
