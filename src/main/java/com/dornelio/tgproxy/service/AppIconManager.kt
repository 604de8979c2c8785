package com.dornelio.tgproxy.service

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.dornelio.tgproxy.core.AppLogger

/**
 * Live controller over the launcher `<activity-alias>` family.
 *
 * Enables and disables aliases through PackageManager and keeps the saved
 * icon preference in step with the component states.
 */
object AppIconManager {

    private const val TAG = "AppIconManager"

    /**
     * Build the [ComponentName] of [preset]'s alias relative to [packageName].
     */
    fun componentNameFor(packageName: String, preset: AppIconPreset): ComponentName =
        ComponentName(packageName, preset.aliasClassName)

    /**
     * All three disabled variants collapse to DISABLED. Unrecognised values are treated like
     * DEFAULT.
     */
    private fun toComponentState(pmState: Int): IconComponentState = when (pmState) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED  -> IconComponentState.ENABLED
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> IconComponentState.DISABLED
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT  -> IconComponentState.DEFAULT
        else -> IconComponentState.DEFAULT
    }

    /**
     * Read back the current enable/disable state for every preset.
     *
     * Wraps each [PackageManager.getComponentEnabledSetting] read into a
     * per-preset fallback so a single misbehaving component cannot crash
     * the entire snapshot.
     */
    fun readCurrentStates(context: Context): Map<String, IconComponentState> {
        val pm = context.packageManager
        val pkg = context.packageName
        // A failed read is logged and treated as DEFAULT. That counts as showing only for the
        // manifest default alias.
        return AppIconPreset.entries.associate { preset ->
            val pmState = try {
                pm.getComponentEnabledSetting(componentNameFor(pkg, preset))
            } catch (t: Throwable) {
                AppLogger.w(TAG, "Failed to read component state for ${preset.aliasClassName}: ${t.message}")
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            }
            preset.id to toComponentState(pmState)
        }
    }

    /**
     * Identify the preset that is currently visible on the launcher.
     * Returns the preset for [fallbackId] when it is effectively enabled or
     * when no alias is; otherwise the first effectively enabled preset.
     */
    fun resolveActiveIcon(context: Context, fallbackId: String): AppIconPreset {
        val states = readCurrentStates(context)
        val enabled = AppIconPreset.entries.filter {
            AppIconSyncPlanner.isEffectivelyEnabled(it, states[it.id])
        }
        val saved = AppIconPreset.fromStorageKey(fallbackId)
        // The saved preset wins while it is showing, or when nothing is showing. Otherwise the
        // first showing preset in enum order wins.
        return when {
            enabled.contains(saved) -> saved
            enabled.isEmpty() -> saved
            else -> enabled.first()
        }
    }

    /**
     * Switch the launcher icon to [target]. Returns true when the request
     * was accepted by PackageManager.
     */
    fun applyAppIcon(
        context: Context,
        target: AppIconPreset,
        prefsManager: PreferencesManager,
    ): Boolean {
        val current = readCurrentStates(context)
        val plan = AppIconSyncPlanner.computeApplyPlan(target, current)

        // Persist the selection first; on failure it is corrected below.
        prefsManager.appIconId = target.id

        // When the plan has no component changes, this returns true without calling
        // PackageManager.
        if (plan.isNoOp && plan.enableFirst == null && plan.disableAfter.isEmpty()) {
            return true
        }

        return executePlan(context, plan)
            .also { ok ->
                if (!ok) {
                    // Best-effort rollback to whatever the OS currently shows.
                    val actual = resolveActiveIcon(context, AppIconPreset.DEFAULT.id)
                    // resolveActiveIcon falls back to DEFAULT, so if no alias reads as showing,
                    // DEFAULT is saved unless it was the target.
                    if (actual != target) prefsManager.appIconId = actual.id
                }
            }
    }

    /**
     * Reconcile the launcher icon with the persisted preference on app
     * startup.
     */
    fun syncOnStartup(context: Context, prefsManager: PreferencesManager) {
        // Any failure is logged and swallowed so that startup always continues.
        try {
            val savedId = prefsManager.appIconId
            val current = readCurrentStates(context)
            val plan = AppIconSyncPlanner.computeStartupSyncPlan(savedId, current)
            // A no-op plan returns before any preference write.
            if (plan.isNoOp) return

            val ok = executePlan(context, plan)
            // After a failed plan, the pre-plan snapshot is reused instead of being read again.
            val after = if (ok) readCurrentStates(context) else current
            val effectivelyEnabled = AppIconPreset.entries.firstOrNull {
                AppIconSyncPlanner.isEffectivelyEnabled(it, after[it.id])
            }
            // What the launcher actually shows overrides the planner. The first showing alias in
            // enum order is saved, and updatedPreferenceId is ignored.
            if (effectivelyEnabled != null && effectivelyEnabled.id != savedId) {
                prefsManager.appIconId = effectivelyEnabled.id
                return
            }
            // Persist whatever the planner elected to be the source of truth
            plan.updatedPreferenceId?.let { prefsManager.appIconId = it }
        } catch (t: Throwable) {
            AppLogger.w(TAG, "Startup icon sync skipped: ${t.message}")
        }
    }

    private fun executePlan(context: Context, plan: IconSyncPlan): Boolean {
        val pm = context.packageManager
        val pkg = context.packageName
        // DONT_KILL_APP keeps the running process alive while alias states change.
        val flags = PackageManager.DONT_KILL_APP
        return try {
            // The target is enabled before any alias is disabled, so there is no moment when the
            // launcher is left with no enabled alias.
            plan.enableFirst?.let { preset ->
                pm.setComponentEnabledSetting(
                    componentNameFor(pkg, preset),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    flags,
                )
            }
            plan.disableAfter.forEach { preset ->
                pm.setComponentEnabledSetting(
                    componentNameFor(pkg, preset),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    flags,
                )
            }
            true
        } catch (t: Throwable) {
            AppLogger.e(TAG, "Failed to apply launcher icon plan: ${t.message}")
            false
        }
    }
}
