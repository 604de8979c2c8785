/*
 * Forwards a subset of the central button's inputs to drawCentralButtonPlane as a DrawScope
 * function. That subset is the plane path, the pulse, rotation, offset and hover states, the
 * scale, the colors and the glow state.
 */
package com.dornelio.tgproxy.ui.icon

import android.graphics.Path
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.theme.ProtocolColors

class CentralButtonPlaneDrawLambda(
  private val progressState: State<Float>,
  private val isActive: Boolean,
  private val uiState: ProxyUiState,
  private val planePath: Path,
  private val pulseState: State<Float>,
  private val rotationState: State<Float>,
  private val offsetXState: MutableState<Float>,
  private val offsetYState: MutableState<Float>,
  private val hoverState: MutableState<Float>,
  private val scaleX: Float,
  private val scaleY: Float,
  private val colors: ProtocolColors,
  private val glowState: State<Float>,
) : (DrawScope) -> Unit {
  override fun invoke(drawScope: DrawScope) {
    // The order differs from the layers wrapper, because pulse and rotation precede the offsets
    // and colors and glow come just before drawScope. It has to match drawCentralButtonPlane's own
    // parameter order.
    drawCentralButtonPlane(
      progressState,
      isActive,
      uiState,
      planePath,
      pulseState,
      rotationState,
      offsetXState,
      offsetYState,
      hoverState,
      scaleX,
      scaleY,
      colors,
      glowState,
      drawScope,
    )
  }
}
