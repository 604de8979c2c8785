/*
 * Saves a picked media Uri as the custom wallpaper by passing the preferences call to a shared
 * runner that drives three Compose states. The runner raises the busy flag and clears the old
 * error, then reports a failure as a message, or a success as a long-press haptic that closes the
 * reset confirmation.
 */
package com.dornelio.tgproxy.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.dornelio.tgproxy.service.PreferencesManager

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun setCustomMediaWallpaperFromPicker(
    prefs: PreferencesManager,
    selectedUri: Uri,
    haptic: HapticFeedback,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showResetConfirm: MutableState<Boolean>
) = runWallpaperJob(haptic, isProcessing, errorMessage, showResetConfirm) { prefs.setCustomMediaWallpaper(selectedUri) }

/** Runs [job] (a pick or a preset) behind the card's busy flag; it reports as an error or as a tick that closes the reset confirmation. */
internal suspend inline fun runWallpaperJob(
    haptic: HapticFeedback,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showResetConfirm: MutableState<Boolean>,
    job: () -> Result<Unit>
) {
    isProcessing.value = true
    // Cleared up front so an earlier attempt's message does not stay visible while this one runs.
    errorMessage.value = null
    try {
        val result = job()
        result.onFailure { error ->
            errorMessage.value = error.localizedMessage ?: "Unknown error"
        }.onSuccess {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            showResetConfirm.value = false
        }
    } catch (error: Exception) {
        errorMessage.value = error.localizedMessage ?: "Unknown error"
    } finally {
        // Placed in finally so the busy flag drops after success, a returned failure or a thrown
        // exception alike.
        isProcessing.value = false
    }
}
