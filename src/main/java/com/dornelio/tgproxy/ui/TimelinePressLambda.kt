/*
 * Handles a press on the timeline chart. It maps the press's x position to the nearest data point
 * and stores that index in the shared selection state, changing it only when a different point is
 * hit.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dornelio.tgproxy.service.ChartDataPoint

internal class TimelinePressLambda(
  private val pointerInputScope: PointerInputScope,
  private val points: List<ChartDataPoint>,
  private val haptic: HapticFeedback,
  private val selectedIndex: MutableState<Int?>,
) {
  suspend fun invoke(scope: PressGestureScope, offset: Offset) {
    // The component's current pixel width and the point count let findClosestPointIndex turn the
    // press's x offset into a point index.
    val idx =
      findClosestPointIndex(
        offset.x,
        pointerInputScope.size.width,
        points.size,
      )
    // Select the nearest point and give haptic feedback when the selection changes
    if (selectedIndex.value != idx) {
      selectedIndex.value = idx
      haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
  }
}
