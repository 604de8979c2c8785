package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource

// Confirms the applied settings, then goes back if possible, otherwise closes the sheet.
private fun applyAndDismiss(
    haptic: HapticFeedback,
    context: Context,
    onBack: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The feedback fires before navigation, while the sheet is still shown.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // A Toast is a system-level message that is not tied to the sheet, so it stays visible after
    // the sheet goes away on the next line.
    Toast.makeText(context, context.getString(com.dornelio.tgproxy.R.string.vpn_auto_toast_applied), Toast.LENGTH_SHORT).show()
    // Exactly one callback runs. A non-null onBack takes priority and onDismiss is skipped, so a
    // caller passing both never gets a dismiss from this path.
    if (onBack != null) onBack() else onDismiss()
}

// Maps built-in server names to their localized display names; unknown names are shown as they are.
@Composable
private fun getLocalizedBuiltinServerName(name: String): String = when (name) {
    "Альтернативный" -> stringResource(com.dornelio.tgproxy.R.string.vpn_server_name_alt)
    "Финляндия" -> stringResource(com.dornelio.tgproxy.R.string.vpn_country_finland)
    "TEL Польша" -> stringResource(com.dornelio.tgproxy.R.string.vpn_server_tel_poland)
    "TEL Финляндия" -> stringResource(com.dornelio.tgproxy.R.string.vpn_server_tel_finland)
    "Франкфурт 1" -> stringResource(com.dornelio.tgproxy.R.string.vpn_server_frankfurt_1)
    "Франкфурт 2" -> stringResource(com.dornelio.tgproxy.R.string.vpn_server_frankfurt_2)
    "TEL Германия" -> stringResource(com.dornelio.tgproxy.R.string.vpn_server_tel_germany)
    "Нидерланды" -> stringResource(com.dornelio.tgproxy.R.string.vpn_country_netherlands)
    "Латвия" -> stringResource(com.dornelio.tgproxy.R.string.vpn_country_latvia)
    "Германия" -> stringResource(com.dornelio.tgproxy.R.string.vpn_country_germany)
    "Польша" -> stringResource(com.dornelio.tgproxy.R.string.vpn_country_poland)
    "Россия" -> stringResource(com.dornelio.tgproxy.R.string.vpn_country_russia)
    "Эстония" -> stringResource(com.dornelio.tgproxy.R.string.vpn_country_estonia)
    "По умолчанию" -> stringResource(com.dornelio.tgproxy.R.string.vpn_server_name_default)
    else -> name
}
