/*
 * Renders a scrollable list of DNS modes as outlined cards and a save button, with the chosen mode
 * and custom IP text held in MutableState owned by the caller. Tapping a card only changes
 * selectedDnsMode; nothing is persisted until the save button runs saveDnsSelection. That step
 * checks the custom IPs, writes the mode to both prefsManager and app.config, saves the config,
 * restarts the VPN service only when connected, and then dismisses. The customIpsText passed to
 * each card is the same state the save step parses and overwrites.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.ProxyConfig
import com.dornelio.tgproxy.core.VpnDnsMode
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.VpnUiState
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.fadingEdges
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Content of the VPN DNS selector sheet: lists the available DNS modes
 * (fading-edge scroll, spring press, amoledBorder outlines) and saves the
 * chosen one.
 */
@Composable
internal fun VpnDnsSelectorDialogContent(
    dnsModes: List<Triple<VpnDnsMode, String, String>>,
    vpnColors: ProtocolColors,
    selectedDnsMode: MutableState<VpnDnsMode>,
    haptic: HapticFeedback,
    customIpsText: MutableState<String>,
    context: Context,
    app: DornelioApplication,
    onDismiss: () -> Unit,
    vpnState: State<VpnUiState>,
) {
    // Remembered so the scroll position is kept when a tap on a card changes the selection and
    // recomposes the column.
    val scrollState = rememberScrollState()
    // The padding comes after verticalScroll, so it sits inside the scrolled content and moves
    // with it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fadingEdges(16.dp, 24.dp)
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.vpn_dns_selector_title),
            color = textWhite,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp,
            textAlign = TextAlign.Center,
        )

        Text(
            text = stringResource(R.string.vpn_dns_info_desc),
            color = textMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )

        Spacer(modifier = Modifier.height(2.dp))

        // Each Triple is destructured into mode, title and description, and list order sets card
        // order; a mode listed twice would give two cards that highlight together, since selection
        // is an equality check.
        for ((mode, title, desc) in dnsModes) {
            val isSelected = selectedDnsMode.value == mode
            val isComss = mode == VpnDnsMode.COMSS_DNS
            val isCustom = mode == VpnDnsMode.CUSTOM
            // Comss and custom modes get their own accent colour when selected
            val dnsAccent = when {
                // Every accent branch also needs isSelected, so an unselected COMSS_DNS or CUSTOM
                // card falls through to amoledBorder like any other unselected card.
                isComss && isSelected -> Color(0xFF10B981)
                isCustom && isSelected -> Color(0xFF3B82F6)
                isSelected -> vpnColors.primary
                else -> amoledBorder
            }
            // The fill is transparent, so selection shows only through the outline: the accent at
            // 65% alpha when selected, otherwise amoledBorder.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .springPress({
                        // A tap gives haptic feedback and then changes selectedDnsMode, which
                        // recomposes every card with new highlighting but saves nothing.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        selectedDnsMode.value = mode
                    }),
                shape = RoundedCornerShape(16.dp),
                color = Color.Transparent,
                border = BorderStroke(
                    1.dp,
                    if (isSelected) dnsAccent.copy(alpha = 0.65f) else amoledBorder,
                ),
            ) {
                DnsModeItemContent(
                    desc = desc,
                    isComss = isComss,
                    isSelected = isSelected,
                    isCustom = isCustom,
                    title = title,
                    dnsAccent = dnsAccent,
                    customIpsText = customIpsText,
                )
            }
        }

        Spacer(modifier = Modifier.height(6.dp))

        Surface(
            onClick = {
                saveDnsSelection(
                    haptic = haptic,
                    context = context,
                    app = app,
                    onDismiss = onDismiss,
                    selectedDnsMode = selectedDnsMode,
                    customIpsText = customIpsText,
                    vpnState = vpnState,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .springPress(),
            shape = RoundedCornerShape(14.dp),
            color = vpnColors.primary.copy(alpha = 0.15f),
            border = BorderStroke(1.dp, vpnColors.primary.copy(alpha = 0.6f)),
        ) {
            DnsSaveButtonLabel(vpnColors = vpnColors)
        }

        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Persists the selected DNS mode (and normalized custom IPs for the custom
 * mode), restarts a connected VPN and closes the sheet.
 */
private fun saveDnsSelection(
    haptic: HapticFeedback,
    context: Context,
    app: DornelioApplication,
    onDismiss: () -> Unit,
    selectedDnsMode: MutableState<VpnDnsMode>,
    customIpsText: MutableState<String>,
    vpnState: State<VpnUiState>,
) {
    // Feedback fires before validation, so a save that is rejected below still vibrates.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    if (selectedDnsMode.value == VpnDnsMode.CUSTOM) {
        val valid = ProxyConfig.parseCustomDnsIps(customIpsText.value)
        // Rejection needs non-blank text with no parsed IP: text such as "abc" shows the toast and
        // returns, leaving the sheet open and nothing saved. Blank text passes with an empty list
        // and stores an empty string.
        if (valid.isEmpty() && customIpsText.value.isNotBlank()) {
            Toast.makeText(
                context,
                context.getString(R.string.vpn_dns_invalid_ip_toast),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // The parsed IPs are joined with ", " and written back to the field, so the sheet shows
        // the same text that is stored.
        val normalized = valid.joinToString(", ")
        customIpsText.value = normalized
        // The custom IPs go to both prefsManager and app.config, so the two stay in step with each
        // other.
        app.prefsManager.vpnCustomDnsIps = normalized
        app.config.vpnCustomDnsIps = normalized
    }
    // This runs for every mode, and for non-custom modes any stored custom IPs are left unchanged.
    app.prefsManager.vpnDnsMode = selectedDnsMode.value
    app.config.vpnDnsModeName = selectedDnsMode.value.name
    // This is called after both config fields are set, so the saved config holds the new mode and
    // IPs.
    app.saveConfig()
    // The service is restarted only in the CONNECTED state; in any other state the settings are
    // saved without touching the service.
    if (vpnState.value == VpnUiState.CONNECTED) {
        DornelioVpnService.restart(context)
    }
    // This is reached only on the success path, so an invalid custom entry keeps the sheet open
    // for correction.
    onDismiss()
}
