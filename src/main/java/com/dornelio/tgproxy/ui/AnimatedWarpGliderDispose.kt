/*
 * Undoes a lifecycle observer registration when the Compose effect that returned this result is
 * disposed.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AnimatedWarpGliderDispose(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed from the same owner's lifecycle, so it gets no events once
        // disposal has run.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
