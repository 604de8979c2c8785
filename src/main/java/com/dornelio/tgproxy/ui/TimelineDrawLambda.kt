/*
 * Wraps the timeline chart drawing as a DrawScope function object, so that the captured points,
 * paths, colors and selection state are passed unchanged to drawTimelineChart each time the scope
 * draws.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.dornelio.tgproxy.service.ChartDataPoint

internal class TimelineDrawLambda(
  private val points: List<ChartDataPoint>,
  private val linePath: Path,
  private val fillPath: Path,
  private val lineColor: Long,
  private val fillColor: Long,
  private val selectedIndex: MutableState<Int?>,
) : (DrawScope) -> Unit {
  override fun invoke(drawScope: DrawScope) {
    drawTimelineChart(points, linePath, fillPath, lineColor, fillColor, selectedIndex, drawScope)
  }
}
