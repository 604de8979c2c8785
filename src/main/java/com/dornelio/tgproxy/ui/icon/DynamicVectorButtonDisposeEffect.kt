/*
 * Disposal unregisters the lifecycle observer from its owner, ending event delivery once the
 * surrounding DisposableEffect leaves composition.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class DynamicVectorButtonDisposeEffect(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
