/*
 * Composes the app's main screen as a stack of layers drawn in code order, so each later child
 * covers the earlier ones: the optional custom wallpaper and particles, then home, then each
 * pushed screen that appears in activeScreens, then the worker manager sliding from the top, with
 * the AI chat, dialogs, sheets and onboarding drawn over the whole box. All state comes in through
 * the constructor and belongs to the caller; this class reads it and flips some flags, such as the
 * dialog and onboarding switches and the settings category. Per-frame motion is read inside
 * graphicsLayer blocks, so animation changes only redraw the layer. A deep link from the activity
 * is parked in remembered state until the import dialog consumes or clears it.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import com.dornelio.tgproxy.R
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.geometry.Offset
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.PortConflictReport
import com.dornelio.tgproxy.core.ProxyMode
import com.dornelio.tgproxy.core.ReleaseInfo
import com.dornelio.tgproxy.service.ParticleStyle
import com.dornelio.tgproxy.service.PortConflictMonitor
import com.dornelio.tgproxy.service.WallpaperPreset
import com.dornelio.tgproxy.service.crash.CrashReportManager
import com.dornelio.tgproxy.service.crash.CrashReport
import com.dornelio.tgproxy.ui.snake.SnakeGameScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the main screen's content.
// It holds the captured state and callbacks for that content, plus small helpers
// that apply the diagnostic, worker-guide and snake screen transitions to a graphics layer
// and read pending import, crash and migration state.
internal class MainScreenContent(
    private val currentScreen: String,
    private val isWorkerManager: Boolean,
    private val hasCustomWallpaper: Boolean,
    private val customWallpaperImage: WallpaperImage?,
    private val wallpaperParallaxEnabled: State<Boolean>,
    private val isVideoWallpaperPowerSaving: Boolean,
    private val wallpaperParallaxDepth: State<Float>,
    private val tiltOffsetState: State<Offset>,
    private val isUnofficial: Boolean,
    private val app: DornelioApplication,
    private val scope: CoroutineScope,
    private val isWmVisible: MutableState<Boolean>,
    private val workerManagerOpenProgress: Animatable<Float, AnimationVector1D>,
    private val screenStack: SnapshotStateList<String>,
    private val workerManagerSection: MutableState<ManagerSection>,
    private val customWallpaperType: State<String>,
    private val customWallpaperPath: State<String>,
    private val customWallpaperBlur: State<Float>,
    private val customWallpaperDim: State<Float>,
    private val customWallpaperVideoPowerSave: State<Boolean>,
    private val wallpaperShaderSpeed: State<Float>,
    private val showOnboarding: MutableState<Boolean>,
    private val activeScreens: MutableState<Set<String>>,
    private val showAiChat: MutableState<Boolean>,
    private val blurCache: RenderEffectBlurCache,
    private val globalProxyState: ProxyUiState,
    private val activity: MainActivity,
    // Активна ли вкладка VPN
    private val isVpnTabActive: MutableState<Boolean>,
    // Координаты касания
    private val globalTouchPoint: MutableState<Offset>,
    // Параметры фоновых частиц и прозрачность подложки стандартного режима
    private val wallpaperParticlesStyle: State<String>,
    private val wallpaperParticlesCount: State<Int>,
    private val wallpaperParticlesSpeed: State<Float>,
    private val standardBackdropAlpha: State<Float>,
    private val onOpenSettings: () -> Unit,
    private val onOpenLogs: () -> Unit,
    private val onOpenHistory: () -> Unit,
    private val onOpenUpdate: () -> Unit,
    private val onOpenWorkerGuide: () -> Unit,
    private val onOpenWorkerManager: (ProxyMode) -> Unit,
    private val onOpenWorkerManagerSection: (ManagerSection) -> Unit,
    private val onOpenDiagnostics: () -> Unit,
    private val onOpenSpeedTest: () -> Unit,
    private val onOpenVpnMode: () -> Unit,
    private val onOpenAiChat: () -> Unit,
    private val onOpenSnake: () -> Unit,
    private val onOpenTelegramChannel: () -> Unit,
    private val onNavigateBack: () -> Unit,
    private val onOpenAbout: () -> Unit,
    private val onOpenHallOfFame: () -> Unit,
    private val onOpenOnboarding: () -> Unit,
    private val onOpenDiagnosticReport: () -> Unit,
    private val onOpenAiChatWithPrompt: (String) -> Unit,
    private val isUnofficialManualOpen: MutableState<Boolean>,
    private val showUnofficialDialog: MutableState<Boolean>,
    private val settingsInitialCategory: MutableState<SettingsCategory>,
    private val settingsCategoryNonce: MutableIntState,
    private val expandWallpaperOnSettingsOpen: MutableState<Boolean>,
    private val onOpenWorkerAnalytics: () -> Unit,
    private val workerManagerProtocol: MutableState<ProxyMode>,
    private val onOpenLicense: () -> Unit,
    private val onOpenTerms: () -> Unit,
    private val currentUpdateInfo: State<ReleaseInfo?>,
    private val showGithubStarDialog: MutableState<Boolean>,
    private val onboardingInitialStep: MutableIntState,
    private val aiChatInitialPrompt: MutableState<String?>,
    private val navigateTo: (String) -> Unit,
    private val portConflictReport: State<PortConflictReport?>,
    private val isPortConflictScanning: State<Boolean>,
    private val isPortConflictResolved: State<Boolean>
) {

    /**
     * Draws the layers: the wallpaper, home (with the worker-manager pull-down), each mounted
     * screen with its transition, and the overlays this screen owns (onboarding, deep-link import).
     */
    @Composable
    fun Content(boxScope: BoxScope, padding: PaddingValues, modifier: Modifier) {
        // Read once per composition and passed down as a plain Boolean, so every layer below blurs
        // from the same snapshot of whether any bottom sheet is open.
        val isSheetOpen = BottomSheetStateTracker.isAnySheetOpen
        // Holds the name and domain of a shared worker between the deep-link callback and the
        // import dialog; null means no dialog is shown.
        val pendingImportWorker = remember { mutableStateOf<Pair<String, String>?>(null) }
        // A shared worker link: dornelio://import-worker?name=...&domain=...
        DisposableEffect(activity) {
            // The handler is installed when the effect starts and again whenever activity changes;
            // it only records the request, and the import dialog further down reacts to it.
            activity.onDeepLinkReceived = { uri ->
                val domain = uri.getQueryParameter("domain")
                if (uri.host == "import-worker" && !domain.isNullOrBlank()) {
                    // A link without a name still qualifies and is stored with an empty name, for
                    // example name absent and domain x gives the pair ("", "x"); a blank or
                    // missing domain, or any other host, is ignored.
                    setPendingImportWorker(pendingImportWorker, (uri.getQueryParameter("name") ?: "") to domain)
                }
            }
            // The DisposableEffect block must end by returning a disposal result; this object is
            // what runs when activity changes or the content leaves composition.
            DeepLinkReceiverDisposable(activity)
        }
        // Home's transition values come from its place in screenStack, just like any pushed
        // screen, so home can scale, fade and shift while another screen covers it.
        val home = rememberScreenTransition("home", screenStack)
        BoxWithConstraints(modifier = modifier) {
            // Layer offsets and the pull-down thresholds are measured in these pixel bounds of the
            // box, not in the size of the window.
            val widthPx = constraints.maxWidth.toFloat()
            val heightPx = constraints.maxHeight.toFloat()
            // Parallax is applied inside graphicsLayer, so tilt changes move the wallpaper without
            // recomposing CustomWallpaperBackground.
            if (hasCustomWallpaper) {
                CustomWallpaperBackground(
                    wallpaperType = customWallpaperType.value,
                    wallpaperPath = customWallpaperPath.value,
                    image = customWallpaperImage,
                    blurDp = customWallpaperBlur.value,
                    dim = customWallpaperDim.value,
                    powerSaveEnabled = customWallpaperVideoPowerSave.value,
                    shaderSpeed = wallpaperShaderSpeed.value,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        // The helper receives the layer scope itself (this) and sets the wallpaper
                        // transform from tilt, depth and the power-saving flag.
                        MainActivityScreenAnimations.onWallpaperParallax(
                            isVideoWallpaperPowerSaving, tiltOffsetState, wallpaperParallaxEnabled, wallpaperParallaxDepth, this
                        )
                    },
                )
            }
            // The wallpaper particles over the wallpaper; the style is "none" while their switch is off.
            if (wallpaperParticlesStyle.value != "none") {
                // Any style other than "none" draws particles; only the SNOW name makes them fall,
                // and the size scale is collected here from its own preference flow.
                CyberParticlesOverlay(
                    modifier = Modifier.fillMaxSize().testTag("wallpaper_particles"),
                    particleCount = wallpaperParticlesCount.value,
                    speed = wallpaperParticlesSpeed.value,
                    sizeScale = app.prefsManager.wallpaperParticlesSizeFlow.collectAsState().value,
                    falling = wallpaperParticlesStyle.value == ParticleStyle.SNOW.name,
                )
            }
            // Home; a pull down on it opens the worker manager.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Home's transform is computed from the worker-manager open progress as
                        // well as its own transition, together with the blur inputs, so pulling
                        // the manager down can also change home.
                        MainActivityScreenAnimations.applyHomeLayer(
                            workerManagerOpenProgress, currentScreen, isSheetOpen, home.scale, home.alpha,
                            widthPx, home.offsetFraction, blurCache, showOnboarding, showAiChat, this,
                        )
                    }
                    .pointerInput(currentScreen) {
                        // The key makes the gesture coroutine restart whenever currentScreen
                        // changes; on any screen but home it ends at once, so the pull-down only
                        // works on home.
                        if (currentScreen != "home") return@pointerInput
                        // Sum of vertical movement for the current drag in pixels, where downward
                        // movement is positive; it is reset at each drag start so a new drag never
                        // continues the previous total.
                        var totalDragY = 0f
                        // On release the accumulated distance decides whether the manager settles
                        // open or closed, using heightPx and the shared progress animation.
                        detectVerticalDragGestures(
                            onDragStart = { totalDragY = 0f },
                            onDragEnd = {
                                MainActivityScreenAnimations.onWorkerManagerSettleDrag(
                                    heightPx, screenStack, scope, workerManagerSection, isWmVisible,
                                    workerManagerOpenProgress, totalDragY,
                                )
                            },
                        ) { _, dy ->
                            totalDragY += dy
                            // Every drag step passes the running total, not just the step delta,
                            // so the progress follows the finger from where the drag began.
                            MainActivityScreenAnimations.onWorkerManagerDrag(heightPx, scope, isWmVisible, workerManagerOpenProgress, totalDragY)
                        }
                    },
            ) {
                // Home only takes input while it is the current screen and onboarding is hidden,
                // which keeps covered or blocked home content from reacting to taps.
                HomeScreen(
                    app = app,
                    padding = padding,
                    isInteractive = currentScreen == "home" && !showOnboarding.value,
                    isVpnTabActive = isVpnTabActive,
                    onOpenSettings = onOpenSettings,
                    onOpenLogs = onOpenLogs,
                    onOpenHistory = onOpenHistory,
                    onOpenUpdate = onOpenUpdate,
                    onOpenWorkerManager = onOpenWorkerManager,
                    onOpenWorkerManagerSection = onOpenWorkerManagerSection,
                    onOpenDiagnostics = onOpenDiagnostics,
                    onOpenSpeedTest = onOpenSpeedTest,
                    onOpenAiChat = onOpenAiChat,
                    onOpenSnake = onOpenSnake,
                    onOpenTelegramChannel = onOpenTelegramChannel,
                    updateInfo = currentUpdateInfo,
                )
            }
            // Settings is the first pushed layer, so every screen composed after it in this box
            // draws over it.
            ScreenLayer("settings", widthPx, isSheetOpen) {
                // Going back resets expandWallpaper first, so a later plain visit to settings does
                // not open the wallpaper section again.
                SettingsScreen(
                    initialCategory = settingsInitialCategory.value,
                    categoryNonce = settingsCategoryNonce.intValue,
                    onNavigateBack = { expandWallpaperOnSettingsOpen.value = false; onNavigateBack() },
                    onOpenAbout = onOpenAbout,
                    expandWallpaper = expandWallpaperOnSettingsOpen.value,
                    onOpenAiChat = onOpenAiChatWithPrompt,
                )
            }
            // Snake is composed directly instead of through ScreenLayer, but its transform is the
            // same: offset times width, uniform scale, alpha and the shared blur rule.
            if ("snake" in activeScreens.value) {
                // Called only while snake is mounted, so its transition state exists only for that
                // time.
                val snake = rememberScreenTransition("snake", screenStack)
                Box(Modifier.fillMaxSize().graphicsLayer {
                    snakeLayer(widthPx, snake.offsetFraction, snake.scale, snake.alpha, isSheetOpen, blurCache, showOnboarding, showAiChat)
                }) { SnakeGameScreen(onBack = onNavigateBack) }
            }
            // Each of these layers is composed only while its name is in activeScreens and closes
            // through the shared onNavigateBack.
            ScreenLayer("logs", widthPx, isSheetOpen) { LogsScreen(onBack = onNavigateBack) }
            ScreenLayer("history", widthPx, isSheetOpen) { HistoryScreen(onBack = onNavigateBack) }
            ScreenLayer("diagnostics", widthPx, isSheetOpen) { NetworkDiagnosticScreen(onBack = onNavigateBack, onOpenReport = onOpenDiagnosticReport) }
            ScreenLayer("diagnostic_report", widthPx, isSheetOpen) { DiagnosticReportScreen(onBack = onNavigateBack) }
            ScreenLayer("speed_test", widthPx, isSheetOpen) { TunnelSpeedTestScreen(onBack = onNavigateBack) }
            // About opens update, Telegram channel and hall of fame: they are drawn over it.
            ScreenLayer("about", widthPx, isSheetOpen) {
                AboutScreen(
                    onBack = onNavigateBack,
                    onOpenUpdate = onOpenUpdate,
                    onOpenHallOfFame = onOpenHallOfFame,
                    onOpenTelegramChannel = onOpenTelegramChannel,
                    onOpenUnofficialInfo = { isUnofficialManualOpen.value = true },
                )
            }
            // Update, Telegram channel and hall of fame come after about in this box, which is why
            // they cover it when opened from there.
            ScreenLayer("update", widthPx, isSheetOpen) { UpdateScreen(onBack = onNavigateBack) }
            ScreenLayer("telegram_channel", widthPx, isSheetOpen) { TelegramChannelScreen(onBack = onNavigateBack) }
            ScreenLayer("hall_of_fame", widthPx, isSheetOpen) { HallOfFameScreen(onBack = onNavigateBack) }
            // The worker manager slides down from the top as the pull-down (or a tap) opens it.
            if (isWmVisible.value) {
                // Progress runs from 0 (closed) to 1 (open); with heightPx 2000, progress 0 gives
                // -2000 (fully above the screen), 0.5 gives -1000 and 1 gives 0, so the manager
                // slides down from the top edge.
                Box(Modifier.fillMaxSize().graphicsLayer { translationY = (workerManagerOpenProgress.value - 1f) * heightPx }) {
                    // The section and protocol are shared mutable state, so choices made here stay
                    // visible to the pull-down and to the import flow further down.
                    WorkerManagerScreen(workerManagerSection, workerManagerProtocol, onClose = onNavigateBack, onOpenGuide = onOpenWorkerGuide, onOpenAnalytics = onOpenWorkerAnalytics)
                }
            }
            // The worker manager opens the guide and the analytics: they are drawn over it.
            ScreenLayer("worker_guide", widthPx, isSheetOpen) { WorkerGuideScreen(onBack = onNavigateBack) }
            // Analytics is the last layer in the box, so it draws above the worker manager and
            // every other pushed screen.
            ScreenLayer("worker_analytics", widthPx, isSheetOpen) { WorkerAnalyticsScreen(onBack = onNavigateBack) }
        }
        // The AI chat sits outside the sized box, over every layer; while it is shown, the screen
        // layers switch on their blur.
        AnimatedVisibility(showAiChat.value) { AiChatOverlay(showAiChat, aiChatInitialPrompt) }
        // Either flag shows the dialog, the automatic one or the manual one opened from about, so
        // both are cleared together, otherwise the other flag would keep it on screen.
        if (showUnofficialDialog.value || isUnofficialManualOpen.value) {
            // Downloading the official build clears both flags before opening update, so the
            // dialog does not stay over the update screen.
            UnofficialBuildDialog(
                onDismiss = {
                    showUnofficialDialog.value = false
                    isUnofficialManualOpen.value = false
                },
                onDownloadOfficial = {
                    showUnofficialDialog.value = false
                    isUnofficialManualOpen.value = false
                    onOpenUpdate()
                },
            )
        }
        // The sheet lives exactly while the report is non-null; switching ports and rechecking run
        // in the coroutine scope, so the sheet stays composable while they work.
        portConflictReport.value?.let { report ->
            PortConflictSheet(
                report = report,
                isScanning = isPortConflictScanning.value,
                isResolved = isPortConflictResolved.value,
                onSwitchPorts = { scope.launch { switchConflictingPortsAndToast(activity) } },
                onRecheck = { scope.launch { activity.recheckPortConflict() } },
                onDismiss = { PortConflictMonitor.dismiss() },
            )
        }
        // Collecting here subscribes the content, so a new pending crash shows the sheet without
        // any other trigger.
        val pendingCrashState = CrashReportManager.pendingCrashFlow.collectAsState()
        // The sheet closes only when the manager clears the pending crash, which brings the
        // collected value back to null.
        pendingCrash(pendingCrashState)?.let { report ->
            CrashReportSheet(report = report, onDismiss = { CrashReportManager.clearPendingCrash(activity) })
        }
        // The wallpaper migration kept the user's own photo or video as a preset: restore it, pick another, or keep black.
        val pendingMigratedPresetState = app.prefsManager.pendingMigratedWallpaperPresetFlow.collectAsState()
        // The migration sheet is shown while a pending preset exists; each of its actions is
        // expected to end that state, either by applying the preset or by dismissing the notice.
        pendingMigratedWallpaperPreset(pendingMigratedPresetState)?.let { preset ->
            CustomWallpaperMigratedSheet(
                preset = preset,
                onRestoreMyBackground = { scope.launch { applyMigratedPreset(app, preset) } },
                onOpenWallpaperSettings = {
                    app.prefsManager.dismissPendingMigratedWallpaperNotice()
                    settingsInitialCategory.value = SettingsCategory.SYSTEM
                    settingsCategoryNonce.intValue++
                    expandWallpaperOnSettingsOpen.value = true
                    navigateTo("settings")
                },
                onKeepBlackAndDismiss = { app.prefsManager.dismissPendingMigratedWallpaperNotice() },
            )
        }
        // Destructuring gives the name and domain stored by the deep-link handler; clearing the
        // pair to null removes the dialog.
        pendingImportWorker(pendingImportWorker)?.let { (name, domain) ->
            ImportWorkerDialog(
                name = name,
                domain = domain,
                onDismiss = { setPendingImportWorker(pendingImportWorker, null) },
                onImport = { finalName, cleanDomain ->
                    val added = app.prefsManager.addCustomWorker(finalName, cleanDomain, enabled = true)
                    added.onSuccess { app.prefsManager.setActiveWorkerId(it.id, workerManagerProtocol.value) }
                    val message = if (added.isSuccess) R.string.worker_imported_activated else R.string.worker_import_error
                    android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show()
                    setPendingImportWorker(pendingImportWorker, null)
                },
            )
        }
        // Onboarding is composed last and so covers every layer and overlay above; onFinish saves
        // completion before hiding it, so it is not shown again on the next launch.
        if (showOnboarding.value) {
            // The step is shared mutable state owned by the caller, so the place reached in
            // onboarding survives this composable leaving composition.
            OnboardingScreen(
                app = app,
                step = onboardingInitialStep,
                onFinish = {
                    app.prefsManager.isOnboardingCompleted = true
                    showOnboarding.value = false
                },
            )
        }
    }


    /** One pushed screen while it is mounted: it slides, scales and fades by its place in the stack. */
    @Composable
    private fun ScreenLayer(screen: String, widthPx: Float, isSheetOpen: Boolean, content: @Composable () -> Unit) {
        // An unmounted screen is not composed at all, so its transition state and content are
        // created again the next time it is mounted.
        if (screen !in activeScreens.value) return
        // Each screen's offset, scale and alpha are derived from its name and its place in
        // screenStack.
        val t = rememberScreenTransition(screen, screenStack)
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                // Offset is a fraction of the box width: 1.0 with widthPx 1080 moves the layer
                // 1080 px, fully past the right edge, and 0 leaves it in place.
                translationX = t.offsetFraction.value * widthPx
                scaleX = t.scale.value
                scaleY = t.scale.value
                alpha = t.alpha.value
                // Onboarding, the AI chat or any open sheet blurs the layer behind them; null
                // removes a blur set on an earlier frame.
                renderEffect = if (showOnboarding.value || showAiChat.value || isSheetOpen) blurCache.getBlurEffect(1.0f) else null
            },
        ) { content() }
    }

