/*
 * Shows the worker analytics screen. The probe history kept by WorkerPingTester is cut to the
 * chosen period by pingsInPeriod and bucketed into twelve points by timelineOf. drawTimelineChart
 * then draws those points as a filled line at draw time, and a latency sparkline of the answered
 * probes follows. findClosestPointIndex maps a touch's x to a point index. Tab, period and
 * selected index are local state, and changing the period clears the selection.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.PingHistoryPoint
import com.dornelio.tgproxy.service.AnalyticsPeriod
import com.dornelio.tgproxy.service.ChartDataPoint
import com.dornelio.tgproxy.service.WorkerPingTester
import com.dornelio.tgproxy.service.WorkerRequestTracker
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/** The index of the point nearest to [x] of [count] points spread evenly over [width] pixels. */
internal fun findClosestPointIndex(x: Float, width: Int, count: Int): Int {
    // With one point or a zero width every touch maps to index 0, which also avoids dividing by
    // zero.
    if (count <= 1 || width <= 0) return 0
    // Scales x from pixels to the 0..count-1 range and rounds it. For example, x 250 on width 1000
    // with 5 points gives 250/1000*4 = 1. Touches past either edge are clamped.
    return Math.round(x / width * (count - 1)).coerceIn(0, count - 1)
}

/** The points of [history] within [period], [now] being its end. */
internal fun pingsInPeriod(history: List<PingHistoryPoint>, period: AnalyticsPeriod, now: Long): List<PingHistoryPoint> = when (period) {
    // Only ALL_TIME skips filtering. The other non-session periods keep points no older than
    // hoursSpan hours, so hoursSpan 24 keeps timestamps at or after now minus 86,400,000 ms.
    AnalyticsPeriod.ALL_TIME -> history
    // SESSION uses the tracker's session start as the lower bound instead of a span back from now.
    AnalyticsPeriod.SESSION -> history.filter { it.timestampMs >= WorkerRequestTracker.sessionStartedAt }
    else -> history.filter { it.timestampMs >= now - period.hoursSpan * 3_600_000L }
}

/** The pings of the period counted in twelve equal time buckets from the first one to [now]. */
internal fun timelineOf(pings: List<PingHistoryPoint>, now: Long): List<ChartDataPoint> {
    // The first point is taken as the oldest, so the list is expected in time order; an empty list
    // yields no chart points.
    val start = pings.firstOrNull()?.timestampMs ?: return emptyList()
    // Twelve equal buckets span from the first ping to now, each at least 1 ms. For example, a
    // first ping 1,200,000 ms before now gives buckets of 100,000 ms.
    val step = ((now - start) / 12).coerceAtLeast(1L)
    return (0 until 12).map { i ->
        val from = start + i * step
        // Each bucket counts pings in [from, from + step). The last bucket has no upper bound, so
        // pings beyond its nominal end are counted there, including the remainder lost to integer
        // division.
        ChartDataPoint(from, pings.count { it.timestampMs >= from && (it.timestampMs < from + step || i == 11) }.toFloat())
    }
}

/** Draws the timeline's line and the fill under it, and marks the point the finger selects. */
internal fun drawTimelineChart(points: List<ChartDataPoint>, linePath: Path, fillPath: Path, lineColor: Long, fillColor: Long, selectedIndex: MutableState<Int?>, drawScope: DrawScope) = with(drawScope) {
    // No points means nothing is drawn and the paths keep their last shape.
    if (points.isEmpty()) return@with
    // Counts are scaled against the largest one, never less than 1, so an all-zero timeline lies
    // flat on the bottom edge.
    val max = points.maxOf { it.value }.coerceAtLeast(1f)
    // Spreads points evenly across the width with y inverted so larger values sit higher. For
    // example, 12 points on a 1100px width put index 3 at x 300.
    fun at(i: Int) = Offset(if (points.size == 1) 0f else size.width * i / (points.size - 1), size.height * (1f - points[i].value / max))
    // The paths belong to the caller and are reused across draws, so each is reset before being
    // rebuilt.
    linePath.reset()
    points.indices.forEach { if (it == 0) linePath.moveTo(at(it).x, at(it).y) else linePath.lineTo(at(it).x, at(it).y) }
    fillPath.reset()
    // The fill copies the line, then drops to the bottom edge at the last x and returns along the
    // bottom to x 0, enclosing the area under the curve.
    fillPath.addPath(linePath)
    fillPath.lineTo(at(points.size - 1).x, size.height)
    fillPath.lineTo(0f, size.height)
    fillPath.close()
    // The fill is drawn first so the 2dp stroke lies on top of it.
    drawPath(fillPath, Color(fillColor))
    drawPath(linePath, Color(lineColor), style = Stroke(2.dp.toPx()))
    // A selection outside the current point range draws no marker.
    selectedIndex.value?.takeIf { it in points.indices }?.let { drawCircle(Color(lineColor), 4.dp.toPx(), at(it)) }
}

