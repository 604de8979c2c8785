/*
 * Builds the app's single Compose screen. It keeps a back stack of screen names, the open and
 * close animation of the worker manager, the flags for the overlays and the wallpaper settings
 * read from preference flows, then passes all of them to MainScreenContent, which draws them. The
 * navigation callbacks push names onto the stack. Back pops the top name, and when that name is
 * the worker manager it also animates the manager's open progress down to 0 before hiding it.
 * rememberScreenTransition turns a screen's place relative to the stack into the animated offset,
 * scale and alpha of its layer. The remembered state holders themselves, not their current values,
 * go to MainScreenContent.
 */
package com.dornelio.tgproxy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.service.PortConflictMonitor
import com.dornelio.tgproxy.service.UpdateManager
import com.dornelio.tgproxy.ui.theme.amoledBackground
import com.dornelio.tgproxy.util.SignatureStatus
import com.dornelio.tgproxy.util.SignatureVerifier
import kotlinx.coroutines.launch

/**
 * The app's one screen: a string back stack (top = the screen shown, empty = "home") drawn as
 * stacked layers by MainScreenContent, with the overlays (onboarding, AI chat, dialogs) over them.
 * navigateTo pushes a screen, back pops it; screens stay mounted while they animate out, until
 * updateActiveScreens trims them.
 */
