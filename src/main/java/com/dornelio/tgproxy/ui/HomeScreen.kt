/*
 * Holds all the home state and hands it to two children that share it. HomeScreenBoxContent draws
 * the pager pages and dialogs, and HomeScreenBody draws the header and tabs. Both read the same
 * pagerState, activeTab and dialog flags. Page changes flow through a snapshotFlow into activeTab,
 * isVpnTabActive and switchProtocol. The proxy state shown combines isProxyRunning, kept by
 * monitorProxyState, with pendingState, which taps set and the effects below clear.
 */
package com.dornelio.tgproxy.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.core.WarmPoolStatus
import com.dornelio.tgproxy.core.WarpProfile
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.service.PreflightDiagnosticsEngine
import com.dornelio.tgproxy.service.ProxyForegroundService
import com.dornelio.tgproxy.service.SleepTimerManager
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.rememberAnimatedProtocolColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The home screen: HomeScreenBody (toolbar, channel button, protocol tabs) over the pager and its
 * dialogs (HomeScreenBoxContent). The tab follows the pager; the proxy tabs switch the configured
 * protocol (a running proxy restarts in it).
 */
@Composable
internal fun HomeScreen(
    app: DornelioApplication,
    padding: PaddingValues,
    isInteractive: Boolean,
    isVpnTabActive: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
    onOpenLogs: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenUpdate: () -> Unit,
    onOpenWorkerManager: (ProxyMode) -> Unit,
    onOpenWorkerManagerSection: (ManagerSection) -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenSpeedTest: () -> Unit,
    onOpenAiChat: () -> Unit,
    onOpenSnake: () -> Unit,
    onOpenTelegramChannel: () -> Unit,
    updateInfo: State<ReleaseInfo?>,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val coroutineScope = rememberCoroutineScope()
    val prefs = app.prefsManager
    // The first page comes from the saved mode, so the screen starts on MTProto or SOCKS5 and
    // never on the VPN page.
    val initialPage = if (app.config.isSocks5Mode) 1 else 0
    // The pager has three pages: 0 MTProto, 1 SOCKS5, 2 VPN, matching HomeScreenTab's entry order,
    // which activeTab relies on.
    val pagerState = rememberPagerState(initialPage = initialPage) { 3 }
    // activeTab is seeded to the initial page so the first frame, drawn before the collector below
    // runs, already shows the right tab.
    val activeTab = remember { mutableStateOf(HomeScreenTab.entries[initialPage]) }
    val server = app.proxyServer
    // isSwitching is true while switchProtocol waits for a restarted proxy. The pager drops button
    // taps meanwhile.
    val isSwitching = remember { mutableStateOf(false) }
    // A running proxy restarts in the mode of the page shown (as the bridge's SET_MODE does);
    // home waits meanwhile, until it runs in that mode or is no longer wanted (stopped, or its start failed).
    val switchProtocol: (ProxyMode) -> Unit = { mode ->
        if (app.config.proxyMode != mode) {
            app.config.proxyModeName = mode.name
            app.saveConfig()
            // A restart happens only when the server is running. A stopped proxy just keeps the
            // new mode for its next start.
            if (server.isRunning) coroutineScope.launch {
                isSwitching.value = true
                ProxyForegroundService.restartIfRunning(context)
                // The loop polls every 100 ms. Example: a switch to SOCKS5 ends once runningMode
                // reads SOCKS5, or earlier if prefs report the proxy is no longer active because
                // it was stopped or its start failed.
                while (server.runningMode != mode && app.prefsManager.isProxyActive) delay(100)
                isSwitching.value = false
            }
        }
    }
    LaunchedEffect(pagerState) {
        // snapshotFlow emits the current page when collection starts and again on each change of
        // currentPage. Pages 0 and 1 set the proxy mode; page 2 leaves it as it is.
        snapshotFlow { pagerState.currentPage }.collect { page ->
            activeTab.value = HomeScreenTab.entries[page]
            isVpnTabActive.value = page == 2
            if (page < 2) switchProtocol(if (page == 1) ProxyMode.SOCKS5 else ProxyMode.MTPROTO)
        }
    }
    // The derived state is remembered, so its readers recompose only when the boolean flips, not
    // on every activeTab write.
    val isSocks5 = remember { derivedStateOf { activeTab.value == HomeScreenTab.SOCKS5 } }
    val protoColors: ProtocolColors = rememberAnimatedProtocolColors(
        protocol = if (isSocks5.value) ProxyMode.SOCKS5 else ProxyMode.MTPROTO,
        isSocks5 = isSocks5.value,
    )
    val vpnColors = rememberAnimatedProtocolColors(isVpn = true)

    // isProxyRunning is seeded from the server, then kept current by monitorProxyState while the
    // server instance stays the same.
    val isProxyRunning = remember { mutableStateOf(server.isRunning) }
    LaunchedEffect(server) { monitorProxyState(server, isProxyRunning) }
    val pendingState = remember { mutableStateOf<ProxyUiState?>(null) }
    // currentState has only two values. The CONNECTING and DISCONNECTING phases come only from
    // pendingState.
    val currentState = if (isProxyRunning.value) ProxyUiState.CONNECTED else ProxyUiState.DISCONNECTED
    // A pending state holds until the server reaches the state it waits for.
    LaunchedEffect(isProxyRunning.value) {
        val p = pendingState.value
        // Example: after a start tap, pendingState is CONNECTING. When isProxyRunning turns true
        // it is cleared, and the page shows CONNECTED from currentState. A mismatch, such as
        // DISCONNECTING while still running, keeps waiting.
        if ((p == ProxyUiState.CONNECTING && isProxyRunning.value) || (p == ProxyUiState.DISCONNECTING && !isProxyRunning.value)) {
            pendingState.value = null
        }
    }
    // A start that fails ends the wait as well.
    LaunchedEffect(server) {
        // Any non-null failure ends only a CONNECTING wait. A pending DISCONNECTING is left alone.
        server.lastStartFailure.collect { if (it != null && pendingState.value == ProxyUiState.CONNECTING) pendingState.value = null }
    }
    // isAppResumed starts true and is flipped by the lifecycle observer below. Pager content
    // receives it.
    val isAppResumed = remember { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner gets a fresh observer. The object returned here is
    // what the effect runs when it is disposed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) isAppResumed.value = true
            if (event == Lifecycle.Event.ON_PAUSE) isAppResumed.value = false
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        HomeScreenObserverDisposable(lifecycleOwner, observer)
    }

    // Flows from the services and prefs are collected as State, so the screen recomposes whenever
    // they emit.
    val vpnState = DornelioVpnService.vpnState.collectAsState()
    val vpnStatus = DornelioVpnService.vpnStatus.collectAsState()
    val timerState = SleepTimerManager.timerState.collectAsState()
    // The two uplink modes, like the split-tunnel set below, are read once from config at first
    // composition and are not refreshed here.
    val uplinkMode = remember { mutableStateOf(app.config.uplinkMode) }
    val vpnUplinkMode = remember { mutableStateOf(app.config.vpnUplinkMode) }
    val socks5UplinkMode = prefs.socks5UplinkModeFlow.collectAsState()
    val useWorkerMtproto = prefs.useWorkerMtprotoFlow.collectAsState()
    val preflightStage = PreflightDiagnosticsEngine.preflightStage.collectAsState()
    val preflightMessage = PreflightDiagnosticsEngine.preflightStatusMessage.collectAsState()
    val vpnSplitTunnelPackages = remember { mutableStateOf(prefs.vpnSplitTunnelPackages) }
    // Telemetry starts at its default value, and nothing in this screen updates it.
    val telemetryState = remember { mutableStateOf(ProxyLiveTelemetry()) }
    val orbitalSpheresScale = prefs.orbitalSpheresScaleFlow.collectAsState()
    val isAnimationsDisabled = prefs.animationsDisabledFlow.collectAsState()
    val isCustomTheme = prefs.isCustomThemeEnabledFlow().collectAsState()
    val isHomeModeSwipeEnabled = remember { mutableStateOf(true) }
    val centralButtonIconMtproto = prefs.centralButtonIconMtprotoFlow.collectAsState()
    val centralButtonIconSocks5 = prefs.centralButtonIconSocks5Flow.collectAsState()
    val centralButtonIconVpn = prefs.centralButtonIconVpnFlow.collectAsState()
    val customIconCodeMtproto = prefs.customIconCodeMtprotoFlow.collectAsState()
    val customIconCodeSocks5 = prefs.customIconCodeSocks5Flow.collectAsState()
    val customIconCodeVpn = prefs.customIconCodeVpnFlow.collectAsState()
    // Both tabs show the active worker (the one the proxy start uses).
    val activeWorkerMtproto: WorkerProfile? = prefs.getActiveWorker()
    val activeWorkerSocks5: WorkerProfile? = activeWorkerMtproto
    val warpProfile: WarpProfile? = prefs.warpProfile
    // This is the result of the consent screen that toggleVpn launches. Only RESULT_OK starts the
    // VPN, and a refusal leaves it off.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) DornelioVpnService.start(context)
    }
    // Both click timestamps start at 0, so the first tap on the central button passes the 600 ms
    // check.
    val lastPowerClickMs = remember { mutableLongStateOf(0L) }
    val lastDisconnectClickMs = remember { mutableLongStateOf(0L) }
    // List(16) calls remember in the same order on every composition, so each index keeps its own
    // state. The index-to-dialog mapping is set in the calls below. Indices 3, 6 and 7 go to both
    // children.
    val dialogs = List(16) { remember { mutableStateOf(false) } }
    // The first visit of the VPN page introduces the mode; the dialog marks itself seen.
    LaunchedEffect(activeTab.value) {
        // Keyed on the tab, so the check repeats on each tab change. Only the VPN tab, before the
        // onboarding has been seen, opens dialog 4.
        if (activeTab.value == HomeScreenTab.VPN && !app.prefsManager.hasSeenVpnOnboarding()) dialogs[4].value = true
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The pager and dialogs are drawn first. WarmPoolStatus is a new default instance on every
        // composition.
        HomeScreenBoxContent(
            context = context, app = app, server = server, vpnStatus = vpnStatus, vpnState = vpnState,
            isSocks5 = isSocks5, vpnUplinkMode = vpnUplinkMode,
            socks5UplinkMode = socks5UplinkMode, useWorkerMtproto = useWorkerMtproto,
            effectiveVpnColors = vpnColors, systemVpnColors = vpnColors, protoColors = protoColors,
            activeTab = activeTab, preflightStage = preflightStage, preflightMessage = preflightMessage,
            vpnSplitTunnelPackages = vpnSplitTunnelPackages, timerState = timerState,
            telemetryState = telemetryState, vpnLauncher = vpnLauncher, updateInfo = updateInfo,
            warmPoolStatus = WarmPoolStatus(), isSwitching = isSwitching, isProxyRunning = isProxyRunning.value,
            currentState = currentState, pendingState = pendingState, orbitalSpheresScale = orbitalSpheresScale,
            isAppResumed = isAppResumed, isAnimationsDisabled = isAnimationsDisabled,
            activeWorker = if (isSocks5.value) activeWorkerSocks5 else activeWorkerMtproto,
            activeWorkerSocks5 = activeWorkerSocks5, activeWorkerMtproto = activeWorkerMtproto,
            isCustomTheme = isCustomTheme, isHomeModeSwipeEnabled = isHomeModeSwipeEnabled,
            haptic = haptic, centralButtonIconVpn = centralButtonIconVpn, customIconCodeVpn = customIconCodeVpn,
            centralButtonIconSocks5 = centralButtonIconSocks5, centralButtonIconMtproto = centralButtonIconMtproto,
            customIconCodeSocks5 = customIconCodeSocks5, customIconCodeMtproto = customIconCodeMtproto,
            pagerState = pagerState, isInteractive = isInteractive, padding = padding,
            lastPowerClickMs = lastPowerClickMs, lastDisconnectClickMs = lastDisconnectClickMs,
            showVpnDnsDialog = dialogs[0], showSplitTunnelAppsDialog = dialogs[1], showUplinkSwitcherSheet = dialogs[2],
            showUplinkStateDialog = dialogs[3], showVpnOnboardingDialog = dialogs[4], showCustomProfilesSheet = dialogs[5],
            showVpnServerSelectorSheet = dialogs[6], showSleepTimerDialog = dialogs[7], showConnectDialog = dialogs[8],
            showSocks5AuthRequiredDialog = dialogs[9], showSocks5CfAuthRequiredDialog = dialogs[10],
            showSocks5OnboardingDialog = dialogs[11], showImportWarpProfileDialog = dialogs[12],
            onOpenUpdate = onOpenUpdate, onOpenWorkerManager = onOpenWorkerManager,
            onOpenWorkerManagerSection = onOpenWorkerManagerSection, onOpenSettings = onOpenSettings,
            onOpenDiagnostics = onOpenDiagnostics, onOpenSpeedTest = onOpenSpeedTest,
        )
        // The body is drawn after the pager content, so it sits on top. pagerProgress is a
        // continuous pager position: page 1 dragged 30% toward page 2 gives 1.3.
        HomeScreenBody(
            displayTab = activeTab.value,
            activeWorker = if (isSocks5.value) activeWorkerSocks5 else activeWorkerMtproto,
            activeWorkerMtproto = activeWorkerMtproto,
            activeWorkerSocks5 = activeWorkerSocks5,
            protoColors = protoColors,
            effectiveVpnColors = vpnColors,
            warpProfile = warpProfile,
            pagerProgress = pagerState.currentPage + pagerState.currentPageOffsetFraction,
            isWorkerSwipeEnabled = true,
            haptic = haptic,
            activeTab = activeTab,
            onOpenLogs = onOpenLogs,
            onOpenHistory = onOpenHistory,
            showSleepTimerDialog = dialogs[7],
            timerState = timerState.value,
            onOpenUpdate = onOpenUpdate,
            updateInfo = updateInfo.value,
            onOpenSnake = onOpenSnake,
            onOpenAiChat = onOpenAiChat,
            onOpenSettings = onOpenSettings,
            onOpenTelegramChannel = onOpenTelegramChannel,
            pagerState = pagerState,
            coroutineScope = coroutineScope,
            isSwitching = isSwitching.value,
            onSwitchProtocol = switchProtocol,
            onOpenWorkerManager = onOpenWorkerManager,
            uplinkMode = uplinkMode.value,
            vpnUplinkMode = vpnUplinkMode.value,
            showUplinkStateDialog = dialogs[3],
            showVpnServerSelectorSheet = dialogs[6],
            useWorkerMtproto = useWorkerMtproto.value,
            socks5UplinkMode = socks5UplinkMode.value,
        )
    }
}
