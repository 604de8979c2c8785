/*
 * Shows the VPN DNS choice as a dialog. The stored mode and custom addresses are read once from
 * the app's preferences into remembered state. That state, the list of modes and the VPN service
 * state go to VpnDnsSelectorDialogContent, which draws the choice. DnsModeItemContent draws one
 * mode card, and for the selected CUSTOM mode an inline field that writes straight into the shared
 * text state. DnsSaveButtonLabel draws the confirm label. Nothing in this file writes back to the
 * preferences; edits live only in the remembered state passed down.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.VpnDnsMode
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/** Выбор DNS для VPN: режимы VpnDnsMode, свои IPv4 для CUSTOM; сохраняет и перезапускает VPN. */
@Composable
fun VpnDnsSelectorDialog(
    colors: ProtocolColors,
    onDismiss: () -> Unit,
) {
    // The application singleton, passed down whole to the content as well as read for the initial
    // values here.
    val app = DornelioApplication.instance
    // Remembered without a key, so the dialog starts from the stored mode and keeps the user's
    // pick across recompositions even if the stored value changes meanwhile.
    val selectedDnsMode = remember { mutableStateOf(app.prefsManager.vpnDnsMode) }
    // Starts as the stored text; every keystroke in the CUSTOM field replaces this value.
    val customIpsText = remember { mutableStateOf(app.prefsManager.vpnCustomDnsIps) }
    // Collected here so the dialog recomposes when the VPN service publishes a new state.
    val vpnState = DornelioVpnService.vpnState.collectAsState()
    // Built once per dialog from the enum entries in declaration order, pairing each mode with its
    // display name and subtitle.
    val dnsModes = remember { VpnDnsMode.entries.map { Triple(it, it.displayName, it.subtitle) } }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color(0xFF0B0D12), border = BorderStroke(1.dp, amoledBorder)) {
            // The content receives the state objects themselves, so its changes land in the same
            // state this dialog remembered.
            VpnDnsSelectorDialogContent(
                dnsModes = dnsModes,
                vpnColors = colors,
                selectedDnsMode = selectedDnsMode,
                haptic = LocalHapticFeedback.current,
                customIpsText = customIpsText,
                context = LocalContext.current,
                app = app,
                onDismiss = onDismiss,
                vpnState = vpnState,
            )
        }
    }
}

/** Карточка режима DNS; у выбранного CUSTOM — поле для своих адресов. */
@Composable
internal fun DnsModeItemContent(
    desc: String,
    isComss: Boolean,
    isSelected: Boolean,
    isCustom: Boolean,
    title: String,
    dnsAccent: Color,
    customIpsText: MutableState<String>,
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = if (isSelected) dnsAccent else textWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The description turns white only when the mode is both the isComss one and selected;
        // every other case keeps it muted.
        Text(desc, color = if (isComss && isSelected) textWhite else textMuted, fontSize = 11.5.sp, lineHeight = 15.sp)
        // The field exists only while CUSTOM is selected; picking another mode removes it, but the
        // typed text stays in customIpsText.
        if (isCustom && isSelected) {
            // Keyed on the state object, not its text, so the decoration is rebuilt only when a
            // different state is passed, not on every keystroke.
            val decoration = remember(customIpsText) { VpnDnsCustomIpsDecoration(customIpsText) }
            // Each change writes the whole new text into the shared state; no characters are
            // filtered here.
            BasicTextField(
                value = customIpsText.value,
                onValueChange = { customIpsText.value = it },
                singleLine = true,
                textStyle = TextStyle(color = textWhite, fontSize = 12.sp),
                decorationBox = { inner -> decoration(inner) },
            )
        }
    }
}

@Composable
internal fun DnsSaveButtonLabel(vpnColors: ProtocolColors) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Uses the platform's own OK string in the protocol's primary color.
        Text(stringResource(android.R.string.ok), color = vpnColors.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
