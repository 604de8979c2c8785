/*
 * A screen that collects AppLogger's log list as Compose state and derives the shown list from it
 * and an optional level filter. All screen state (the filter, which sheets are open, selection
 * mode and the selected entries) is held in remembered MutableState, so it lives only while the
 * composable stays in composition. The sheets are drawn after the main column inside one Box, so
 * they lie on top of it. Selection mode is started only from the export sheet's callback; rows
 * then toggle in and out of the selected set, and opening the export sheet again passes just those
 * entries.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.LogEntry
import com.dornelio.tgproxy.core.LogLevel
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.bloodRed
import com.dornelio.tgproxy.ui.theme.mtprotoAccent
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/** Colour of a level's tag and tab. */
internal fun logLevelColor(level: LogLevel): Color = when (level) {
    // The when has no else branch, so every LogLevel needs a case here and adding a level won't
    // compile until it gets a colour.
    LogLevel.DEBUG -> textMuted
    LogLevel.INFO -> mtprotoAccent
    LogLevel.WARN -> Color(0xFFFFB300)
    LogLevel.ERROR -> bloodRed
}

/**
 * The "logs" screen: the lines AppLogger kept, newest last, with a tab per level (the tab of a level
 * opens its markdown export), the log settings sheet and the export sheet.
 */
@Composable
fun LogsScreen(onBack: () -> Unit) {
    val allLogs by AppLogger.logsFlow.collectAsState()
    // Null means no filter, the All tab.
    val levelFilter = remember { mutableStateOf<LogLevel?>(null) }
    val showExport = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showTabExport = remember { mutableStateOf(false) }
    val selectionMode = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(setOf<LogEntry>()) }
    // Recomputed only when the list instance or the filter changes; with no filter allLogs itself
    // is used, without a copy.
    val displayedLogs = remember(allLogs, levelFilter.value) { levelFilter.value?.let { l -> allLogs.filter { it.level == l } } ?: allLogs }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { DornelioIcon(id = R.drawable.ic_arrow_left, contentDescription = stringResource(R.string.action_back), tint = textWhite, modifier = Modifier.size(22.dp)) }
                Text(stringResource(R.string.logs_title), color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // While selecting, a counter shows how many entries are picked; tapping it ends
                // selection mode and closes the export sheet, but the selected set is only emptied
                // when selection mode is started again.
                if (selectionMode.value) {
                    IconButton(onClick = {
                        showExport.value = false
                        selectionMode.value = false
                    }) { Text("${selected.value.size}", color = activeGreenLed) }
                }
                val settingsLabel = stringResource(R.string.logs_settings_sheet_title)
                IconButton(onClick = { showSettings.value = true }, modifier = Modifier.semantics { contentDescription = settingsLabel }) { DornelioIcon(id = R.drawable.ic_settings, contentDescription = settingsLabel, tint = textWhite, modifier = Modifier.size(20.dp)) }
                val exportLabel = stringResource(R.string.logs_export_sheet_title)
                IconButton(onClick = { showExport.value = true }, modifier = Modifier.semantics { contentDescription = exportLabel }) { DornelioIcon(id = R.drawable.ic_export, contentDescription = stringResource(R.string.logs_export_sheet_title), tint = textWhite, modifier = Modifier.size(20.dp)) }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(stringResource(R.string.logs_filter_all), color = if (levelFilter.value == null) activeGreenLed else textMuted, fontSize = 13.sp,
                    modifier = Modifier.clickable { levelFilter.value = null })
                // A tap on an inactive level tab filters to that level; a tap on the tab already
                // active opens its export sheet instead, e.g. WARN once to filter, WARN again for
                // the WARN export.
                LogLevel.entries.forEach { level ->
                    Text(level.name, color = if (levelFilter.value == level) logLevelColor(level) else textMuted, fontSize = 13.sp,
                        modifier = Modifier.clickable { if (levelFilter.value == level) showTabExport.value = true else levelFilter.value = level })
                }
            }
            // Newest first.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // displayedLogs keeps the oldest first, so walking its indices backwards puts the
                // newest entry at the top without building a reversed copy.
                for (i in displayedLogs.indices.reversed()) {
                    val entry = displayedLogs[i]
                    val isSelected = entry in selected.value
                    // Rows react to taps only in selection mode; outside it the click is disabled
                    // and the row is inert.
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable(enabled = selectionMode.value) {
                        // A new set is assigned rather than mutated, which is what makes the
                        // MutableState notice the change and recompose.
                        selected.value = if (isSelected) selected.value - entry else selected.value + entry
                    }) {
                        Text(entry.formattedTime, color = textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                        // Only the first letter of the level is shown, e.g. W for WARN, in the
                        // level's colour.
                        Text(" ${entry.level.name.first()} ", color = logLevelColor(entry.level), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                        Text("${entry.tag}: ${entry.rawMessage}", color = if (isSelected) activeGreenLed else textWhite, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
        if (showSettings.value) LogSettingsBottomSheet(onDismissRequest = { showSettings.value = false })
        if (showExport.value) {
            // With a selection, entries are taken from allLogs rather than the filtered list and
            // keep its order, since a Set carries no order; isFiltered is then true, so the sheet
            // is told it got a subset.
            val chosen = if (selectionMode.value) allLogs.filter { it in selected.value } else displayedLogs
            LogExportBottomSheet(
                onDismissRequest = { showExport.value = false },
                allLogs = allLogs,
                displayedLogs = chosen,
                isFiltered = levelFilter.value != null || selectionMode.value,
                onStartSelectionMode = {
                    selected.value = emptySet()
                    selectionMode.value = true
                },
            )
        }
        // The tab export sheet needs an active level; with no filter set nothing is shown even if
        // the flag is on.
        levelFilter.value?.let { level ->
            if (showTabExport.value) TabLogExportBottomSheet(level.name, logLevelColor(level), displayedLogs, onDismissRequest = { showTabExport.value = false })
        }
    }
}