// The layer helpers are GraphicsLayerScope extensions, so they run inside a graphicsLayer block
// and set the transform directly, without recomposition.
companion object {
        /** Применяет анимированную трансформацию к слою Диагностики (без переотрисовки Main) */
        private fun androidx.compose.ui.graphics.GraphicsLayerScope.diagnosticReportLayer(
            widthPx: Float,
            diagnosticReportOffsetFraction: State<Float>,
            diagnosticReportScale: State<Float>,
            diagnosticReportAlpha: State<Float>,
            isSheetOpen: Boolean,
            blurCache: RenderEffectBlurCache,
            showOnboarding: MutableState<Boolean>,
            showAiChat: MutableState<Boolean>
        ) {
            // The same math as ScreenLayer: the offset fraction scaled to pixels, one scale for
            // both axes, and alpha taken as is.
            translationX = diagnosticReportOffsetFraction.value * widthPx
            scaleX = diagnosticReportScale.value
            scaleY = diagnosticReportScale.value
            alpha = diagnosticReportAlpha.value
            // Both branches write renderEffect on every call, so a blur left from an earlier frame
            // is cleared once all three conditions are false.
            if (showOnboarding.value || showAiChat.value || isSheetOpen) {
                renderEffect = blurCache.getBlurEffect(1.0f)
            } else {
                renderEffect = null
            }
        }

        /** Применяет анимированную трансформацию к слою Гайда (без переотрисовки Main) */
        private fun androidx.compose.ui.graphics.GraphicsLayerScope.workerGuideLayer(
            widthPx: Float,
            workerGuideOffsetFraction: State<Float>,
            workerGuideScale: State<Float>,
            workerGuideAlpha: State<Float>,
            isSheetOpen: Boolean,
            blurCache: RenderEffectBlurCache,
            showOnboarding: MutableState<Boolean>,
            showAiChat: MutableState<Boolean>
        ) {
            // Offset, scale and alpha are copied from the guide's transition states; for example,
            // offset 0.25 with widthPx 800 gives a 200 px shift.
            translationX = workerGuideOffsetFraction.value * widthPx
            scaleX = workerGuideScale.value
            scaleY = workerGuideScale.value
            alpha = workerGuideAlpha.value
            if (showOnboarding.value || showAiChat.value || isSheetOpen) {
                renderEffect = blurCache.getBlurEffect(1.0f)
            } else {
                renderEffect = null
            }
        }

        /** Применяет анимированную трансформацию к слою Змейки (без переотрисовки Main) */
        private fun androidx.compose.ui.graphics.GraphicsLayerScope.snakeLayer(
            widthPx: Float,
            snakeOffsetFraction: State<Float>,
            snakeScale: State<Float>,
            snakeAlpha: State<Float>,
            isSheetOpen: Boolean,
            blurCache: RenderEffectBlurCache,
            showOnboarding: MutableState<Boolean>,
            showAiChat: MutableState<Boolean>
        ) {
            // Called from the snake layer's graphicsLayer block, so these state reads redraw only
            // that layer when the snake transition changes.
            translationX = snakeOffsetFraction.value * widthPx
            scaleX = snakeScale.value
            scaleY = snakeScale.value
            alpha = snakeAlpha.value
            if (showOnboarding.value || showAiChat.value || isSheetOpen) {
                renderEffect = blurCache.getBlurEffect(1.0f)
            } else {
                renderEffect = null
            }
        }

        /** Воркер, ожидающий импорта */
        private fun pendingImportWorker(
            pendingImportWorker: MutableState<Pair<String, String>?>
        ): Pair<String, String>? = pendingImportWorker.value

        /**
         * Writing null closes the import dialog; writing a pair opens it, and a second link
         * replaces the first pair before it is handled.
         */
        private fun setPendingImportWorker(
            pendingImportWorker: MutableState<Pair<String, String>?>,
            pair: Pair<String, String>?
        ) {
            // A plain state write: the import dialog read in Content picks up the new value at the
            // next recomposition.
            pendingImportWorker.value = pair
        }

        /** Отчёт о сбое, ожидающий показа */
        private fun pendingCrash(pendingCrash: State<CrashReport?>): CrashReport? = pendingCrash.value

        /** Перенесённый пресет обоев, ожидающий применения */
        private fun pendingMigratedWallpaperPreset(
            pendingMigratedWallpaperPreset: State<WallpaperPreset?>
        ): WallpaperPreset? = pendingMigratedWallpaperPreset.value
}
}
