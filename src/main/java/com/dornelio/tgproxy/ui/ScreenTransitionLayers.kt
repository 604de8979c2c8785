/*
 * Builds the per-frame position, size, opacity and optional blur for each secondary screen's
 * graphics layer from animation values the caller owns. Every method is an extension on
 * GraphicsLayerScope, so it must be called with that scope as receiver. Each method reads the
 * State or Animatable values when it runs, rather than receiving copied numbers. The screens that
 * slide sideways share one recipe: offset fraction times width, one scale for both axes, and alpha
 * copied as given. Most of them also apply a blur from the shared RenderEffectBlurCache while
 * onboarding, the AI chat or a bottom sheet is up.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.ranges.coerceIn

// Graphics-layer helpers that position, scale, fade and blur each settings or info
// screen during its transition.
internal class ScreenTransitionLayers {

    /** Settings screen slides horizontally with scale and fade; blurred behind overlays. */
    internal fun GraphicsLayerScope.settingsLayer(
        widthPx: Float,
        settingsOffsetFraction: State<Float>,
        settingsScale: State<Float>,
        settingsAlpha: State<Float>,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        isAnyBottomSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
    ) {
        // The offset is a fraction of the container width. With widthPx 1080, a fraction of 1 puts
        // the screen 1080 px to the right, fully off screen, and 0 leaves it in place; negative
        // fractions move it left.
        translationX = settingsOffsetFraction.value * widthPx
        // Writing the same value to both axes keeps the screen's aspect ratio while it shrinks or
        // grows.
        scaleX = settingsScale.value
        scaleY = settingsScale.value
        // Alpha is passed through unclamped here, unlike in the worker manager layer, so the
        // caller's animation has to keep it within the range it wants.
        alpha = settingsAlpha.value
        // Blur applies when any one of the three overlays is showing. Only when all are absent is
        // the effect set to null, which takes the blur off the layer.
        renderEffect = if (
            !showOnboarding.value && !showAiChat.value &&
            !isAnyBottomSheetOpen
        ) null else {
            // Every blurred layer in this class passes the same argument 1f, so changing it here
            // alone would make this screen blur differently from the others.
            blurCache.getBlurEffect(1f)
        }
    }

    /** Worker manager slides down from the top while growing and fading in. */
    internal fun GraphicsLayerScope.workerManagerLayer(
        workerManagerOpenProgress: Animatable<Float, *>,
        heightPx: Float,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        isAnyBottomSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
    ) {
        // One progress value drives position, size and opacity together, so they stay in step. 0
        // is closed and 1 is fully open.
        val wmP = workerManagerOpenProgress.value
        // At progress 0 the layer sits one full height above its place, and at 1 it is at rest.
        // For example, heightPx 2000 and progress 0.25 give -(0.75 × 2000) = -1500.
        translationY = -(1f - wmP) * heightPx
        // Scale runs linearly from 0.96 at progress 0 to 1.0 at progress 1, so halfway it is 0.98.
        val wmScale = 0.96f + 0.04f * wmP
        scaleX = wmScale
        scaleY = wmScale
        // Only alpha is clamped. If the animation overshoots to 1.1, alpha stays 1, while
        // translationY becomes +0.1 times the height and the scale becomes 1.004.
        alpha = wmP.coerceIn(0f, 1f)
        // This uses the same overlay test as the settings layer. Keeping the conditions identical
        // across layers makes every screen blur and unblur together.
        renderEffect = if (
            !showOnboarding.value && !showAiChat.value &&
            !isAnyBottomSheetOpen
        ) null else {
            blurCache.getBlurEffect(1f)
        }
    }

    /** About screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.aboutLayer(
        widthPx: Float,
        aboutOffsetFraction: State<Float>,
        aboutScale: State<Float>,
        aboutAlpha: State<Float>,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        isAnyBottomSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
    ) {
        // The about, diagnostic, speed test, analytics, hall of fame and telegram channel layers
        // repeat the settings recipe exactly, each with its own set of animated values.
        translationX = aboutOffsetFraction.value * widthPx
        scaleX = aboutScale.value
        scaleY = aboutScale.value
        alpha = aboutAlpha.value
        renderEffect = if (
            !showOnboarding.value && !showAiChat.value &&
            !isAnyBottomSheetOpen
        ) null else {
            blurCache.getBlurEffect(1f)
        }
    }

    /** License screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.licenseLayer(
        widthPx: Float,
        licenseOffsetFraction: State<Float>,
        licenseScale: State<Float>,
        licenseAlpha: State<Float>,
    ) {
        // The license, terms and updates layers use the same slide, scale and fade. They take no
        // overlay flags or cache and never set renderEffect, so they are not blurred by these
        // helpers behind onboarding, the AI chat or a bottom sheet.
        translationX = licenseOffsetFraction.value * widthPx
        scaleX = licenseScale.value
        scaleY = licenseScale.value
        alpha = licenseAlpha.value
    }

    /** Terms screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.termsLayer(
        widthPx: Float,
        termsOffsetFraction: State<Float>,
        termsScale: State<Float>,
        termsAlpha: State<Float>,
    ) {
        translationX = termsOffsetFraction.value * widthPx
        scaleX = termsScale.value
        scaleY = termsScale.value
        alpha = termsAlpha.value
    }

    /** Updates screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.updateLayer(
        widthPx: Float,
        updateOffsetFraction: State<Float>,
        updateScale: State<Float>,
        updateAlpha: State<Float>,
    ) {
        // Nothing here clamps the offset, so a fraction beyond 1 or below -1 moves the updates
        // screen further than one width.
        translationX = updateOffsetFraction.value * widthPx
        scaleX = updateScale.value
        scaleY = updateScale.value
        alpha = updateAlpha.value
    }

    /** Diagnostic screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.diagnosticLayer(
        widthPx: Float,
        diagnosticOffsetFraction: State<Float>,
        diagnosticScale: State<Float>,
        diagnosticAlpha: State<Float>,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        isAnyBottomSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
    ) {
        translationX = diagnosticOffsetFraction.value * widthPx
        scaleX = diagnosticScale.value
        scaleY = diagnosticScale.value
        alpha = diagnosticAlpha.value
        renderEffect = if (
            !showOnboarding.value && !showAiChat.value &&
            !isAnyBottomSheetOpen
        ) null else {
            blurCache.getBlurEffect(1f)
        }
    }

    /** Speed test screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.speedTestLayer(
        widthPx: Float,
        speedTestOffsetFraction: State<Float>,
        speedTestScale: State<Float>,
        speedTestAlpha: State<Float>,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        isAnyBottomSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
    ) {
        translationX = speedTestOffsetFraction.value * widthPx
        scaleX = speedTestScale.value
        scaleY = speedTestScale.value
        alpha = speedTestAlpha.value
        renderEffect = if (
            !showOnboarding.value && !showAiChat.value &&
            !isAnyBottomSheetOpen
        ) null else {
            blurCache.getBlurEffect(1f)
        }
    }

    /** Analytics screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.analyticsLayer(
        widthPx: Float,
        analyticsOffsetFraction: State<Float>,
        analyticsScale: State<Float>,
        analyticsAlpha: State<Float>,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        isAnyBottomSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
    ) {
        translationX = analyticsOffsetFraction.value * widthPx
        scaleX = analyticsScale.value
        scaleY = analyticsScale.value
        alpha = analyticsAlpha.value
        renderEffect = if (
            !showOnboarding.value && !showAiChat.value &&
            !isAnyBottomSheetOpen
        ) null else {
            blurCache.getBlurEffect(1f)
        }
    }

    /** Hall of Fame screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.hallOfFameLayer(
        widthPx: Float,
        hallOfFameOffsetFraction: State<Float>,
        hallOfFameScale: State<Float>,
        hallOfFameAlpha: State<Float>,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        isAnyBottomSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
    ) {
        translationX = hallOfFameOffsetFraction.value * widthPx
        scaleX = hallOfFameScale.value
        scaleY = hallOfFameScale.value
        alpha = hallOfFameAlpha.value
        renderEffect = if (
            !showOnboarding.value && !showAiChat.value &&
            !isAnyBottomSheetOpen
        ) null else {
            blurCache.getBlurEffect(1f)
        }
    }

    /** Telegram channel screen slides horizontally with scale and fade. */
    internal fun GraphicsLayerScope.telegramChannelLayer(
        widthPx: Float,
        telegramChannelOffsetFraction: State<Float>,
        telegramChannelScale: State<Float>,
        telegramChannelAlpha: State<Float>,
        showOnboarding: MutableState<Boolean>,
        showAiChat: MutableState<Boolean>,
        isAnyBottomSheetOpen: Boolean,
        blurCache: RenderEffectBlurCache,
    ) {
        translationX = telegramChannelOffsetFraction.value * widthPx
        scaleX = telegramChannelScale.value
        scaleY = telegramChannelScale.value
        alpha = telegramChannelAlpha.value
        renderEffect = if (
            !showOnboarding.value && !showAiChat.value &&
            !isAnyBottomSheetOpen
        ) null else {
            // The overlay test is written out separately in each blurred layer, so a new overlay
            // flag has to be added to every one of these conditions to keep them consistent.
            blurCache.getBlurEffect(1f)
        }
    }
}