@Composable
fun MainActivityScreen(app: DornelioApplication, activity: MainActivity) {
    val prefs = app.prefsManager
    // This scope is remembered with the composition, so the worker manager's open and close
    // animations started from the callbacks below run here.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Holds only the screens above home, and "home" is never pushed. Because it is a snapshot
    // list, reading its last item below makes this function recompose on every push or pop.
    val screenStack = remember { mutableStateListOf<String>() }
    val currentScreen = screenStack.lastOrNull() ?: "home"
    // The set of screens kept mounted. It starts with home alone and is only rewritten by
    // updateActiveScreens.
    val activeScreens = remember { mutableStateOf(setOf("home")) }
    // Runs again whenever the top screen or the depth of the stack changes.
    LaunchedEffect(currentScreen, screenStack.size) {
        updateActiveScreens(screenStack, currentScreen, activeScreens)
    }
    // Remembered once, so every recomposition hands out the same lambda. It ignores a push of the
    // screen that is already on top. For example, with [settings], navigateTo("settings") leaves
    // the stack as it is, while navigateTo("logs") gives [settings, logs]. Only the top is
    // compared, so the same name can still appear twice when the two entries are not adjacent.
    val navigateTo: (String) -> Unit = remember {
        { screen -> if (screenStack.lastOrNull() != screen) screenStack.add(screen) }
    }

    // Kept apart from the stack, so the worker manager stays drawn while its close animation runs
    // after it has been popped.
    val isWmVisible = remember { mutableStateOf(false) }
    // 0 means closed and 1 means fully open. It is animated up by openWorkerManager and down by
    // onNavigateBack.
    val workerManagerOpenProgress = remember { Animatable(0f) }
    val workerManagerSection = remember { mutableStateOf(ManagerSection.WORKERS) }
    // The last protocol is kept, so onOpenWorkerManagerSection can reopen the manager on a new
    // section with the protocol already chosen.
    val workerManagerProtocol = remember { mutableStateOf(ProxyMode.MTPROTO) }

    // Back closes the worker manager with its animation; any other screen just pops.
    val onNavigateBack: () -> Unit = remember {
        {
            if (screenStack.isNotEmpty()) {
                // Pops first, so the stack, and the screen shown, change at once. The close
                // animation only decides when the manager stops being drawn.
                val top = screenStack.removeAt(screenStack.size - 1)
                if (top == "worker_manager") {
                    scope.launch {
                        workerManagerOpenProgress.animateTo(0f)
                        // Checked after the animation ends. If the worker manager was pushed again
                        // during the close animation, it stays visible.
                        if (screenStack.lastOrNull() != "worker_manager") isWmVisible.value = false
                    }
                }
            }
        }
    }
    // Enabled only while something is stacked. On home, the press falls through to the activity's
    // default back handling.
    BackHandler(enabled = screenStack.isNotEmpty()) { onNavigateBack() }
    // Protocol and section are set before the push, so the manager shows them from its first
    // frame. A new animateTo on the Animatable cancels one still running, so opening during a
    // close, or closing during an open, takes over from the current progress.
    val openWorkerManager: (ProxyMode, ManagerSection) -> Unit = remember {
        { protocol, section ->
            workerManagerProtocol.value = protocol
            workerManagerSection.value = section
            navigateTo("worker_manager")
            isWmVisible.value = true
            scope.launch { workerManagerOpenProgress.animateTo(1f) }
        }
    }

    // The preference is read once, on the first composition. Later changes come only through this
    // state.
    val showOnboarding = remember { mutableStateOf(!prefs.isOnboardingCompleted) }
    // Reset to 1 each time onboarding is opened from the callbacks below.
    val onboardingInitialStep = remember { mutableIntStateOf(1) }
    val showAiChat = remember { mutableStateOf(false) }
    // A null prompt means the chat opens empty. Each open sets this value before raising
    // showAiChat.
    val aiChatInitialPrompt = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // The build check decides from the engine and the package; only an official release passes.
    val isUnofficial = remember { SignatureVerifier.verify(context) == SignatureStatus.UNOFFICIAL_MODIFIED }
    // Starts shown only when the build check above found an unofficial build.
    val showUnofficialDialog = remember { mutableStateOf(isUnofficial) }
    val isUnofficialManualOpen = remember { mutableStateOf(false) }
    val showGithubStarDialog = remember { mutableStateOf(false) }
    val settingsInitialCategory = remember { mutableStateOf(SettingsCategory.entries.first()) }
    val settingsCategoryNonce = remember { mutableIntStateOf(0) }
    val expandWallpaperOnSettingsOpen = remember { mutableStateOf(false) }
    val isVpnTabActive = remember { mutableStateOf(false) }
    val globalTouchPoint = remember { mutableStateOf(Offset.Zero) }
    val currentUpdateInfo = UpdateManager.availableUpdate.collectAsState()
    // Runs once when this screen enters the composition, not on later recompositions.
    LaunchedEffect(Unit) { checkForUpdatesInBackground(activity) }
    val portConflictReport = PortConflictMonitor.conflictReport.collectAsState()
    val isPortConflictScanning = PortConflictMonitor.isScanning.collectAsState()
    val isPortConflictResolved = PortConflictMonitor.isResolvedInSheet.collectAsState()
    // Keyed on the onboarding flag, so the port conflict check runs at start and again each time
    // onboarding opens or closes. The state itself is passed, so the check can read the flag's
    // current value.
    LaunchedEffect(showOnboarding.value) { checkPortConflictOnStart(showOnboarding, app, activity) }
    // Rebuilt when the density changes, because the cache is made from density.density.
    val blurCache = remember(density) { RenderEffectBlurCache(density.density) }

    // Each collectAsState below makes this screen recompose when that preference changes.
    val customWallpaperType = prefs.customBackgroundTypeFlow.collectAsState()
    val customWallpaperPath = prefs.customBackgroundUriFlow.collectAsState()
    val customWallpaperBlur = prefs.customBackgroundBlurFlow.collectAsState()
    val customWallpaperDim = prefs.customBackgroundDimFlow.collectAsState()
    val customWallpaperVideoPowerSave = prefs.customBackgroundVideoPowerSaveFlow.collectAsState()
    val wallpaperShaderSpeed = prefs.wallpaperShaderSpeedFlow.collectAsState()
    val wallpaperParallaxEnabled = prefs.wallpaperParallaxEnabledFlow.collectAsState()
    val wallpaperParallaxDepth = prefs.wallpaperParallaxDepthFlow.collectAsState()
    // The stored particle style, or "none" while the particles switch is off.
    val wallpaperParticlesOn = prefs.customBackgroundParticlesFlow.collectAsState()
    val storedParticlesStyle = prefs.wallpaperParticlesStyleFlow.collectAsState()
    // Remembered, so readers recompose only when the resulting string changes. Changing the stored
    // style while the switch is off still yields "none".
    val wallpaperParticlesStyle = remember { derivedStateOf { if (wallpaperParticlesOn.value) storedParticlesStyle.value.name else "none" } }
    val wallpaperParticlesCount = prefs.wallpaperParticlesCountFlow.collectAsState()
    val wallpaperParticlesSpeed = prefs.wallpaperParticlesSpeedFlow.collectAsState()
    // Starts fully opaque. MainScreenContent receives the holder itself.
    val standardBackdropAlpha = remember { mutableStateOf(1f) }
    // The type must not be "none" and the path must not be blank. For example, type "image" with a
    // blank path gives false.
    val hasCustomWallpaper = customWallpaperType.value != "none" && customWallpaperPath.value.isNotBlank()
    // The phone's tilt moves the wallpaper while parallax is on (not while a video saves power).
    val tiltOffsetState: State<Offset> = rememberSensorTilt(
        enabled = hasCustomWallpaper && wallpaperParallaxEnabled.value,
        powerSaveActive = customWallpaperType.value == "video" && customWallpaperVideoPowerSave.value,
        depthMultiplier = wallpaperParallaxDepth.value,
    )

    // rememberWallpaperImage gets a null path when there is no custom wallpaper or the type is
    // "shader", and it also gets the background revision value. The proxy state passed here is
    // always DISCONNECTED.
    val content = MainScreenContent(
        currentScreen = currentScreen,
        isWorkerManager = currentScreen == "worker_manager",
        hasCustomWallpaper = hasCustomWallpaper,
        customWallpaperImage = rememberWallpaperImage(customWallpaperPath.value.takeIf { hasCustomWallpaper && customWallpaperType.value != "shader" }, prefs.customBackgroundRevisionFlow.collectAsState().value),
        wallpaperParallaxEnabled = wallpaperParallaxEnabled,
        isVideoWallpaperPowerSaving = customWallpaperType.value == "video" && customWallpaperVideoPowerSave.value,
        wallpaperParallaxDepth = wallpaperParallaxDepth,
        tiltOffsetState = tiltOffsetState,
        isUnofficial = isUnofficial,
        app = app,
        scope = scope,
        isWmVisible = isWmVisible,
        workerManagerOpenProgress = workerManagerOpenProgress,
        screenStack = screenStack,
        workerManagerSection = workerManagerSection,
        customWallpaperType = customWallpaperType,
        customWallpaperPath = customWallpaperPath,
        customWallpaperBlur = customWallpaperBlur,
        customWallpaperDim = customWallpaperDim,
        customWallpaperVideoPowerSave = customWallpaperVideoPowerSave,
        wallpaperShaderSpeed = wallpaperShaderSpeed,
        showOnboarding = showOnboarding,
        activeScreens = activeScreens,
        showAiChat = showAiChat,
        blurCache = blurCache,
        globalProxyState = ProxyUiState.DISCONNECTED,
        activity = activity,
        isVpnTabActive = isVpnTabActive,
        globalTouchPoint = globalTouchPoint,
        wallpaperParticlesStyle = wallpaperParticlesStyle,
        wallpaperParticlesCount = wallpaperParticlesCount,
        wallpaperParticlesSpeed = wallpaperParticlesSpeed,
        standardBackdropAlpha = standardBackdropAlpha,
        onOpenSettings = { navigateTo("settings") },
        onOpenLogs = { navigateTo("logs") },
        onOpenHistory = { navigateTo("history") },
        onOpenUpdate = { navigateTo("update") },
        onOpenWorkerGuide = { navigateTo("worker_guide") },
        onOpenWorkerManager = { protocol -> openWorkerManager(protocol, ManagerSection.WORKERS) },
        onOpenWorkerManagerSection = { section -> openWorkerManager(workerManagerProtocol.value, section) },
        onOpenDiagnostics = { navigateTo("diagnostics") },
        onOpenSpeedTest = { navigateTo("speed_test") },
        onOpenVpnMode = { navigateTo("vpn_mode") },
        onOpenAiChat = {
            aiChatInitialPrompt.value = null
            showAiChat.value = true
        },
        onOpenSnake = { navigateTo("snake") },
        onOpenTelegramChannel = { navigateTo("telegram_channel") },
        onNavigateBack = onNavigateBack,
        onOpenAbout = { navigateTo("about") },
        onOpenHallOfFame = { navigateTo("hall_of_fame") },
        onOpenOnboarding = {
            onboardingInitialStep.intValue = 1
            showOnboarding.value = true
        },
        onOpenDiagnosticReport = { navigateTo("diagnostic_report") },
        onOpenAiChatWithPrompt = { prompt ->
            aiChatInitialPrompt.value = prompt
            showAiChat.value = true
        },
        isUnofficialManualOpen = isUnofficialManualOpen,
        showUnofficialDialog = showUnofficialDialog,
        settingsInitialCategory = settingsInitialCategory,
        settingsCategoryNonce = settingsCategoryNonce,
        expandWallpaperOnSettingsOpen = expandWallpaperOnSettingsOpen,
        onOpenWorkerAnalytics = { navigateTo("worker_analytics") },
        workerManagerProtocol = workerManagerProtocol,
        onOpenLicense = { navigateTo("license") },
        onOpenTerms = { navigateTo("terms") },
        currentUpdateInfo = currentUpdateInfo,
        showGithubStarDialog = showGithubStarDialog,
        onboardingInitialStep = onboardingInitialStep,
        aiChatInitialPrompt = aiChatInitialPrompt,
        navigateTo = navigateTo,
        portConflictReport = portConflictReport,
        isPortConflictScanning = isPortConflictScanning,
        isPortConflictResolved = isPortConflictResolved,
    )
    Box(modifier = Modifier.fillMaxSize().background(amoledBackground)) {
        // Content receives this Box's scope, zero padding and a full-size modifier, and draws over
        // the background set just above.
        content.Content(this, PaddingValues(), Modifier.fillMaxSize())
    }
}

