/*
 * Detaches the given observer from the owner's lifecycle when the DisposableEffect that returned
 * this result is disposed.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CyberAegisDisposeEffect(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
