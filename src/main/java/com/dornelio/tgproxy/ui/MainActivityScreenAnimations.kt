/*
 * Turns drag distances and shared Compose state into the worker manager sheet's open progress and
 * each screen layer's transform, alpha and blur. Drag handlers push a 0 to 1 progress into
 * workerManagerOpenProgress and keep "worker_manager" on top of screenStack while the sheet is
 * open. The graphics-layer functions then read that same progress to shrink, fade and blur the
 * home layer and the worker manager backdrop. Blur effects always come from the caller's
 * RenderEffectBlurCache. The logs and history layers ignore the progress and blur only under
 * onboarding, AI chat or an open sheet.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.core.ProxyMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drag and settle handlers for the worker manager sheet, and the graphics-layer updates for
// the wallpaper parallax and the home, logs and history screens with their blur effects.
internal object MainActivityScreenAnimations {

    /**
     * Tracks a live downward drag: progress is the drag over 28% of heightPx, clamped to 0..1.
     * With heightPx 2000, maxDrag is 560, so a 280 px drag snaps progress to 0.5.
     */
    internal fun onWorkerManagerDrag(
        heightPx: Float,
        scope: CoroutineScope,
        isWmVisible: MutableState<Boolean>,
        workerManagerOpenProgress: Animatable<Float, AnimationVector1D>,
        totalDragY: Float
    ) {
        if (totalDragY > 0) {
            isWmVisible.value = true
            val maxDrag = heightPx * 0.28f
            val progress = (totalDragY / maxDrag).coerceIn(0f, 1f)
            scope.launch { workerManagerOpenProgress.snapTo(progress) }
        } else {
            // An upward or zero drag closes the progress but leaves isWmVisible as it was, so the
            // settle handler decides whether to hide the sheet.
            scope.launch { workerManagerOpenProgress.snapTo(0f) }
        }
    }

    /**
     * Settles a finished drag using the same 28% scale. Progress above 0.08 opens the sheet fully;
     * with heightPx 2000 that needs a drag of more than 44.8 px. Anything less, or any upward
     * drag, closes it.
     */
    internal fun onWorkerManagerSettleDrag(
        heightPx: Float,
        screenStack: SnapshotStateList<String>,
        scope: CoroutineScope,
        workerManagerSection: MutableState<ManagerSection>,
        isWmVisible: MutableState<Boolean>,
        workerManagerOpenProgress: Animatable<Float, AnimationVector1D>,
        totalDragY: Float
    ) {
        if (totalDragY > 0) {
            val maxDrag = heightPx * 0.28f
            val progress = (totalDragY / maxDrag).coerceIn(0f, 1f)
            if (progress > 0.08f) {
                workerManagerSection.value = ManagerSection.WORKERS
                // The top-of-stack check keeps repeated settles from pushing duplicate
                // "worker_manager" entries.
                if (screenStack.lastOrNull() != "worker_manager") {
                    screenStack.add("worker_manager")
                }
                isWmVisible.value = true
                scope.launch { workerManagerOpenProgress.animateTo(1f) }
            } else {
                // The stack is popped only when the sheet is its top entry, so another screen
                // pushed above it is left alone.
                if (screenStack.lastOrNull() == "worker_manager") {
                    screenStack.removeAt(screenStack.size - 1)
                }
                scope.launch {
                    workerManagerOpenProgress.animateTo(0f)
                    // This is checked again after the close animation, because a new drag may have
                    // pushed the sheet back during it. The sheet is hidden only if it is still
                    // gone.
                    if (screenStack.lastOrNull() != "worker_manager") {
                        isWmVisible.value = false
                    }
                }
            }
        } else {
            if (screenStack.lastOrNull() == "worker_manager") {
                screenStack.removeAt(screenStack.size - 1)
            }
            scope.launch {
                workerManagerOpenProgress.animateTo(0f)
                if (screenStack.lastOrNull() != "worker_manager") {
                    isWmVisible.value = false
                }
            }
        }
    }

    /**
     * Applies parallax only when enabled and the video wallpaper is not power saving; otherwise
     * the layer is left untouched. Scale is 1 + 0.08 × depth, so a depth of 0.5 gives 1.04. The
     * layer moves opposite to the tilt by 14 dp per unit.
     */
    internal fun onWallpaperParallax(
        isVideoWallpaperPowerSaving: Boolean,
        tiltOffsetState: State<Offset>,
        wallpaperParallaxEnabled: State<Boolean>,
        wallpaperParallaxDepth: State<Float>,
        graphicsLayer: GraphicsLayerScope
    ) {
        if (wallpaperParallaxEnabled.value && !isVideoWallpaperPowerSaving) {
            val depth = wallpaperParallaxDepth.value
            val scaleMult = 1f + (depth * 0.08f)
            graphicsLayer.scaleX = scaleMult
            graphicsLayer.scaleY = scaleMult
            val tilt = tiltOffsetState.value
            graphicsLayer.translationX = -tilt.x * with(graphicsLayer) { 14.dp.toPx() }
            graphicsLayer.translationY = -tilt.y * with(graphicsLayer) { 14.dp.toPx() }
        }
    }

    internal fun sheetBackdropAlpha(sheetBackdropAlpha: State<Float>): Float {
        return sheetBackdropAlpha.value
    }

    /**
     * Effective progress is forced to 1 whenever the screen is neither home nor the worker
     * manager, or onboarding, AI chat or a sheet is showing. Otherwise it follows the sheet's open
     * progress.
     */
    internal fun applyWorkerManagerBlur(
        workerManagerOpenProgress: Animatable<Float, AnimationVector1D>,
        currentScreen: String,
        isSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        graphicsLayer: GraphicsLayerScope
    ) {
        val wmP = workerManagerOpenProgress.value
        val isInteractiveWm = currentScreen == "home" || currentScreen == "worker_manager"
        val isNonHomeOverlay = !isInteractiveWm || showOnboarding.value || showAiChat.value || isSheetOpen
        val effectiveProgress = if (isNonHomeOverlay) 1f else wmP

        val blurEffectObj: RenderEffect? = blurCache.getBlurEffect(effectiveProgress)
        // Offscreen compositing is used only while a blur effect exists; a null effect falls back
        // to Auto.
        graphicsLayer.compositingStrategy = if (blurEffectObj != null) CompositingStrategy.Offscreen else CompositingStrategy.Auto
        graphicsLayer.renderEffect = blurEffectObj
    }

    internal fun isSocks5(isSocks5: State<Boolean>): Boolean {
        return isSocks5.value
    }

    internal fun proxyMode(proxyMode: State<ProxyMode>): ProxyMode {
        return proxyMode.value
    }

    internal fun aiPauseParticles(aiPauseParticles: State<Boolean>): Boolean {
        return aiPauseParticles.value
    }

    /**
     * Returns a shift in the same direction as the tilt, up to 24 dp per unit of tilt. It returns
     * Offset.Zero when parallax is off or the video wallpaper is power saving.
     */
    internal fun tiltParallaxOffset(
        isVideoWallpaperPowerSaving: Boolean,
        tiltOffsetState: State<Offset>,
        density: Density,
        wallpaperParallaxEnabled: State<Boolean>
    ): Offset {
        if (wallpaperParallaxEnabled.value && !isVideoWallpaperPowerSaving) {
            val tilt = tiltOffsetState.value
            val maxShift = with(density) { 24.dp.toPx() }
            return Offset(tilt.x * maxShift, tilt.y * maxShift)
        }
        return Offset.Zero
    }

    /**
     * On home or the worker manager with no overlay, the layer follows the sheet progress
     * directly. A progress of 1 gives scale 0.96 and alpha 0.75. In every other case it uses the
     * animated homeScale and homeAlpha values.
     */
    internal fun applyHomeLayer(
        workerManagerOpenProgress: Animatable<Float, AnimationVector1D>,
        currentScreen: String,
        isSheetOpen: Boolean,
        homeScale: State<Float>,
        homeAlpha: State<Float>,
        widthPx: Float,
        homeOffsetFraction: State<Float>,
        blurCache: RenderEffectBlurCache,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        graphicsLayer: GraphicsLayerScope
    ) {
        val wmP = workerManagerOpenProgress.value
        val isHomeOrWm = currentScreen == "home" || currentScreen == "worker_manager"
        val isInteractiveWm = isHomeOrWm && !showOnboarding.value && !showAiChat.value && !isSheetOpen
        val baseScale = homeScale.value
        val baseAlpha = homeAlpha.value
        val scale = if (isInteractiveWm) 1f - 0.04f * wmP else baseScale
        val alpha = if (isInteractiveWm) 1f - 0.25f * wmP else baseAlpha
        graphicsLayer.translationX = widthPx * homeOffsetFraction.value
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
        graphicsLayer.alpha = alpha
        // Blur tracks the sheet progress while interactive. Otherwise it is full on any non-home
        // screen or under any overlay, and 0 only on plain home.
        val targetBlur = if (isInteractiveWm) wmP else when {
            currentScreen != "home" -> 1f
            showOnboarding.value || showAiChat.value || isSheetOpen -> 1f
            else -> 0f
        }
        graphicsLayer.renderEffect = blurCache.getBlurEffect(targetBlur)
    }

    /**
     * Slides, scales and fades the logs layer from its animated states. It blurs fully only under
     * onboarding, AI chat or an open sheet, never from worker manager progress. It does not change
     * compositingStrategy.
     */
    internal fun applyLogsLayer(
        widthPx: Float,
        logsOffsetFraction: State<Float>,
        logsScale: State<Float>,
        logsAlpha: State<Float>,
        isSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        graphicsLayer: GraphicsLayerScope
    ) {
        graphicsLayer.translationX = widthPx * logsOffsetFraction.value
        graphicsLayer.scaleX = logsScale.value
        graphicsLayer.scaleY = logsScale.value
        graphicsLayer.alpha = logsAlpha.value
        val isNonHomeOverlay = showOnboarding.value || showAiChat.value || isSheetOpen
        graphicsLayer.renderEffect = if (isNonHomeOverlay) {
            blurCache.getBlurEffect(1f)
        } else {
            null
        }
    }

    /**
     * Applies the same rules as applyLogsLayer, driven by the history offset, scale and alpha
     * states.
     */
    internal fun applyHistoryLayer(
        widthPx: Float,
        historyOffsetFraction: State<Float>,
        historyScale: State<Float>,
        historyAlpha: State<Float>,
        isSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        graphicsLayer: GraphicsLayerScope
    ) {
        graphicsLayer.translationX = widthPx * historyOffsetFraction.value
        graphicsLayer.scaleX = historyScale.value
        graphicsLayer.scaleY = historyScale.value
        graphicsLayer.alpha = historyAlpha.value
        val isNonHomeOverlay = showOnboarding.value || showAiChat.value || isSheetOpen
        graphicsLayer.renderEffect = if (isNonHomeOverlay) {
            blurCache.getBlurEffect(1f)
        } else {
            null
        }
    }
}
