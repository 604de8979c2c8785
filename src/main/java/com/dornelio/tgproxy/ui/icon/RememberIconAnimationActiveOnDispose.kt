package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the lifecycle observer when the effect leaves the composition.
public class RememberIconAnimationActiveOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        // Removal matches by instance, so this must be the same owner and observer that were
        // added, or the observer stays registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
