/*
 * Runs a speed test through the local proxy and shows its results. A TunnelSpeedTestEngine is
 * remembered for the composition, and the screen renders everything from the engine's single
 * liveState flow: gauge, phase, stats, score, verdicts and per-DC round trips. Tapping the gauge
 * or the bottom text either cancels or starts, depending on whether the stage is one of the four
 * running stages. Runs use an empty first argument plus the SOCKS5 port and credentials from the
 * config. The gauge draws its arc only while the lifecycle is at least RESUMED.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.core.SpeedTestStage
import com.dornelio.tgproxy.core.TunnelSpeedTestEngine
import com.dornelio.tgproxy.ui.theme.Socks5Accent
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.mtprotoAccent
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import java.util.Locale

/**
 * The "speed_test" screen: runs TunnelSpeedTestEngine through the proxy's SOCKS5 port and shows the DC
 * round trips, download and upload speeds, the score and grade. Leaving the screen cancels a run.
 */
@Composable
fun TunnelSpeedTestScreen(onBack: () -> Unit) {
    val app = DornelioApplication.instance
    // The engine survives recomposition, but a fresh engine is created each time the screen enters
    // the composition.
    val engine = remember { TunnelSpeedTestEngine() }
    val state by engine.liveState.collectAsState()
    DisposableEffect(engine) { TunnelSpeedTestScreenDisposable(engine) }
    // Only these four stages count as running. COMPLETED, ERROR and any other stage are idle, so a
    // tap in those starts a new test.
    val running = state.stage in setOf(SpeedTestStage.DC_BENCHMARK, SpeedTestStage.DOWNLOAD, SpeedTestStage.UPLOAD, SpeedTestStage.ANALYSIS)
    val accent = if (app.config.isSocks5Mode) Socks5Accent else mtprotoAccent
    // The lambda is rebuilt on each recomposition, so it always uses the running value from the
    // latest state.
    val startOrStop = {
        if (running) engine.cancelTest()
        else engine.startTest("", app.config.socks5Port, app.config.socks5Username, app.config.socks5Password)
    }
    // Locale.US keeps the decimal point as '.', whatever the device locale; for example, 12.345
    // becomes "12.3".
    fun mbps(v: Double) = String.format(Locale.US, "%.1f", v)
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { DornelioIcon(id = R.drawable.ic_arrow_left, contentDescription = stringResource(R.string.action_back), tint = textWhite, modifier = Modifier.size(22.dp)) }
            Text(stringResource(R.string.speed_test_header_title), color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            SpeedTestTopBarLabel(app.config.isSocks5Mode, accent)()
        }
        // The Box stacks the speed text on top of the gauge, both centered, so the number sits
        // inside the dial.
        Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
            SpeedometerGauge(state.currentSpeedMbps, accent, onClick = startOrStop)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(mbps(state.currentSpeedMbps), color = textWhite, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.speed_test_mbps_unit), color = textMuted, fontSize = 12.sp)
                Text(stringResource(if (running) R.string.speed_test_gauge_tap_stop else R.string.speed_test_gauge_tap_start), color = textMuted, fontSize = 11.sp)
            }
        }
        // ANALYSIS and COMPLETED share the summary label. Stages not listed here show no phase
        // line at all.
        val phase = when (state.stage) {
            SpeedTestStage.DC_BENCHMARK -> R.string.speed_test_phase_dc
            SpeedTestStage.DOWNLOAD -> R.string.speed_test_phase_download
            SpeedTestStage.UPLOAD -> R.string.speed_test_phase_upload
            SpeedTestStage.ANALYSIS, SpeedTestStage.COMPLETED -> R.string.speed_test_phase_summary
            SpeedTestStage.ERROR -> R.string.speed_test_failed
            else -> null
        }
        phase?.let { Text(stringResource(it), color = accent, fontSize = 13.sp) }
        // The error text appears only in the ERROR stage, even if errorMessage is still set in
        // another stage.
        state.errorMessage?.takeIf { state.stage == SpeedTestStage.ERROR }?.let { Text(it, color = textMuted, fontSize = 11.sp) }
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text(stringResource(R.string.speed_test_stat_download), color = textMuted, fontSize = 11.sp)
                Text("${mbps(state.downloadSpeedMbps)} ${stringResource(R.string.speed_test_mbps_compact)}", color = textWhite, fontSize = 16.sp)
            }
            Column {
                Text(stringResource(R.string.speed_test_stat_upload), color = textMuted, fontSize = 11.sp)
                Text("${mbps(state.uploadSpeedMbps)} ${stringResource(R.string.speed_test_mbps_compact)}", color = textWhite, fontSize = 16.sp)
            }
            Column {
                Text(stringResource(R.string.speed_test_stat_ping), color = textMuted, fontSize = 11.sp)
                // A ping of zero or less is shown as a dash, not as "0 ms".
                Text(if (state.pingMs > 0) "${state.pingMs} ms" else "—", color = textWhite, fontSize = 16.sp)
            }
        }
        // The score, grade and suitability verdicts appear only once the stage is COMPLETED; the
        // verdicts also need a non-null report.
        if (state.stage == SpeedTestStage.COMPLETED) {
            Text("${stringResource(R.string.speed_test_summary_score_label)} ${state.overallScore}/100 · ${state.qualityGrade}", color = activeGreenLed, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            state.suitabilityReport?.let { r ->
                listOf(R.string.speed_test_suit_chats to r.chatsVerdict, R.string.speed_test_suit_voice to r.voiceVerdict,
                    R.string.speed_test_suit_media to r.mediaVerdict, R.string.speed_test_suit_video to r.videoVerdict).forEach { (label, verdict) ->
                    Text("${stringResource(label)}: $verdict", color = textWhite, fontSize = 12.sp)
                }
            }
        }
        if (state.allDcs.isNotEmpty()) Text(stringResource(R.string.speed_test_dc_matrix_title), color = textWhite, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
        state.allDcs.forEach { dc ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${dc.name} · ${dc.location}", color = textWhite, fontSize = 12.sp)
                // The order of checks matters: a DC still being measured shows that status even if
                // older results exist. The error text is used only when the DC did not succeed,
                // and anything else shows a dash.
                Text(when {
                    dc.inProgress -> stringResource(R.string.speed_test_dc_status_measuring)
                    dc.isSuccess -> "${dc.rttMs} ms"
                    dc.errorDetail != null -> stringResource(R.string.speed_test_dc_status_unreachable)
                    else -> "—"
                }, color = textMuted, fontSize = 12.sp)
            }
        }
        // The touch target is larger than the text: the inner 8dp padding lies inside the
        // clickable, and the 16dp vertical padding lies outside it.
        Text(stringResource(if (running) R.string.speed_test_btn_stop else R.string.speed_test_btn_start), color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 16.dp).clickable(onClick = startOrStop).padding(8.dp))
    }
}

