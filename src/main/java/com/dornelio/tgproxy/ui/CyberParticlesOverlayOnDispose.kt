/*
 * When the particles overlay's effect is disposed, removes the lifecycle observer it registered,
 * so that observer gets no further events.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CyberParticlesOverlayOnDispose(
    internal val lifecycleOwner: LifecycleOwner,
    internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
