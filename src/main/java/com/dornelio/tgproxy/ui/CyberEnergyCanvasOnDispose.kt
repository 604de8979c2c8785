/*
 * Unregisters a lifecycle observer from its owner's lifecycle when the effect is disposed, so the
 * observer stops receiving lifecycle events.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CyberEnergyCanvasOnDispose(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