/** The dial: an arc filled up to the current speed (log scale up to 1000 Mbps); drawn only while the screen is resumed. */
@Composable
internal fun SpeedometerGauge(speedMbps: Double, accent: Color, onClick: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The initial value is read from the current lifecycle state. The observer then updates it on
    // every lifecycle event, so the arc empties when the screen leaves RESUMED.
    val resumed = remember { mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { owner, _ -> resumed.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        lifecycleOwner.lifecycle.addObserver(observer)
        SpeedometerGaugeDisposable(lifecycleOwner, observer)
    }
    // The scale is log10(1 + speed) / 3, clamped to 0..1. So 9 Mbps fills 1/3 of the arc, 99 Mbps
    // fills 2/3, 999 Mbps fills it completely and 0 Mbps leaves it empty.
    val fraction = if (resumed.value) (kotlin.math.log10(1 + speedMbps) / 3.0).coerceIn(0.0, 1.0).toFloat() else 0f
    Canvas(Modifier.size(220.dp).clickable(onClick = onClick)) {
        val stroke = 14.dp.toPx()
        // The arc is inset by half the stroke width, so the thick stroke is not clipped at the
        // canvas edge.
        val inset = Offset(stroke / 2, stroke / 2)
        val arcSize = androidx.compose.ui.geometry.Size(size.width - stroke, size.height - stroke)
        // The track starts at 135° and sweeps 270°, clockwise from the 3 o'clock direction,
        // leaving a 90° gap at the bottom. The accent arc then covers 270 × fraction of the same
        // path.
        drawArc(amoledBorder, 135f, 270f, false, inset, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
        drawArc(accent, 135f, 270f * fraction, false, inset, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
    }
}
