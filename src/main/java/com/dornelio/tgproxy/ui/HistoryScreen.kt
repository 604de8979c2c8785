/*
 * Loads the recorded sessions when the screen opens and redraws whenever
 * SessionHistoryManager.sessions emits. A summary row is derived from the list: session count,
 * total active time and total bytes. The sessions follow below, last recorded first. The clear
 * button raises a flag that lays HistoryClearDialog over a dimmed backdrop, and the dialog gets
 * the flag itself along with the haptics.
 */
package com.dornelio.tgproxy.ui

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.SessionHistoryManager
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The "history" screen: the proxy sessions the service recorded, their summary, and the clear dialog. */
@Composable
fun HistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Keyed on Unit, so load runs once each time the screen enters composition. Until load updates
    // the flow, the list shows whatever sessions already holds.
    LaunchedEffect(Unit) { SessionHistoryManager.load() }
    val sessions by SessionHistoryManager.sessions.collectAsState()
    // The summary is recomputed only when the sessions list changes. A session whose endMs is 0
    // counts as still open and is measured up to the moment of computation. Each session is
    // divided by 1000 separately, so a session that began 90,500 ms before that moment adds 90 s.
    val summary = remember(sessions) {
        HistorySummary(
            totalSessions = sessions.size,
            totalActiveTimeSec = sessions.sumOf { ((if (it.endMs == 0L) System.currentTimeMillis() else it.endMs) - it.startMs) / 1000 },
            totalBytesTransferred = sessions.sumOf { it.bytesTransferred },
        )
    }
    // The flag is handed to HistoryClearDialog as the state object itself, so the dialog can close
    // by setting it false.
    val showClearDialog = remember { mutableStateOf(false) }
    // The formatter is remembered once. It prints day, month, hours and minutes with no year, in
    // the device locale.
    val timeFormat = remember { SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { HistoryScreenBackIcon() }
                Box(Modifier.weight(1f)) { HistoryScreenTitle() }
                HistoryScreenLabel()
                val clearLabel = stringResource(R.string.history_action_clear)
                // The clear button is disabled while the list is empty. Because it shows only an
                // icon, the semantics give it a spoken label.
                IconButton(onClick = { showClearDialog.value = true }, enabled = sessions.isNotEmpty(), modifier = Modifier.semantics { contentDescription = clearLabel }) { HistoryScreenClearIcon() }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.history_summary_sessions, summary.totalSessions), color = textWhite, fontSize = 13.sp)
                Text(formatUptime(summary.totalActiveTimeSec), color = textWhite, fontSize = 13.sp)
                // formatShortFileSize turns the byte total into a rounded size string suited to
                // the locale.
                Text(Formatter.formatShortFileSize(context, summary.totalBytesTransferred), color = textWhite, fontSize = 13.sp)
            }
            // weight(1f) gives the list the height left over and it scrolls on its own, so the
            // header and summary stay in place.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // asReversed reverses the list, so the last recorded session is drawn first.
                sessions.asReversed().forEach { s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Each row shows the start time, then the session's mode and preset, with
                        // its byte count on the right.
                        Text(timeFormat.format(Date(s.startMs)) + "  " + s.mode + " · " + s.preset, color = textWhite, fontSize = 12.sp)
                        Text(Formatter.formatShortFileSize(context, s.bytesTransferred), color = textMuted, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.padding(8.dp))
        }
        // The overlay is drawn after the column inside the same Box, so it covers the screen. The
        // 85% black backdrop hides the list behind the dialog.
        if (showClearDialog.value) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f))) {
                HistoryClearDialog(haptic, showClearDialog)
            }
        }
    }
}
