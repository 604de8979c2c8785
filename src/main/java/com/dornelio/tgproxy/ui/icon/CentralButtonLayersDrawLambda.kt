/*
 * Bundles the central button's animation states, paths, colors and particle list into a DrawScope
 * function that forwards all of them to drawCentralButtonLayers on each draw. The animations are
 * held as State objects rather than as read values, so reading their current values is left to the
 * draw call and this object need not be rebuilt for each frame.
 */
package com.dornelio.tgproxy.ui.icon

import android.graphics.Path
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.dornelio.tgproxy.ui.ProxyUiState
import com.dornelio.tgproxy.ui.theme.ProtocolColors

/**
 * The paths here are android.graphics.Path, unlike the Compose Path values in MascotScaledPaths.
 */
class CentralButtonLayersDrawLambda(
  private val progressState: State<Float>,
  private val isActive: Boolean,
  private val uiState: ProxyUiState,
  private val particles: List<*>,
  private val colors: ProtocolColors,
  private val planePath: Path,
  private val wingShadowPath: Path,
  private val catPath: Path,
  private val eyesPath: Path,
  private val glowState: State<Float>,
  private val pulseState: State<Float>,
  private val hoverState: MutableState<Float>,
  private val offsetXState: MutableState<Float>,
  private val offsetYState: MutableState<Float>,
  private val scaleX: Float,
  private val scaleY: Float,
  private val rotationState: State<Float>,
  private val blinkState: State<Float>,
  private val wingState: State<Float>,
  private val tailState: State<Float>,
  private val auraState: State<Float>,
  private val shimmerState: State<Float>,
) : (DrawScope) -> Unit {
  override fun invoke(drawScope: DrawScope) {
    // The arguments follow the callee's declared order with drawScope last. scaleX and scaleY are
    // plain floats fixed at construction, while hover and the offsets are mutable states.
    drawCentralButtonLayers(
      progressState,
      isActive,
      uiState,
      particles,
      colors,
      planePath,
      wingShadowPath,
      catPath,
      eyesPath,
      glowState,
      pulseState,
      hoverState,
      offsetXState,
      offsetYState,
      scaleX,
      scaleY,
      rotationState,
      blinkState,
      wingState,
      tailState,
      auraState,
      shimmerState,
      drawScope,
    )
  }
}
