/*
 * Shows the VPN onboarding as an alert with three exits: outside dismissal, import and official
 * servers. Each exit passes through seen(), which records the first viewing in preferences unless
 * isReplay is set, then runs the matching callback.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R

/**
 * Знакомство с режимом VPN: возможности режима, путь к встроенным серверам или импорт профиля.
 * Первый показ отмечается в настройках; повторный (isReplay) ничего не пишет.
 */
@Composable
fun VpnOnboardingDialog(
    onDismiss: () -> Unit,
    onOpenOfficialWarp: () -> Unit,
    onImportWarpProfilePath: () -> Unit,
    isReplay: Boolean,
) {
    // The flag is written before the callback runs, so whatever the callback opens already finds
    // onboarding marked as seen.
    fun seen(then: () -> Unit) {
        if (!isReplay) DornelioApplication.instance.prefsManager.setVpnOnboardingSeen()
        then()
    }
    AlertDialog(
        onDismissRequest = { seen(onDismiss) },
        title = { Text(stringResource(R.string.vpn_onboarding_title)) },
        text = { OnboardingVpnFeatures() },
        confirmButton = {
            TextButton(onClick = { seen(onImportWarpProfilePath) }) { Text(stringResource(R.string.vpn_onboarding_import)) }
        },
        dismissButton = {
            TextButton(onClick = { seen(onOpenOfficialWarp) }) { Text(stringResource(R.string.vpn_onboarding_official)) }
        },
    )
}
