package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dornelio.tgproxy.service.HapticProfile

// Top-level helpers for the snake game screen.
// Their functions read and write the screen's Compose state holders, and one helper
// toggles haptic feedback on the acoustic engine.

private fun readIsAppResumed(isAppResumed: MutableState<Boolean>): Boolean = isAppResumed.value
/**
 * A read of value during composition subscribes that composable to the holder. Writes like this
 * one then schedule a recomposition of those readers.
 */
private fun writeIsAppResumed(isAppResumed: MutableState<Boolean>, value: Boolean) {
    isAppResumed.value = value
}
private fun readIsAiMode(isAiMode: MutableState<Boolean>): Boolean = isAiMode.value
private fun writeIsAiMode(isAiMode: MutableState<Boolean>, value: Boolean) {
    isAiMode.value = value
}
private fun readWallsKill(wallsKill: MutableState<Boolean>): Boolean = wallsKill.value
private fun writeWallsKill(wallsKill: MutableState<Boolean>, value: Boolean) {
    wallsKill.value = value
}
private fun readShowLeaderboard(showLeaderboard: MutableState<Boolean>): Boolean = showLeaderboard.value
private fun writeShowLeaderboard(showLeaderboard: MutableState<Boolean>, value: Boolean) {
    showLeaderboard.value = value
}
private fun readShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value
private fun writeShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}
/**
 * Int and Long holders go through intValue and longValue, the primitive accessors, so reads and
 * writes avoid boxing.
 */
private fun readScore(score: MutableIntState): Int = score.intValue
private fun writeScore(score: MutableIntState, value: Int) {
    score.intValue = value
}
private fun readHighScore(highScore: MutableIntState): Int = highScore.intValue
private fun writeHighScore(highScore: MutableIntState, value: Int) {
    highScore.intValue = value
}
private fun readGeneration(generation: MutableIntState): Int = generation.intValue
private fun writeGeneration(generation: MutableIntState, value: Int) {
    generation.intValue = value
}
private fun readIsDead(isDead: MutableState<Boolean>): Boolean = isDead.value
private fun writeIsDead(isDead: MutableState<Boolean>, value: Boolean) {
    isDead.value = value
}
private fun readGameState(gameState: MutableState<SnakeGameState>): SnakeGameState = gameState.value
private fun writeGameState(gameState: MutableState<SnakeGameState>, state: SnakeGameState) {
    gameState.value = state
}
private fun readRenderFrame(renderFrame: MutableState<SnakeRenderFrame>): SnakeRenderFrame = renderFrame.value
private fun writeRenderFrame(renderFrame: MutableState<SnakeRenderFrame>, frame: SnakeRenderFrame) {
    renderFrame.value = frame
}
private fun readStepAccumulatorNanos(stepAccumulatorNanos: MutableLongState): Long = stepAccumulatorNanos.longValue
private fun writeStepAccumulatorNanos(stepAccumulatorNanos: MutableLongState, value: Long) {
    stepAccumulatorNanos.longValue = value
}
private fun readSoundEnabled(soundEnabled: MutableState<Boolean>): Boolean = soundEnabled.value
private fun writeSoundEnabled(soundEnabled: MutableState<Boolean>, value: Boolean) {
    soundEnabled.value = value
}
private fun readHapticEnabled(hapticEnabled: MutableState<Boolean>): Boolean = hapticEnabled.value
private fun writeHapticEnabled(hapticEnabled: MutableState<Boolean>, value: Boolean) {
    hapticEnabled.value = value
}
/**
 * This holder, the global haptic profile and the blur radius are read-only State. This file has
 * readers for them but no writers.
 */
private fun readIsGlobalVibrationDisabled(isGlobalVibrationDisabled: State<Boolean>): Boolean = isGlobalVibrationDisabled.value
private fun readGlobalHapticProfile(globalHapticProfile: State<HapticProfile>): HapticProfile = globalHapticProfile.value
private fun readSelectedSpeed(selectedSpeed: MutableState<SnakeSpeed>): SnakeSpeed = selectedSpeed.value
private fun writeSelectedSpeed(selectedSpeed: MutableState<SnakeSpeed>, value: SnakeSpeed) {
    selectedSpeed.value = value
}
private fun readParticleLimit(particleLimit: MutableIntState): Int = particleLimit.intValue
private fun writeParticleLimit(particleLimit: MutableIntState, value: Int) {
    particleLimit.intValue = value
}
private fun readBlurRadius(blurRadius: State<Float>): Float = blurRadius.value
private fun toggleHapticEnabled(
    acousticEngine: SnakeAcousticEngine,
    isHapticGloballyMuted: Boolean,
    hapticEnabled: MutableState<Boolean>,
) {
    // The flag is flipped first, and the next line reads the new value back from the holder.
    // Swapping the two lines would hand the engine the old setting.
    writeHapticEnabled(hapticEnabled, !readHapticEnabled(hapticEnabled))
    // The engine gets haptics only when the screen toggle is on and the global mute is off. The
    // toggle keeps its flipped value either way, so the global mute never overwrites the screen's
    // own preference.
    acousticEngine.setHapticEnabled(readHapticEnabled(hapticEnabled) && !isHapticGloballyMuted)
}
