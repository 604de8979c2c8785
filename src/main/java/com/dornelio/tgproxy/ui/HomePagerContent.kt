/*
 * Draws one pager page and turns a tap on its central button into a start or stop request.
 * toggleProxy sends a START or STOP intent to ProxyForegroundService and sets the shared
 * pendingState, so the page shows the transition at once. toggleVpn first asks for the system's
 * VPN consent if needed. The caller owns all the state passed in. The page reads config, VPN,
 * switching and preflight state, and writes pendingState, the click timestamps, the configured
 * proxy mode and the flags of the dialogs and sheets it opens.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.LocalProxyServer
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarmPoolStatus
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.service.PreflightStage
import com.dornelio.tgproxy.service.ProxyForegroundService
import com.dornelio.tgproxy.service.SleepTimerState
import com.dornelio.tgproxy.service.vpn.VpnStatus
import com.dornelio.tgproxy.ui.icon.CentralButtonView
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.VpnUiState
import com.dornelio.tgproxy.ui.theme.rememberAnimatedProtocolColors
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * One page of the home pager: page 0 is MTProto, 1 SOCKS5, 2 VPN. Each shows its status line and
 * the central button (CentralButtonView in the look the settings chose); a tap on the button
 * starts or stops that page's proxy or the VPN. A proxy page shows the live state only when its
 * protocol is the one configured; otherwise it reads as off.
 */
