package com.dornelio.tgproxy.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.dornelio.tgproxy.ui.theme.amoledBackground
import java.util.function.Consumer

/**
 * Walks the View hierarchy from [view] up to find the Dialog window via [DialogWindowProvider].
 *
 * @return the Dialog window, or `null` if [view] is not hosted inside a Dialog.
 */
fun findDialogWindow(view: View): Window? {
    // Starts at the parent, so the view itself is never tested; the first DialogWindowProvider
    // found upward wins.
    var current = view.parent
    while (current != null) {
        if (current is DialogWindowProvider) return current.window
        current = current.parent
    }
    return null
}


/**
 * DornelioAtmosphere Liquid Glass: Observes the system cross-window blur state.
 *
 * ### Strategy
 * 1. **Dialog window** (via [DialogWindowProvider]):
 *    - [WindowCompat.setDecorFitsSystemWindows] → `false` (edge-to-edge).
 *    - `MATCH_PARENT` on both axes so the window covers the full display.
 *    - Transparent window background and `FLAG_DIM_BEHIND`.
 *    - On Android 12+, `FLAG_BLUR_BEHIND` is toggled based on
 *      [WindowManager.isCrossWindowBlurEnabled] and its change listener; the dim amount
 *      switches between a light wash (blur active) and a heavier dim (blur unavailable).
 *    - Below Android 12 only a heavy dim is applied.
 *
 * 2. **Root window fallback** (no Dialog provider present): [applyRootBlur] updates the
 *    root view's window layout params via [WindowManager.updateViewLayout], posted to the
 *    root view.
 *
 * @param blurRadiusPx Blur radius in pixels (default 60 px).
 * @return `true` if cross-window blur is currently active.
 */
@Composable
fun rememberDialogBlurState(blurRadiusPx: Int = 60): Boolean {
    val view = LocalView.current
    val isBlurActive = remember { mutableStateOf(false) }

    // Keyed on view: a new host view disposes the old listener and re-runs the window setup
    // against the new window.
    DisposableEffect(view) {
        val dialogWindow = findDialogWindow(view)

        if (dialogWindow != null) {
            // ── Dialog path ──────────────────────────────────────────────────────────
            try {
                // Content is laid out behind the system bars, so the full-size scrim also covers
                // the status and navigation bars.
                WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
                dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Transparent window background so the blurred content behind shows through.
                dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Dim behind the window so setDimAmount takes effect.
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

                // FLAG_BLUR_BEHIND, blurBehindRadius and the cross-window blur listener all need
                // API 31, so older versions only dim.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // May be null; then the initial state is false and no listener is registered,
                    // so the window stays on the 0.65 dim.
                    val wm = view.context.getSystemService(WindowManager::class.java)

                    /**
                     * Applies or removes [WindowManager.LayoutParams.FLAG_BLUR_BEHIND] on the Dialog window.
                     *
                     * @param enabled `true` = apply blur; `false` = clear blur.
                     */
                    fun applyDialogBlur(enabled: Boolean) {
                        if (enabled) {
                            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                            // The radius only reaches the window manager when attributes is
                            // assigned back to the window.
                            val params = dialogWindow.attributes
                            params.blurBehindRadius = blurRadiusPx
                            dialogWindow.attributes = params
                            // The dim amounts are 0.35 with blur, 0.65 without, and 0.70 below
                            // Android 12; the scrim alpha in DialogBackdropBox is separate.
                            dialogWindow.setDimAmount(0.35f)
                            isBlurActive.value = true
                        } else {
                            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                            dialogWindow.setDimAmount(0.65f)
                            isBlurActive.value = false
                        }
                    }

                    // ── Capture current blur state ───────────────────────────────────────
                    val initialBlurEnabled = wm?.isCrossWindowBlurEnabled ?: false

                    // ── Apply immediately ────────────────────────────────────────────────
                    applyDialogBlur(initialBlurEnabled)

                    // ── Follow later changes of the system blur state ────────────────────
                    val blurListener = Consumer<Boolean> { blurEnabled ->
                        applyDialogBlur(blurEnabled)
                    }
                    wm?.addCrossWindowBlurEnabledListener(blurListener)

                    // Every DisposableEffect path must end in onDispose, so each branch below has
                    // its own, even an empty one.
                    onDispose {
                        // Remove the listener once this blur context is discarded.
                        try { wm?.removeCrossWindowBlurEnabledListener(blurListener) } catch (_: Exception) {}
                    }
                } else {
                    // Android 11 and below: use heavy dimming (no compositor blur available)
                    dialogWindow.setDimAmount(0.70f)
                    // Stays false, so DialogBackdropBox draws its 0.50 scrim.
                    isBlurActive.value = false
                    onDispose { }
                }
            } catch (e: Exception) {
                // A failure in the window setup leaves the dialog without blur or listener.
                onDispose { }
            }
        } else {
            // ── Root window fallback (content not in a Dialog Composition) ──────────────
            val rootView = view.rootView
            val windowManager = view.context.getSystemService(WindowManager::class.java)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && windowManager != null) {
                // Read once here; later changes arrive only through rootBlurListener.
                val initialState = windowManager.isCrossWindowBlurEnabled
                // Applied on the root view's message queue.
                rootView.post { applyRootBlur(rootView, blurRadiusPx, windowManager, isBlurActive, initialState) }

                // Listener updates are also posted, so they queue behind the initial apply and
                // reach updateViewLayout in the order they arrive.
                val rootBlurListener = Consumer<Boolean> { blurEnabled ->
                    rootView.post { applyRootBlur(rootView, blurRadiusPx, windowManager, isBlurActive, blurEnabled) }
                }
                // If registration fails, only the initial state is ever applied.
                try { windowManager.addCrossWindowBlurEnabledListener(rootBlurListener) } catch (_: Exception) {}

                onDispose {
                    try { windowManager.removeCrossWindowBlurEnabledListener(rootBlurListener) } catch (_: Exception) {}
                }
            } else {
                onDispose { }
            }
        }
    }
    // Reading the state here makes the caller recompose when a listener flips it. Effects run
    // after composition, so the first frame always sees false.
    return isBlurActive.value
}

