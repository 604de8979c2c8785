package com.dornelio.tgproxy.service

/**
 * Pure decision logic for the launcher icon controller.
 *
 * An alias in the DEFAULT state counts as enabled only when it is the
 * manifest default alias.
 */
object AppIconSyncPlanner {

    /**
     * Apply explicit enable/disable rules:
     *   - enable the target when its current state is not [IconComponentState.ENABLED],
     *   - disable every other preset whose state is not [IconComponentState.DISABLED].
     */
    fun computeApplyPlan(
        target: AppIconPreset,
        currentStates: Map<String, IconComponentState>,
    ): IconSyncPlan {
        // DEFAULT counts as not enabled here, so even the manifest default alias is explicitly
        // enabled when targeted.
        val enableFirst = if (currentStates[target.id] == IconComponentState.ENABLED) {
            null
        } else {
            target
        }
        // A missing state (null) and DEFAULT are both disabled explicitly. This includes the
        // manifest default alias when it is still in DEFAULT.
        val disable = AppIconPreset.entries.filter { preset ->
            preset != target && currentStates[preset.id] != IconComponentState.DISABLED
        }
        return IconSyncPlan(
            enableFirst = enableFirst,
            disableAfter = disable,
            updatedPreferenceId = target.id,
        )
    }

    /**
     * Reconcile launcher state with the persisted preference on app startup,
     * so that exactly one alias ends up enabled.
     */
    fun computeStartupSyncPlan(
        savedId: String,
        currentStates: Map<String, IconComponentState>,
    ): IconSyncPlan {
        val savedPreset = AppIconPreset.fromStorageKey(savedId)
        val effectivelyEnabled = AppIconPreset.entries.filter { preset ->
            isEffectivelyEnabled(preset, currentStates[preset.id])
        }

        // Already aligned: exactly one alias is effectively enabled and it's
        // the saved preset. Nothing to do — return a no-op plan.
        if (effectivelyEnabled.size == 1 && effectivelyEnabled.first() == savedPreset) {
            // A no-op plan carries no updatedPreferenceId, so the stored value stays as it is.
            return IconSyncPlan(null, emptyList())
        }

        // Target the saved preset when no alias or a single alias is enabled,
        // or when it is among the enabled ones; otherwise keep the first
        // enabled alias.
        val target = when {
            effectivelyEnabled.isEmpty() -> savedPreset
            // The preference wins over a single showing alias. For example, with saved "stealth"
            // and only DEFAULT showing, STEALTH is enabled and DEFAULT is disabled.
            effectivelyEnabled.size == 1 -> savedPreset
            effectivelyEnabled.contains(savedPreset) -> savedPreset
            else -> effectivelyEnabled.first()
        }

        val enableFirst = if (currentStates[target.id] == IconComponentState.ENABLED) {
            null
        } else {
            target
        }
        val disable = AppIconPreset.entries.filter { preset ->
            preset != target && currentStates[preset.id] != IconComponentState.DISABLED
        }

        // This compares against the raw savedId, so the stored value is rewritten to the canonical
        // id. For example, saved "Stealth" is rewritten to "stealth", and an unknown key is
        // rewritten to "default".
        val updatedPref = if (target.id != savedId) target.id else null

        return IconSyncPlan(
            enableFirst = enableFirst,
            disableAfter = disable,
            updatedPreferenceId = updatedPref,
        )
    }

    /**
     * Returns true when [state] effectively means "the alias is currently
     * showing in the launcher" — either explicitly enabled, or DEFAULT on
     * the manifest default alias. An unknown state counts as disabled.
     */
    fun isEffectivelyEnabled(preset: AppIconPreset, state: IconComponentState?): Boolean =
        when (state) {
            IconComponentState.ENABLED -> true
            // Null means the preset had no entry in the state map.
            IconComponentState.DISABLED, null -> false
            IconComponentState.DEFAULT -> preset.isManifestDefault
        }
}
