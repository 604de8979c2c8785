/*
 * Each function unwraps one Compose state holder: getters return its current value and setters
 * assign a new one, without clamping, validation or other side effects. Plain `State` parameters
 * give read-only access, `MutableState` parameters allow writes, and `MutableFloatState` backs the
 * slider values. A getter called during composition registers that state as a dependency of the
 * caller, so a later setter call on the same holder triggers recomposition there.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dornelio.tgproxy.service.AgslShaderPreset
import com.dornelio.tgproxy.service.WallpaperPreset
import com.dornelio.tgproxy.service.WallpaperProcessor

// Helpers that read and write the Compose state values that back the wallpaper settings card.

private fun isWallpaperExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * The expanded flag is a `MutableState`, so assigning it here recomposes every reader of this
 * holder.
 */
private fun setWallpaperExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Taking `State` rather than `MutableState` lets callers pass any readable state, such as a
 * derived one, and keeps these values read-only here.
 */
private fun wallpaperUri(state: State<String?>): String? = state.value

private fun wallpaperRevision(state: State<Long>): Long = state.value

private fun wallpaperType(state: State<String?>): String? = state.value

internal fun videoPowerSave(state: State<Boolean>): Boolean = state.value

/**
 * Returns null whenever the holder contains null, so callers must handle the case where no
 * metadata is present.
 */
internal fun videoMetadata(state: State<WallpaperProcessor.VideoMetadata?>): WallpaperProcessor.VideoMetadata? =
    state.value

private fun blurDp(state: State<Float>): Float = state.value

private fun dimFactor(state: State<Float>): Float = state.value

private fun particlesEnabled(state: State<Boolean>): Boolean = state.value

private fun activePresetId(state: State<String?>): String? = state.value

private fun userPresets(state: State<List<WallpaperPreset>>): List<WallpaperPreset> = state.value

internal fun activeShaderPreset(state: State<AgslShaderPreset>): AgslShaderPreset = state.value

private fun shaderSpeed(state: State<Float>): Float = state.value

internal fun parallaxEnabled(state: State<Boolean>): Boolean = state.value

private fun parallaxDepth(state: State<Float>): Float = state.value

/**
 * The getter and setter work on the same holder, so the value set here is what the next read
 * returns.
 */
internal fun showResetConfirm(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowResetConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun showSavePresetCard(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowSavePresetCard(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The title is stored exactly as given; nothing here trims it or checks whether it is empty.
 */
internal fun newPresetTitle(state: MutableState<String>): String = state.value

internal fun setNewPresetTitle(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun isProcessing(state: MutableState<Boolean>): Boolean = state.value

internal fun setProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun errorMessage(state: MutableState<String>): String = state.value

internal fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The slider pairs use `floatValue`, which reads and writes a primitive float in
 * `MutableFloatState` instead of a boxed `Float`.
 */
internal fun sliderBlur(state: MutableFloatState): Float = state.floatValue

internal fun setSliderBlur(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun sliderDim(state: MutableFloatState): Float = state.floatValue

internal fun setSliderDim(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun sliderShaderSpeed(state: MutableFloatState): Float = state.floatValue

internal fun setSliderShaderSpeed(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun sliderParallaxDepth(state: MutableFloatState): Float = state.floatValue

internal fun setSliderParallaxDepth(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * The tab is stored as a `WallpaperMediaType`, so only values of that type can be selected.
 */
private fun selectedTab(state: MutableState<WallpaperMediaType>): WallpaperMediaType = state.value

private fun setSelectedTab(state: MutableState<WallpaperMediaType>, type: WallpaperMediaType) {
    state.value = type
}