/** Where one screen layer sits: its slide (fraction of the width), scale and alpha, animated. */
internal class ScreenTransition(
    val offsetFraction: State<Float>,
    val scale: State<Float>,
    val alpha: State<Float>,
)

/**
 * The shown screen sits in place; a screen under it in the stack (home included) moves a quarter
 * to the left, shrinks and dims; a screen off the stack waits (or leaves) a full width to the right.
 */
@Composable
internal fun rememberScreenTransition(screen: String, screenStack: List<String>): ScreenTransition {
    val current = screenStack.lastOrNull() ?: "home"
    /**
     * For example, with the stack [settings, logs], "logs" is current, "settings" and "home" are
     * below, and "about" is neither, so it waits one full width to the right.
     */
    val below = screen != current && (screen == "home" || screen in screenStack)
    /**
     * One 380 ms tween drives all three values, so the slide, scale and fade start and end
     * together.
     */
    val spec = tween<Float>(380)
    val offset = animateFloatAsState(if (screen == current) 0f else if (below) -0.25f else 1f, spec, label = "$screen-offset")
    val scale = animateFloatAsState(if (below) 0.96f else 1f, spec, label = "$screen-scale")
    val alpha = animateFloatAsState(if (below) 0.6f else 1f, spec, label = "$screen-alpha")
    /**
     * animateFloatAsState hands back the same State on each recomposition, so the wrapper kept per
     * screen still reads the live animated values.
     */
    return remember(screen) { ScreenTransition(offset, scale, alpha) }
}
