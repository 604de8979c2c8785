/*
 * When the Compose effect is disposed, this clears the activity's onDeepLinkReceived callback back
 * to null.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.DisposableEffectResult

class DeepLinkReceiverDisposable(
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.onDeepLinkReceived = null
    }
}