@Composable
internal fun HomePagerContent(
    page: Int,
    systemVpnColors: ProtocolColors,
    padding: PaddingValues,
    isCompactHeight: Boolean,
    isCustomTheme: State<Boolean>,
    app: DornelioApplication,
    currentState: ProxyUiState,
    activeWorkerSocks5: WorkerProfile?,
    activeWorkerMtproto: WorkerProfile?,
    updateInfo: State<ReleaseInfo?>,
    haptic: HapticFeedback,
    onOpenUpdate: () -> Unit,
    context: Context,
    vpnState: State<VpnUiState>,
    socks5UplinkMode: State<Int>,
    useWorkerMtproto: State<Boolean>,
    ringSize: Dp,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isProxyRunning: Boolean,
    lastPowerClickMs: MutableLongState,
    lastDisconnectClickMs: MutableLongState,
    pendingState: MutableState<ProxyUiState?>,
    isSwitching: State<Boolean>,
    showSocks5CfAuthRequiredDialog: MutableState<Boolean>,
    showSocks5AuthRequiredDialog: MutableState<Boolean>,
    showConnectDialog: MutableState<Boolean>,
    powerSize: Dp,
    centralButtonIconVpn: State<String>,
    customIconCodeVpn: State<String>,
    centralButtonIconSocks5: State<String>,
    centralButtonIconMtproto: State<String>,
    customIconCodeSocks5: State<String>,
    customIconCodeMtproto: State<String>,
    showVpnDnsDialog: MutableState<Boolean>,
    showSplitTunnelAppsDialog: MutableState<Boolean>,
    telemetryState: State<ProxyLiveTelemetry>,
    server: LocalProxyServer,
    warmPoolStatus: WarmPoolStatus,
    onOpenSpeedTest: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    showUplinkSwitcherSheet: MutableState<Boolean>,
    vpnStatus: State<VpnStatus>,
    vpnUplinkMode: State<UplinkMode>,
    showVpnServerSelectorSheet: MutableState<Boolean>,
    showCustomProfilesSheet: MutableState<Boolean>,
    vpnSplitTunnelPackages: State<Set<String>>,
    onOpenWorkerManager: (ProxyMode) -> Unit,
    preflightStage: State<PreflightStage>,
    timerState: State<SleepTimerState>,
    showSleepTimerDialog: MutableState<Boolean>,
    preflightMessage: State<String>,
    showUplinkStateDialog: MutableState<Boolean>,
    isAnimationsDisabled: State<Boolean>,
    isAppResumed: MutableState<Boolean>,
) {
    // pageMode matters only on pages 0 and 1. Page 2 falls back to MTPROTO, but each place that
    // reads pageMode takes the VPN branch first.
    val isVpnPage = page == 2
    val pageMode = if (page == 1) ProxyMode.SOCKS5 else ProxyMode.MTPROTO
    // The protocol string is the key CentralButtonView receives, and it also forms the prefix of
    // the button's spoken description.
    val protocol = when (page) {
        0 -> "mtproto"
        1 -> "socks5"
        else -> "vpn"
    }
    // The proxy pages animate their colours. The VPN page uses systemVpnColors as given.
    val colors = if (isVpnPage) systemVpnColors else rememberAnimatedProtocolColors(protocol = pageMode, isSocks5 = page == 1)
    // VPN states map one to one onto ProxyUiState, so one button and one set of labels serve all
    // three pages. Switching is checked before pendingState. Example: the proxy runs in MTProto
    // and the user swipes to SOCKS5. The config becomes SOCKS5 and isSwitching turns true, so the
    // SOCKS5 page shows CONNECTING while the MTProto page reads DISCONNECTED, since it is no
    // longer the configured mode.
    val pageState = when {
        isVpnPage -> when (vpnState.value) {
            VpnUiState.CONNECTED -> ProxyUiState.CONNECTED
            VpnUiState.CONNECTING -> ProxyUiState.CONNECTING
            VpnUiState.DISCONNECTING -> ProxyUiState.DISCONNECTING
            VpnUiState.DISCONNECTED -> ProxyUiState.DISCONNECTED
        }
        // While home switches the running proxy to another mode, its page waits (and both pages follow the switch).
        isSwitching.value && app.config.proxyMode == pageMode -> ProxyUiState.CONNECTING
        // A pending state overrides the server's state while it waits. Right after a start tap,
        // pendingState is CONNECTING even though currentState still reads DISCONNECTED.
        app.config.proxyMode == pageMode -> pendingState.value ?: currentState
        else -> ProxyUiState.DISCONNECTED
    }
    // Each page takes its own icon preset and custom icon code from the settings, with the VPN
    // ones on page 2.
    val presetId = when (page) {
        0 -> centralButtonIconMtproto.value
        1 -> centralButtonIconSocks5.value
        else -> centralButtonIconVpn.value
    }
    val customCode = when (page) {
        0 -> customIconCodeMtproto.value
        1 -> customIconCodeSocks5.value
        else -> customIconCodeVpn.value
    }

    // The content starts 120 dp below the top inset on compact heights and 150 dp otherwise, which
    // leaves room for the header drawn above the pager.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = padding.calculateTopPadding() + if (isCompactHeight) 120.dp else 150.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The update banner animates in whenever release info is present and out when it becomes
        // null.
        AnimatedVisibility(updateInfo.value != null, Modifier.padding(horizontal = 20.dp)) {
            UpdateBanner(updateInfo, haptic, onOpenUpdate, context)
        }
        Text(
            text = when (page) {
                0 -> "MTProto"
                1 -> "SOCKS5"
                else -> "VPN"
            },
            color = colors.light,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(if (isCompactHeight) 12.dp else 20.dp))
        // The button, sized powerSize, sits centred in a box of ringSize.
        Box(modifier = Modifier.size(ringSize), contentAlignment = Alignment.Center) {
            val interaction = remember { MutableInteractionSource() }
            // This label is used only in the button's spoken description, for example "socks5: "
            // followed by the connected text.
            val label = stringResource(
                when (pageState) {
                    ProxyUiState.CONNECTED -> R.string.status_connected
                    ProxyUiState.CONNECTING -> R.string.status_connecting
                    ProxyUiState.DISCONNECTING -> R.string.status_disconnecting
                    ProxyUiState.DISCONNECTED -> R.string.status_disconnected
                },
            )
            // indication = null turns off the ripple, and the circular clip keeps the tap area
            // round.
            CentralButtonView(
                protocol = protocol,
                presetId = presetId,
                customCode = customCode,
                state = pageState,
                customColors = colors,
                modifier = Modifier
                    .size(powerSize)
                    .clip(CircleShape)
                    .semantics { contentDescription = "$protocol: $label" }
                    .clickable(interactionSource = interaction, indication = null) {
                        // elapsedRealtime is monotonic, so a change of the wall clock cannot
                        // defeat the debounce. Example: a tap accepted at 10,000 ms blocks a tap
                        // at 10,450 ms and lets one through at 10,700 ms. Taps are also dropped
                        // while a mode switch is pending.
                        val now = SystemClock.elapsedRealtime()
                        // Taps closer than 600 ms to the previous one are dropped.
                        if (now - lastPowerClickMs.longValue < 600L || isSwitching.value) return@clickable
                        // Only accepted taps move the timestamp, so the 600 ms window always
                        // counts from the last tap that acted.
                        lastPowerClickMs.longValue = now
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        if (isVpnPage) {
                            // The VPN page never reaches toggleProxy or the SOCKS5 credential
                            // check.
                            toggleVpn(context, vpnState.value, vpnLauncher)
                        } else if (page == 1 && pageState == ProxyUiState.DISCONNECTED &&
                            (app.config.socks5Username.isBlank() || app.config.socks5Password.isBlank())
                        ) {
                            // SOCKS5 starts only with a username and password: the dialog asks for them and starts.
                            showSocks5AuthRequiredDialog.value = true
                        } else {
                            // Also reached on the SOCKS5 page when it is not DISCONNECTED, so a
                            // running SOCKS5 proxy can be stopped without credentials.
                            toggleProxy(context, app, pageMode, pageState, pendingState, lastDisconnectClickMs)
                        }
                    },
            )
        }
        Spacer(Modifier.height(if (isCompactHeight) 12.dp else 20.dp))
        if (isVpnPage) {
            // The VPN page delegates its status area to HomeScreenVpnStatusContent, which also
            // gets vpnStatus.
            HomeScreenVpnStatusContent(colors, isCompactHeight, vpnState, vpnStatus).Content()
        } else {
            // On proxy pages the status text is white only when connected, and muted in every
            // other state.
            Text(
                text = stringResource(
                    when (pageState) {
                        ProxyUiState.CONNECTED -> R.string.status_connected
                        ProxyUiState.CONNECTING -> R.string.status_connecting
                        ProxyUiState.DISCONNECTING -> R.string.status_disconnecting
                        ProxyUiState.DISCONNECTED -> R.string.status_disconnected
                    },
                ),
                color = if (pageState == ProxyUiState.CONNECTED) textWhite else textMuted,
                fontSize = if (isCompactHeight) 13.5.sp else 14.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
            )
            // While the proxy starts, the preflight shows the stage it is in.
            val isPreflightRunning = preflightStage.value != PreflightStage.IDLE &&
                preflightStage.value != PreflightStage.COMPLETED && preflightStage.value != PreflightStage.FAILED
            // The preflight message appears only on the configured mode's page, only between IDLE
            // and a terminal stage, and only when the message is non-empty.
            if (app.config.proxyMode == pageMode && isPreflightRunning && preflightMessage.value.isNotEmpty()) {
                Text(preflightMessage.value, color = textMuted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        // A running proxy page hands its link to Telegram through the connect dialog.
        if (!isVpnPage) {
            // The connect box takes taps only when the page is CONNECTED. In any other state it
            // stays visible but inert.
            Box(Modifier.size(120.dp, 36.dp).clickable(enabled = pageState == ProxyUiState.CONNECTED) { showConnectDialog.value = true }) {
                HomeScreenCopyButtonContent(pageState).Content()
            }
        }
        // Every page offers diagnostics. The SOCKS5 page adds the speed test.
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Text(
                text = stringResource(R.string.diagnostics_title),
                color = textMuted,
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onOpenDiagnostics).padding(6.dp),
            )
            // The speed test measures through the SOCKS5 port, so only the SOCKS5 page offers it.
            if (page == 1) {
                Text(
                    text = stringResource(R.string.speed_test_header_title),
                    color = textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable(onClick = onOpenSpeedTest).padding(6.dp),
                )
            }
        }
        // The VPN page opens its profiles, server, DNS and split-tunnel choices.
        if (isVpnPage) {
            // Each label only sets its flag to true. The caller draws the matching sheet or dialog
            // from that flag.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                listOf(
                    R.string.warp_profiles_title to showCustomProfilesSheet,
                    R.string.vpn_server_selector_title to showVpnServerSelectorSheet,
                    R.string.vpn_dns_selector_title to showVpnDnsDialog,
                    R.string.split_tunnel_title to showSplitTunnelAppsDialog,
                ).forEach { (label, flag) ->
                    Text(stringResource(label), color = textMuted, fontSize = 12.sp, modifier = Modifier.clickable { flag.value = true }.padding(6.dp))
                }
            }
        }
    }
}

