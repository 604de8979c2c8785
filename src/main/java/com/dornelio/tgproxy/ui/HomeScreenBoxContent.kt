/*
 * Lays out the home screen body inside a size-aware box: a horizontal mode pager with the power
 * ring, a promotion banner pinned to the bottom, and a set of dialogs and bottom sheets. Every
 * dialog or sheet is drawn only while the caller-owned MutableState flag passed in for it is true,
 * and it closes by writing false back, so the caller and this function share those flags. Dialog
 * callbacks save their changes through app.config and app.prefsManager, then start or restart
 * ProxyForegroundService or DornelioVpnService so the running proxy or VPN picks them up. A test
 * banner value held on MainActivity can force either promotion banner past the usual trigger
 * checks.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.LocalProxyServer
import com.dornelio.tgproxy.core.NativeProxy
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WarmPoolStatus
import com.dornelio.tgproxy.core.WarpEntitlement
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.service.DonationManager
import com.dornelio.tgproxy.service.DornelioVpnService
import com.dornelio.tgproxy.service.PreflightStage
import com.dornelio.tgproxy.service.ProxyForegroundService
import com.dornelio.tgproxy.service.SleepTimerState
import com.dornelio.tgproxy.service.ValueTriggerManager
import com.dornelio.tgproxy.service.vpn.VpnStatus
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.VpnUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Renders the home body as an extension on BoxWithConstraintsScope so it can read maxHeight for
 * sizing and use align() for the banner; nearly all parameters are passed straight to
 * HomePagerContent or to the dialogs below.
 */