/**
 * Applies or removes FLAG_BLUR_BEHIND on the root window of [rootView] via [WindowManager.updateViewLayout].
 *
 * Does nothing if the root view's layout params are not [WindowManager.LayoutParams].
 */
private fun applyRootBlur(
    rootView: View,
    blurRadiusPx: Int,
    windowManager: WindowManager,
    isBlurActive: MutableState<Boolean>,
    enabled: Boolean
) {
    try {
        // Only a window's root view carries WindowManager.LayoutParams; any other view, or null
        // params, makes this a no-op.
        val lp = rootView.layoutParams as? WindowManager.LayoutParams ?: return

        if (enabled) {
            // Enable: add blur and dim flags + radius + dim amount.
            lp.flags = lp.flags or
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND or
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
            lp.blurBehindRadius = blurRadiusPx
            lp.dimAmount = 0.35f   // Light wash: combined with blur, this produces the frosted-glass effect
            windowManager.updateViewLayout(rootView, lp)
            isBlurActive.value = true
            Log.i("DornelioBlur", "Applied FLAG_BLUR_BEHIND ($blurRadiusPx px) to ModalBottomSheetWindow")
        } else {
            // Disable: clear the blur flag and radius, keep dimming with a heavier dim amount.
            lp.flags = (lp.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()) or
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
            // A zero radius leaves no blur behind the window even if the flag bit were still set.
            lp.blurBehindRadius = 0
            lp.dimAmount = 0.65f   // Restore baseline Scrim
            windowManager.updateViewLayout(rootView, lp)
            isBlurActive.value = false
            Log.i("DornelioBlur", "Cleared FLAG_BLUR_BEHIND from ModalBottomSheetWindow")
        }
    } catch (e: Exception) {
        Log.e("DornelioBlur", "applyRootBlur error: ${e.message}")
    }
}

/**
 * DIALOG BACKDROP BOX
 * A universal dialog backdrop that provides:
 * - Dark scrim background with click-to-dismiss
 * - System-level background blur (Android 12+, using [rememberDialogBlurState])
 * - Cyber particles overlay
 * - Slot for any content via [content]
 *
 * ### Scrim behaviour with blur active
 * When FLAG_BLUR_BEHIND is active, [rememberDialogBlurState] returns `true` and the scrim switches to a
 * light 35% wash. When blur is unavailable, the scrim darkens to 50% as a fallback.
 *
 * Usage:
 *   DialogBackdropBox(onDismiss = { showDialog = false }) {
 *       MyDialog(onDismiss = { showDialog = false }, ...)
 *   }
 */
@Deprecated("DornelioUI Zero-Popup dogma strictly prohibits modal Dialogs. Use DornelioModalBottomSheet instead.", level = DeprecationLevel.WARNING)
@Composable
fun DialogBackdropBox(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    blurRadiusPx: Int = 60,
    showParticles: Boolean = true,
    content: @Composable BoxScope.() -> Unit
) {
    val isBlurActive = rememberDialogBlurState(blurRadiusPx)
    // Remembered so the clickable keeps one interaction source across recompositions.
    val scrimInteractionSource = remember { MutableInteractionSource() }

    // The caller's modifier is chained after background and clickable, so padding or size from it
    // shrinks the content, not the scrim or its click area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                if (isBlurActive) {
                    // Compositor-driven blur enabled: use a light wash so the blur shows through.
                    amoledBackground.copy(alpha = 0.35f)
                } else {
                    // Blur unavailable: heavier dim as fallback.
                    amoledBackground.copy(alpha = 0.50f)
                }
            )
            .clickable(
                interactionSource = scrimInteractionSource,
                indication = null,
                onClick = { onDismiss() }
            )
            .then(modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // Later Box children draw on top, so the particles are drawn over the content.
        content()
        if (showParticles) {
            CyberParticlesOverlay(
                modifier = Modifier.fillMaxSize(),
                particleCount = 32,
                intensity = 0.8f
            )
        }
    }
}
