/*
 * Captures every argument of AnimatedCentralButton in a (Composer, Int) -> Unit function object,
 * so that a later call can run the button again with the same inputs.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.theme.ProtocolColors

class CentralButtonComposeLambda(
  private val primaryText: String,
  private val secondaryText: String,
  private val tertiaryText: String,
  private val uiState: ProxyUiState,
  private val isActive: Boolean,
  private val colors: ProtocolColors,
  private val minSize: Float?,
  private val maxSize: Float?,
  private val cornerRadius: Float?,
  private val modifier: Modifier,
  private val changedBits: Int,
  private val defaultBits: Int,
) : (Composer, Int) -> Unit {
  /**
   * The stored changedBits and defaultBits come before the composer, and the changed value given
   * at call time comes last, in the order AnimatedCentralButton declares.
   */
  override fun invoke(composer: Composer, changed: Int) {
    AnimatedCentralButton(
      primaryText,
      secondaryText,
      tertiaryText,
      uiState,
      isActive,
      colors,
      minSize,
      maxSize,
      cornerRadius,
      modifier,
      changedBits,
      defaultBits,
      composer,
      changed,
    )
  }
}
