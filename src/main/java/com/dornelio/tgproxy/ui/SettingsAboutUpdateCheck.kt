/*
 * Runs an update check from the About screen, clears the busy flag, then opens the update view
 * through onOpenUpdate or shows a short toast.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.UpdateManager

internal suspend fun checkForUpdatesFromAbout(context: Context, isCheckingUpdate: MutableState<Boolean>, onOpenUpdate: () -> Unit) {
    val result = UpdateManager.checkForUpdates(context, false, true)
    // Cleared before the result is inspected, so the success and failure paths both end the busy
    // state.
    isCheckingUpdate.value = false
    result.fold(onSuccess = { info ->
        if (info.isUpdateAvailable()) {
            onOpenUpdate()
        } else {
            Toast.makeText(context, context.getString(R.string.settings_update_actual), 0).show()
        }
    }, onFailure = { e ->
        Toast.makeText(context, context.getString(R.string.settings_update_check_err, e.localizedMessage ?: ""), 0).show()
    })
}