/** The latencies of the period as a line; pressing it selects the nearest ping and shows its time. */
@Composable
private fun LatencySparkline(points: List<PingHistoryPoint>) {
    val haptic = LocalHapticFeedback.current
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    // A negative latency marks a probe without an answer. Those are dropped, and the selection
    // indexes into this filtered list, not into points.
    val answered = points.filter { it.latencyMs >= 0 }
    // With no selection a single space is shown, which keeps the line's height steady.
    Text(selectedIndex.value?.let { answered.getOrNull(it) }?.let { "${it.latencyMs} " + stringResource(R.string.wm_status_ms) } ?: " ", color = textWhite, fontSize = 12.sp)
    // The press handler restarts whenever the answered list is no longer equal to the previous
    // one.
    Canvas(Modifier.fillMaxWidth().height(48.dp).pointerInput(answered) { handleLatencySparklinePress(answered, haptic, selectedIndex) }) {
        // With no answered probes the canvas stays empty; a max of at least 1 keeps a zero latency
        // from dividing by zero.
        val max = answered.maxOfOrNull { it.latencyMs }?.coerceAtLeast(1L) ?: return@Canvas
        val path = Path()
        answered.forEachIndexed { i, p ->
            val x = if (answered.size == 1) 0f else size.width * i / (answered.size - 1)
            val y = size.height * (1f - p.latencyMs.toFloat() / max)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, activeGreenLed, style = Stroke(1.5.dp.toPx()))
    }
}

/** The worker analytics: by protocol tab and period, the worker probes over time and their latency. */
@Composable
fun WorkerAnalyticsScreen(onBack: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val tab = remember { mutableStateOf(AnalyticsTab.SOCKS5) }
    val period = remember { mutableStateOf(AnalyticsPeriod.SESSION) }
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    // Read on every recomposition, so each one moves the period's end forward.
    val now = System.currentTimeMillis()
    // Only the SOCKS5 uplink goes through the workers; the MTProto tab has no worker probes.
    val pings = if (tab.value == AnalyticsTab.SOCKS5) pingsInPeriod(WorkerPingTester.history.toList(), period.value, now) else emptyList()
    // Recomputed only when the ping count or the period changes; with the same count and period
    // the buckets stay as first computed, even though now moves on.
    val chartPoints = remember(pings.size, period.value) { timelineOf(pings, now) }
    // Handed to the draw function, which resets and refills them on each draw.
    val linePath = remember { Path() }
    val fillPath = remember { Path() }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { DornelioIcon(id = R.drawable.ic_arrow_left, contentDescription = stringResource(R.string.action_back), tint = textWhite, modifier = Modifier.size(22.dp)) }
            Text(stringResource(R.string.wa_title), color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Row {
            // One text button per tab, highlighted in green while it is the current tab.
            AnalyticsTab.entries.forEach { t ->
                TextButton(onClick = { tab.value = t }) { Text(t.label, color = if (tab.value == t) activeGreenLed else textMuted, fontSize = 12.sp) }
            }
        }
        Text(stringResource(R.string.wa_period_title), color = textMuted, fontSize = 12.sp)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Choosing a period also clears the selection, since the old index may not fit the new
            // points.
            AnalyticsPeriod.entries.forEach { p ->
                TextButton(onClick = { period.value = p; selectedIndex.value = null }) {
                    Text(stringResource(p.labelRes), color = if (period.value == p) activeGreenLed else textMuted, fontSize = 12.sp)
                }
            }
        }
        // Counts every probe of the period, answered or not.
        Text(stringResource(R.string.wa_stat_probes_title) + ": " + pings.size, color = textWhite, fontSize = 13.sp)
        Text(stringResource(R.string.wa_timeline_title), color = textWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The line color and the same green at 0x33 alpha, about 20 percent, are passed as raw
        // ARGB longs.
        Canvas(
            Modifier.fillMaxWidth().height(120.dp).pointerInput(chartPoints) {
                // Restarted whenever chartPoints changes, so presses are always mapped onto the
                // current points.
                val press = TimelinePressLambda(this, chartPoints, haptic, selectedIndex)
                detectTapGestures(onPress = { press.invoke(this, it) })
            },
            onDraw = TimelineDrawLambda(chartPoints, linePath, fillPath, 0xFF00E676, 0x3300E676L, selectedIndex),
        )
        // Receives the period's pings unfiltered; the sparkline drops the unanswered ones itself.
        LatencySparkline(pings)
    }
}