@Composable
internal fun BoxWithConstraintsScope.HomeScreenBoxContent(
    context: Context,
    app: DornelioApplication,
    server: LocalProxyServer,
    vpnStatus: State<VpnStatus>,
    vpnState: State<VpnUiState>,
    isSocks5: State<Boolean>,
    vpnUplinkMode: State<UplinkMode>,
    socks5UplinkMode: State<Int>,
    useWorkerMtproto: State<Boolean>,
    effectiveVpnColors: ProtocolColors,
    systemVpnColors: ProtocolColors,
    protoColors: ProtocolColors,
    activeTab: MutableState<HomeScreenTab>,
    preflightStage: State<PreflightStage>,
    preflightMessage: State<String>,
    vpnSplitTunnelPackages: State<Set<String>>,
    timerState: State<SleepTimerState>,
    telemetryState: State<ProxyLiveTelemetry>,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    updateInfo: State<ReleaseInfo?>,
    warmPoolStatus: WarmPoolStatus,
    isSwitching: State<Boolean>,
    isProxyRunning: Boolean,
    currentState: ProxyUiState,
    pendingState: MutableState<ProxyUiState?>,
    orbitalSpheresScale: State<Float>,
    isAppResumed: MutableState<Boolean>,
    isAnimationsDisabled: State<Boolean>,
    activeWorker: WorkerProfile?,
    activeWorkerSocks5: WorkerProfile?,
    activeWorkerMtproto: WorkerProfile?,
    isCustomTheme: State<Boolean>,
    isHomeModeSwipeEnabled: State<Boolean>,
    haptic: HapticFeedback,
    centralButtonIconVpn: State<String>,
    customIconCodeVpn: State<String>,
    centralButtonIconSocks5: State<String>,
    centralButtonIconMtproto: State<String>,
    customIconCodeSocks5: State<String>,
    customIconCodeMtproto: State<String>,
    pagerState: PagerState,
    isInteractive: Boolean,
    padding: PaddingValues,
    lastPowerClickMs: MutableLongState,
    lastDisconnectClickMs: MutableLongState,
    showVpnDnsDialog: MutableState<Boolean>,
    showSplitTunnelAppsDialog: MutableState<Boolean>,
    showUplinkSwitcherSheet: MutableState<Boolean>,
    showUplinkStateDialog: MutableState<Boolean>,
    showVpnOnboardingDialog: MutableState<Boolean>,
    showCustomProfilesSheet: MutableState<Boolean>,
    showVpnServerSelectorSheet: MutableState<Boolean>,
    showSleepTimerDialog: MutableState<Boolean>,
    showConnectDialog: MutableState<Boolean>,
    showSocks5AuthRequiredDialog: MutableState<Boolean>,
    showSocks5CfAuthRequiredDialog: MutableState<Boolean>,
    showSocks5OnboardingDialog: MutableState<Boolean>,
    showImportWarpProfileDialog: MutableState<Boolean>,
    onOpenUpdate: () -> Unit,
    onOpenWorkerManager: (ProxyMode) -> Unit,
    onOpenWorkerManagerSection: ((ManagerSection) -> Unit)?,
    onOpenSettings: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenSpeedTest: () -> Unit
) {
    val maxHeightDp = maxHeight
    // Two height breakpoints pick one of three ring sizes; a screen exactly 720dp tall counts as
    // full height, and one exactly 620dp tall counts as compact.
    val isCompactHeight = maxHeightDp < 720.dp
    val isVeryCompactHeight = maxHeightDp < 620.dp
    
    val baseRingSize = when {
        isVeryCompactHeight -> 165.dp
        isCompactHeight -> 190.dp
        else -> 215.dp
    }
    // The user's sphere scale multiplies the base size. For example, at 680dp height (compact)
    // with a scale of 1.0, the ring is 190dp and the power button below is about 151dp.
    val ringSize = baseRingSize * orbitalSpheresScale.value
    val powerSize = ringSize * 0.79545456f // 175 / 220 of the ring
    
    // Returns null when the context chain holds no MainActivity, and then neither test banner can
    // be forced.
    val activityContext = context.findMainActivity()
    val testBanner = activityContext?.testBannerState?.value
    // Keyed on the test banner so the initial visibility is recomputed whenever that value
    // changes; the value "donation" forces this banner whatever DonationManager decides.
    val showDonationBanner = remember(testBanner) {
        mutableStateOf(
            testBanner == "donation"
                    || DonationManager.shouldShowDonationBanner(context)
        )
    }
    // Same pattern for the value banner, forced by "star_banner"; if both triggers pass, the
    // donation banner still wins in the layout below.
    val showValueBanner = remember(testBanner) {
        mutableStateOf(
            testBanner == "star_banner"
                    || ValueTriggerManager.shouldShowValueBanner(context)
        )
    }

    // Runs once when this content enters composition. The initial banner states above are only
    // provisional until this effect re-checks them after billing has had time to load.
    LaunchedEffect(Unit) {
        // Wait up to two seconds for billing to become ready before checking triggers
        withContext(Dispatchers.IO) {
            // The loop stops as soon as BillingManager.isReady is true, or after 20 polls of 100ms
            // each; the checks below run either way, even if billing never became ready.
            var attempts = 0
            while (!com.dornelio.tgproxy.billing.BillingManager.isReady && attempts < 20) {
                delay(100)
                attempts++
            }
        }
        // Reads the test banner again because it may have changed during the wait.
        val currentTestBanner = context.findMainActivity()?.testBannerState?.value
        // Any other test value is cleared here so it does not stay set on the activity.
        if (currentTestBanner != null && currentTestBanner != "donation" && currentTestBanner != "star_banner") {
            context.clearTestBanner()
        }
        // While a banner is forced for testing, none of the trigger logic runs, so the forced
        // banner stays visible and no counters move.
        if (currentTestBanner != "donation" && currentTestBanner != "star_banner") {
            // Dismiss for good when no promotion may be shown
            if (!DonationManager.shouldShowAny(context)) {
                // Dismissal is written permanently, and the effect returns before the launch
                // counter or the individual banner checks run.
                DonationManager.setDismissedForever(context, true)
                context.clearTestBanner()
                return@LaunchedEffect
            }
            
            // The launch count is bumped at most once per run of this effect, and only when
            // ValueTriggerManager's own eligibility rule allows it.
            ValueTriggerManager.incrementLaunchCountIfEligible(context)
            
            // These checks can only hide a banner, never reveal one, so a banner hidden at first
            // composition stays hidden here.
            if (!DonationManager.shouldShowDonationBanner(context)) {
                showDonationBanner.value = false
            }
            if (!ValueTriggerManager.shouldShowValueBanner(context)) {
                showValueBanner.value = false
            }
        }
    }

    // Reads a shared tracker, so any open bottom sheet, including ones shown from inside the
    // pager, blurs the whole pager.
    val isBottomSheetOpen = BottomSheetStateTracker.isAnySheetOpen
    // Eases between 0 (no sheet) and 1 (sheet open) over 240ms.
    val animatedBlurProgress = animateFloatAsState(
        targetValue = if (isBottomSheetOpen) 1f else 0f,
        animationSpec = tween(240, easing = LinearOutSlowInEasing),
        label = "homeBodySheetBlur"
    )
    // Pixel density converts the 24dp blur target into the pixel radius that RenderEffect expects.
    val density = LocalDensity.current.density

    // Keeps one page beyond the visible one composed on each side; swiping between modes needs
    // both the caller's interactive flag and the user's swipe preference to be on.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize().graphicsLayer {
            val progress = animatedBlurProgress.value
            // Platform blur through RenderEffect exists only from API 31 (S); on older devices no
            // render effect is ever set. Progress at or below 0.005 counts as fully clear.
            if (progress > 0.005f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // For example, progress 0.5 at density 2.75 gives 24 × 0.5 × 2.75 = 33px.
                val blurRadius = 24f * progress * density
                // Radii of half a pixel or less are dropped; for example, progress 0.01 at density
                // 1 gives 0.24px and clears the effect.
                if (blurRadius > 0.5f) {
                    renderEffect = RenderEffect
                        .createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
                        .asComposeRenderEffect()
                } else {
                    renderEffect = null
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Clears any blur left from an earlier frame once the sheet closes and progress
                // falls back near zero.
                renderEffect = null
            }
        },
        beyondViewportPageCount = 1,
        userScrollEnabled = isInteractive && isHomeModeSwipeEnabled.value
    ) { page ->
        HomePagerContent(
            page = page,
            systemVpnColors = systemVpnColors,
            padding = padding,
            isCompactHeight = isCompactHeight,
            isCustomTheme = isCustomTheme,
            app = app,
            currentState = currentState,
            activeWorkerSocks5 = activeWorkerSocks5,
            activeWorkerMtproto = activeWorkerMtproto,
            updateInfo = updateInfo,
            haptic = haptic,
            onOpenUpdate = onOpenUpdate,
            context = context,
            vpnState = vpnState,
            socks5UplinkMode = socks5UplinkMode,
            useWorkerMtproto = useWorkerMtproto,
            ringSize = ringSize,
            vpnLauncher = vpnLauncher,
            isProxyRunning = isProxyRunning,
            lastPowerClickMs = lastPowerClickMs,
            lastDisconnectClickMs = lastDisconnectClickMs,
            pendingState = pendingState,
            isSwitching = isSwitching,
            showSocks5CfAuthRequiredDialog = showSocks5CfAuthRequiredDialog,
            showSocks5AuthRequiredDialog = showSocks5AuthRequiredDialog,
            showConnectDialog = showConnectDialog,
            powerSize = powerSize,
            centralButtonIconVpn = centralButtonIconVpn,
            customIconCodeVpn = customIconCodeVpn,
            centralButtonIconSocks5 = centralButtonIconSocks5,
            centralButtonIconMtproto = centralButtonIconMtproto,
            customIconCodeSocks5 = customIconCodeSocks5,
            customIconCodeMtproto = customIconCodeMtproto,
            showVpnDnsDialog = showVpnDnsDialog,
            showSplitTunnelAppsDialog = showSplitTunnelAppsDialog,
            telemetryState = telemetryState,
            server = server,
            warmPoolStatus = warmPoolStatus,
            onOpenSpeedTest = onOpenSpeedTest,
            onOpenDiagnostics = onOpenDiagnostics,
            showUplinkSwitcherSheet = showUplinkSwitcherSheet,
            vpnStatus = vpnStatus,
            vpnUplinkMode = vpnUplinkMode,
            showVpnServerSelectorSheet = showVpnServerSelectorSheet,
            showCustomProfilesSheet = showCustomProfilesSheet,
            vpnSplitTunnelPackages = vpnSplitTunnelPackages,
            onOpenWorkerManager = onOpenWorkerManager,
            preflightStage = preflightStage,
            timerState = timerState,
            showSleepTimerDialog = showSleepTimerDialog,
            preflightMessage = preflightMessage,
            showUplinkStateDialog = showUplinkStateDialog,
            isAnimationsDisabled = isAnimationsDisabled,
            isAppResumed = isAppResumed
        )
    }

    // Only one promotion shows at a time; the value banner is considered only while the donation
    // banner is hidden. It is aligned to the bottom of the constraints box, 8dp above the bottom
    // inset.
    if (showDonationBanner.value) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(bottom = padding.calculateBottomPadding() + 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Donating and dismissing forever both mark the banner dismissed permanently and clear
            // the test value; "later" only postpones it by three days.
            DonationBanner(
                onDonate = {
                    context.setDismissedForeverAndClear()
                    showDonationBanner.value = false
                },
                onLater = {
                    DonationManager.postpone3Days(context)
                    context.clearTestBanner()
                    showDonationBanner.value = false
                },
                onDismissForever = {
                    context.setDismissedForeverAndClear()
                    showDonationBanner.value = false
                }
            )
        }
    } else if (showValueBanner.value) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(bottom = padding.calculateBottomPadding() + 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Both actions record the value prompt as shown and clear the test value, so this
            // banner will not be triggered again by ValueTriggerManager.
            ValueStarBanner(
                onSure = {
                    ValueTriggerManager.markValuePromptShown(context)
                    context.clearTestBanner()
                    showValueBanner.value = false
                },
                onOpenDonation = {
                    ValueTriggerManager.markValuePromptShown(context)
                    context.clearTestBanner()
                    showValueBanner.value = false
                }
            )
        }
    }

    // Each of the next two dialogs is only a flag-driven show and hide with no side effects here.
    if (showSleepTimerDialog.value) {
        SleepTimerDialog(
            onDismiss = { showSleepTimerDialog.value = false }
        )
    }

    if (showConnectDialog.value) {
        TelegramConnectDialog(
            onDismiss = { showConnectDialog.value = false }
        )
    }

    // Saving credentials closes the dialog, persists them, pushes them to the native proxy, marks
    // the UI as CONNECTING and starts the proxy service with the START action.
    if (showSocks5AuthRequiredDialog.value) {
        Socks5AuthRequiredDialog(
            onDismiss = { showSocks5AuthRequiredDialog.value = false },
            onSave = { user, pass ->
                showSocks5AuthRequiredDialog.value = false
                app.config.socks5Username = user
                app.config.socks5Password = pass
                app.prefsManager.saveConfig(app.config)
                NativeProxy.setSocks5Auth(user, pass)

                pendingState.value = ProxyUiState.CONNECTING
                val serviceIntent = Intent(context, ProxyForegroundService::class.java)
                serviceIntent.action = "com.dornelio.tgproxy.START"
                try {
                    // startForegroundService can throw, for example when Android does not allow a
                    // foreground service start from the app's current state; the pending state is
                    // then reset so the UI does not stay stuck in CONNECTING.
                    context.startForegroundService(serviceIntent)
                } catch (e: Exception) {
                    pendingState.value = null
                    AppLogger.e("HomeScreen", "Failed to start service after SOCKS5 auth update: ${e.message}")
                }
            }
        )
    }

    if (showSocks5CfAuthRequiredDialog.value) {
        // The nullable section callback is copied into a local value so it can be null-checked and
        // called inside the lambda below.
        val sec = onOpenWorkerManagerSection
        Socks5CloudflareAuthDialog(
            onDismiss = { showSocks5CfAuthRequiredDialog.value = false },
            onStartLogin = {
                showSocks5CfAuthRequiredDialog.value = false
                // Show free deploy onboarding
                showSocks5OnboardingDialog.value = true
            },
            onCustomWorkerSaved = { domain ->
                showSocks5CfAuthRequiredDialog.value = false
                app.config.customCfDomain = domain
                app.config.useDefaultWorkerSocks5 = false
                app.prefsManager.saveConfig(app.config)

                if (activeTab.value == HomeScreenTab.MTPROTO) {
                    // When the MTProto tab is active, saving a custom worker also switches MTProto
                    // to route through the worker before the proxy starts.
                    app.prefsManager.setUseWorkerMtproto(true)
                }

                // Auto-start proxy
                pendingState.value = ProxyUiState.CONNECTING
                val serviceIntent = Intent(context, ProxyForegroundService::class.java)
                serviceIntent.action = "com.dornelio.tgproxy.START"
                try {
                    // Same start-and-roll-back pattern as after the SOCKS5 credential save.
                    context.startForegroundService(serviceIntent)
                } catch (e: Exception) {
                    pendingState.value = null
                    AppLogger.e("HomeScreen", "Failed to start service after custom worker saved: ${e.message}")
                }
            },
            onOpenManualGuide = {
                showSocks5CfAuthRequiredDialog.value = false
                if (sec != null) {
                    // Opens the manager directly at its guide section when the caller supports
                    // sections, otherwise falls back to the SOCKS5 worker manager.
                    sec(ManagerSection.GUIDE)
                } else {
                    onOpenWorkerManager(ProxyMode.SOCKS5)
                }
            }
        )
    }

    if (showSocks5OnboardingDialog.value) {
        // Going on to the worker manager marks SOCKS5 onboarding as completed; plain dismissal
        // leaves it unchanged.
        Socks5OnboardingDialog(
            onDismiss = { showSocks5OnboardingDialog.value = false },
            onOpenWorkerManager = {
                showSocks5OnboardingDialog.value = false
                // Enable onboarding completed pref
                app.prefsManager.setSocks5OnboardingCompleted(true)
                onOpenWorkerManager(ProxyMode.SOCKS5)
            }
        )
    }
    if (showVpnOnboardingDialog.value) {
        // Reads the seen flag while the dialog is shown and passes it as isReplay, so a repeat
        // viewing is told apart from a first one.
        val hasSeen = app.prefsManager.hasSeenVpnOnboarding()
        VpnOnboardingDialog(
            onDismiss = {
                showVpnOnboardingDialog.value = false
            },
            onOpenOfficialWarp = {
                showVpnOnboardingDialog.value = false
            },
            onImportWarpProfilePath = {
                showVpnOnboardingDialog.value = false
                showImportWarpProfileDialog.value = true
            },
            isReplay = hasSeen
        )
    }

    // The server selector sheet only needs a way to close itself.
    if (showVpnServerSelectorSheet.value) {
        VpnServerSelectorBottomSheet(
            onDismiss = { showVpnServerSelectorSheet.value = false }
        )
    }

    if (showCustomProfilesSheet.value) {
        // Creating a profile opens the import dialog without closing this sheet, so both are shown
        // at once.
        CustomProfilesBottomSheet(
            onDismiss = { showCustomProfilesSheet.value = false },
            onCreateProfile = {
                showImportWarpProfileDialog.value = true
            }
        )
    }

    if (showImportWarpProfileDialog.value) {
        // A saved profile is stored, applied to the live config and written to disk; the VPN is
        // restarted only when it is currently connected, so the new profile takes effect right
        // away.
        ImportWarpProfileDialog(
            onDismiss = { showImportWarpProfileDialog.value = false },
            onSave = { importedProfile ->
                app.prefsManager.saveWarpProfile(importedProfile)
                app.config.applyWarpProfile(importedProfile)
                app.saveConfig()

                if (vpnState.value == VpnUiState.CONNECTED) {
                    DornelioVpnService.restart(context)
                }
            },
            onImportWarpKey = { key ->
                app.config.warpLicenseKey = key
                app.saveConfig()
                
                val currentProf = app.prefsManager.warpProfile
                if (currentProf != null) {
                    // Upgrades the stored profile to WARP+ with the new key, keeping all its other
                    // fields.
                    val updatedProf = currentProf.copy(
                        licenseKey = key,
                        isWarpPlus = true,
                        entitlement = WarpEntitlement.PLUS
                    )
                    app.prefsManager.saveWarpProfile(updatedProf)
                    app.config.applyWarpProfile(updatedProf)
                    app.saveConfig()

                    Toast.makeText(context, context.getString(R.string.vpn_import_key_success_toast), Toast.LENGTH_SHORT).show()

                    // As with a profile import, a restart happens only when the VPN is connected.
                    if (vpnState.value == VpnUiState.CONNECTED) {
                        DornelioVpnService.restart(context)
                    }
                } else {
                    // Without a stored profile the key is kept only in app.config, but the same
                    // success toast is shown.
                    Toast.makeText(context, context.getString(R.string.vpn_import_key_success_toast), Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    if (showUplinkStateDialog.value) {
        // Takes one telemetry snapshot for this composition so every route field passed to the
        // dialog comes from the same value.
        val tel = telemetryState.value
        // isRunning is true only in the CONNECTED state; CONNECTING and other states count as not
        // running.
        UplinkStateDialog(
            isSocks5 = isSocks5.value,
            socks5UplinkMode = socks5UplinkMode.value,
            useWorkerMtproto = useWorkerMtproto.value,
            activeWorker = activeWorker,
            effectiveRoute = tel.effectiveRoute,
            operator = tel.operator,
            trustBoundaryMaintained = tel.isTrustBoundaryMaintained,
            isPrivateNode = tel.isPrivateNode,
            isRunning = currentState == ProxyUiState.CONNECTED,
            onDismiss = { showUplinkStateDialog.value = false },
            onOpenSettings = {
                showUplinkStateDialog.value = false
                onOpenSettings()
            },
            onOpenWorkerManager = {
                showUplinkStateDialog.value = false
                onOpenWorkerManager(if (isSocks5.value) ProxyMode.SOCKS5 else ProxyMode.MTPROTO)
            },
            onOpenWarpSheet = {
                showUplinkStateDialog.value = false
                showUplinkSwitcherSheet.value = true
            }
        )
    }

    if (showVpnDnsDialog.value) {
        // The DNS dialog uses the effective VPN colors, which can differ from the system VPN
        // colors given to the pager.
        VpnDnsSelectorDialog(
            colors = effectiveVpnColors,
            onDismiss = { showVpnDnsDialog.value = false }
        )
    }

    if (showSplitTunnelAppsDialog.value) {
        // Saving writes the new package set to prefs before closing; the dialog starts from the
        // current set given by the caller.
        SplitTunnelAppsDialog(
            colors = effectiveVpnColors,
            currentSet = vpnSplitTunnelPackages.value,
            onSave = { newSet ->
                app.prefsManager.vpnSplitTunnelPackages = newSet
                showSplitTunnelAppsDialog.value = false
            },
            onDismiss = { showSplitTunnelAppsDialog.value = false }
        )
    }

    if (showUplinkSwitcherSheet.value) {
        // The switcher follows the visible tab, while the uplink state dialog above goes by the
        // isSocks5 state instead.
        val isSocks5Tab = activeTab.value == HomeScreenTab.SOCKS5
        val curMode = socks5UplinkMode.value
        val curUseWorker = useWorkerMtproto.value
        // Picks the worker for the tab's protocol; if that is null, the sheet falls back to the
        // active worker stored in prefs.
        val aw = if (activeTab.value == HomeScreenTab.SOCKS5) activeWorkerSocks5 else activeWorkerMtproto
        
        UplinkSwitcherBottomSheet(
            isSocks5 = isSocks5Tab,
            socks5UplinkMode = curMode,
            useWorkerMtproto = curUseWorker,
            activeWorker = aw ?: app.prefsManager.getActiveWorker(),
            protoColors = protoColors,
            onSelectSocks5Uplink = { mode ->
                app.prefsManager.setSocks5UplinkMode(mode)
                app.config.socks5UplinkMode = mode
                app.saveConfig()
                if (server.isRunning) {
                    // After the uplink mode is saved, a running server is restarted with the
                    // RESTART action so it uses the new uplink; when the server is stopped,
                    // nothing is started here.
                    val intent = Intent(context, ProxyForegroundService::class.java)
                    intent.action = "com.dornelio.tgproxy.RESTART"
                    context.startForegroundService(intent)
                }
            },
            onSelectMtprotoWorker = { useWorker ->
                app.prefsManager.setUseWorkerMtproto(useWorker)
                app.config.useWorkerMtproto = useWorker
                app.saveConfig()
                if (server.isRunning) {
                    // Same restart rule for switching MTProto between worker and direct routing.
                    val intent = Intent(context, ProxyForegroundService::class.java)
                    intent.action = "com.dornelio.tgproxy.RESTART"
                    context.startForegroundService(intent)
                }
            },
            onOpenWorkerManager = {
                showUplinkSwitcherSheet.value = false
                onOpenWorkerManager(if (activeTab.value == HomeScreenTab.SOCKS5) ProxyMode.SOCKS5 else ProxyMode.MTPROTO)
            },
            onDismiss = { showUplinkSwitcherSheet.value = false }
        )
    }
}

/**
 * Walks down the ContextWrapper chain through baseContext until it meets MainActivity, and returns
 * null once it reaches a context that is not a wrapper.
 */
private fun Context.findMainActivity(): MainActivity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is MainActivity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Does nothing when no MainActivity is found in the context chain.
 */
private fun Context.clearTestBanner() {
    findMainActivity()?.testBannerState?.value = null
}

/**
 * Permanent dismissal and clearing the test value are done together, so a forced test banner
 * cannot reappear after it is dismissed.
 */
private fun Context.setDismissedForeverAndClear() {
    DonationManager.setDismissedForever(this, true)
    clearTestBanner()
}