/**
 * Starts the proxy in [mode] through ProxyForegroundService, or stops it when it is on or starting.
 * A failing start puts the pending state back.
 */
private fun toggleProxy(
    context: Context,
    app: DornelioApplication,
    mode: ProxyMode,
    pageState: ProxyUiState,
    pendingState: MutableState<ProxyUiState?>,
    lastDisconnectClickMs: MutableLongState,
) {
    // One intent serves both paths. Only its action differs.
    val intent = Intent(context, ProxyForegroundService::class.java)
    // CONNECTING also counts as on, so a start in progress can be cancelled. The disconnect time
    // and a DISCONNECTING pending state are recorded first, and STOP goes through plain
    // startService.
    if (pageState == ProxyUiState.CONNECTED || pageState == ProxyUiState.CONNECTING) {
        lastDisconnectClickMs.longValue = SystemClock.elapsedRealtime()
        pendingState.value = ProxyUiState.DISCONNECTING
        intent.action = "com.dornelio.tgproxy.STOP"
        context.startService(intent)
        return
    }
    // The mode is written and saved only when it differs, so the service starts in this page's
    // protocol.
    if (app.config.proxyMode != mode) {
        app.config.proxyModeName = mode.name
        app.saveConfig()
    }
    // The pending state is set before the start request, so the page reads CONNECTING immediately.
    pendingState.value = ProxyUiState.CONNECTING
    intent.action = "com.dornelio.tgproxy.START"
    try {
        // If the system refuses the foreground start, the exception is logged and pendingState is
        // cleared. The page then falls back to the server's actual state.
        context.startForegroundService(intent)
    } catch (e: Exception) {
        pendingState.value = null
        AppLogger.e("HomeScreen", "Failed to start service: ${e.message}")
    }
}

/** Starts the VPN (asking for the system's consent first when needed) or stops it. */
private fun toggleVpn(
    context: Context,
    state: VpnUiState,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // Stopping also covers CONNECTING, mirroring toggleProxy.
    if (state == VpnUiState.CONNECTED || state == VpnUiState.CONNECTING) {
        DornelioVpnService.stop(context)
        return
    }
    // VpnService.prepare returns null when consent is already granted, and then the VPN starts
    // directly. Otherwise the consent screen is launched, and vpnLauncher's result decides whether
    // the VPN starts.
    val consent = VpnService.prepare(context)
    if (consent != null) vpnLauncher.launch(consent) else DornelioVpnService.start(context)
}
