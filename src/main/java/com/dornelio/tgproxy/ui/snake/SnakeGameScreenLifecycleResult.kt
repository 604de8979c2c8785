/*
 * Removes the given observer from the owner's lifecycle when the Compose effect that returned this
 * result is disposed.
 */
package com.dornelio.tgproxy.ui.snake

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class SnakeGameScreenLifecycleResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
