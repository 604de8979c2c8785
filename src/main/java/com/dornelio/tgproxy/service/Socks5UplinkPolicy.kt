/*
 * Decides which uplink mode to use at service startup and when starting from the quick tile. Each
 * decision comes back as a small data object: the mode to use, whether to save it, and either a
 * migration flag or a notice for the user. Mode 1 is the fallback whenever the stored value is not
 * 0 or 1 or no usable worker exists. The object holds no state.
 */
package com.dornelio.tgproxy.service

internal object Socks5UplinkPolicy {
    /**
     * Startup result. The caller is expected to save the mode when shouldPersistMode is set, and
     * to record the migration when markV2Migrated is set.
     */
    data class StartupState(
        val effectiveUplinkMode: Int,
        val shouldPersistMode: Boolean,
        val markV2Migrated: Boolean,
    )

    data class QuickTileStartDecision(
        val targetUplinkMode: Int,
        val shouldPersistUplinkMode: Boolean,
        val notice: QuickTileNotice,
    )

    enum class QuickTileNotice {
        NONE,
        NO_AUTH_NO_WORKERS,
        NO_WORKER_FALLBACK,
    }

    // Известны только режимы 0 и 1; по умолчанию используется режим 1
    fun resolveStartupState(
        storedUplinkMode: Int,
        v2MigrationDone: Boolean,
        hasValidCustomWorker: Boolean,
    ): StartupState {
        val hasKnownMode = storedUplinkMode == 0 ||
            storedUplinkMode == 1
        // An unknown stored mode is replaced with 1 and saved. The migration is also marked if it
        // is still pending.
        if (!hasKnownMode) {
            return StartupState(
                effectiveUplinkMode = 1,
                shouldPersistMode = true,
                markV2Migrated = !v2MigrationDone,
            )
        }

        // One-time pass before the migration is recorded. For example, a stored 0 with no valid
        // custom worker becomes 1 and is saved, while a stored 0 with a valid worker stays 0 and
        // nothing is saved.
        if (!v2MigrationDone) {
            val resetToFlowseal =
                !hasValidCustomWorker && storedUplinkMode != 1
            return StartupState(
                effectiveUplinkMode = if (resetToFlowseal) {
                    1
                } else {
                    storedUplinkMode
                },
                shouldPersistMode = resetToFlowseal,
                markV2Migrated = true,
            )
        }

        // After the migration, a known mode passes through unchanged and nothing is written.
        return StartupState(
            effectiveUplinkMode = storedUplinkMode,
            shouldPersistMode = false,
            markV2Migrated = false,
        )
    }

    fun resolveQuickTileStart(
        isSocks5Mode: Boolean,
        configUplinkMode: Int,
        persistedUplinkMode: Int,
        isCloudflareAuthorized: Boolean,
        hasUsableWorker: Boolean,
    ): QuickTileStartDecision {
        // For example, a persisted 5 becomes 1 here.
        val normalizedPersistedMode = when (persistedUplinkMode) {
            0,
            1,
            -> persistedUplinkMode

            else -> 1
        }

        // Saves when the config mode or the raw persisted mode differs from the target. For
        // example, config 0 and persisted 7 give target 1 and a save.
        if (!isSocks5Mode) {
            return QuickTileStartDecision(
                targetUplinkMode = normalizedPersistedMode,
                shouldPersistUplinkMode =
                normalizedPersistedMode != configUplinkMode || normalizedPersistedMode != persistedUplinkMode,
                notice = QuickTileNotice.NONE,
            )
        }

        // Without a worker the target is forced to 1. The notice checks authorization first, stays
        // silent if both sources already hold 1, and otherwise warns about the fallback.
        if (!hasUsableWorker) {
            val targetUplinkMode = 1
            val notice = if (!isCloudflareAuthorized) {
                QuickTileNotice.NO_AUTH_NO_WORKERS
            } else if (
                configUplinkMode == 1 &&
                normalizedPersistedMode == 1
            ) {
                QuickTileNotice.NONE
            } else {
                QuickTileNotice.NO_WORKER_FALLBACK
            }
            // This compares the raw persisted value, so a persisted 7 still causes a save even
            // though it normalizes to 1.
            return QuickTileStartDecision(
                targetUplinkMode = targetUplinkMode,
                shouldPersistUplinkMode =
                configUplinkMode != targetUplinkMode || persistedUplinkMode != targetUplinkMode,
                notice = notice,
            )
        }

        return QuickTileStartDecision(
            targetUplinkMode = normalizedPersistedMode,
            shouldPersistUplinkMode =
            normalizedPersistedMode != configUplinkMode || normalizedPersistedMode != persistedUplinkMode,
            notice = QuickTileNotice.NONE,
        )
    }
}
