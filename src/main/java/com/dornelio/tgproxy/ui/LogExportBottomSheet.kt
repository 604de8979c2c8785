/*
 * Shows a bottom sheet of log export actions: share all or filtered entries as a file, start
 * manual selection mode, or copy entries to the clipboard. The outer composable builds two
 * callbacks, remembered per context, that reject empty lists, call LogExportHelper, report the
 * result in a toast and close the sheet only when the action succeeds. Each action card comes from
 * the private ExportActionCard, which owns layout and press handling. Every card click plays a
 * haptic tap before its action runs, and the isFiltered flag both shows the filtered card and
 * makes the copy action use displayedLogs instead of allLogs.
 */
package com.dornelio.tgproxy.ui

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.LogEntry
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.util.LogExportHelper

/**
 * Renders the sheet; allLogs is everything retained, while displayedLogs is what the list
 * currently shows and is used only when isFiltered is true.
 */
@Composable
fun LogExportBottomSheet(
    onDismissRequest: () -> Unit,
    allLogs: List<LogEntry>,
    displayedLogs: List<LogEntry>,
    isFiltered: Boolean,
    onStartSelectionMode: () -> Unit
) {
    // The context is read once during composition so the remembered callbacks and click lambdas
    // can use it later, outside composition.
    val context = LocalContext.current

    // Helper to run file export action and close sheet
    val onExportLogs: (List<LogEntry>, String) -> Unit = remember(context) {
        { logsToExport: List<LogEntry>, prefix: String ->
            if (logsToExport.isEmpty()) {
                // An empty list leaves the sheet open and reuses the same "no events" message as
                // the clipboard path.
                Toast.makeText(context, context.getString(R.string.logs_no_events_to_copy), Toast.LENGTH_SHORT).show()
            } else {
                // The prefix starts the file name, for example "dornelio_logs_all" or
                // "dornelio_logs_filtered"; a null result means no file was produced.
                val file = LogExportHelper.createLogFile(context, logsToExport, prefix)
                if (file != null) {
                    Toast.makeText(context, context.getString(R.string.logs_export_file_created), Toast.LENGTH_SHORT).show()
                    // Sharing starts before the sheet is dismissed, so the share flow opens while
                    // the sheet is still shown.
                    LogExportHelper.shareLogFile(context, file)
                    onDismissRequest()
                } else {
                    // On failure the sheet stays open so the user can retry or pick another
                    // action.
                    Toast.makeText(context, context.getString(R.string.logs_export_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Helper to run clipboard export action and close sheet
    val onCopyLogsText: (List<LogEntry>) -> Unit = remember(context) {
        { logsToCopy: List<LogEntry> ->
            if (logsToCopy.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.logs_no_events_to_copy), Toast.LENGTH_SHORT).show()
            } else {
                // The toast shows the count returned by the helper, not the list size, so it
                // reflects what was actually copied.
                val copiedCount = LogExportHelper.copyToClipboard(context, logsToCopy)
                Toast.makeText(context, context.getString(R.string.logs_copied_count_format, copiedCount), Toast.LENGTH_SHORT).show()
                // The sheet closes only after a non-empty copy; the empty case above keeps it
                // open.
                onDismissRequest()
            }
        }
    }

    DornelioModalBottomSheet(onDismissRequest = onDismissRequest) {
        // The header's close button uses the same dismiss callback as swiping the sheet away.
        DornelioBottomSheetHeader(
            title = stringResource(R.string.logs_export_sheet_title),
            subtitle = stringResource(R.string.logs_export_sheet_subtitle),
            onClose = onDismissRequest
        )

        // Cards are spaced 10dp apart; manual selection dismisses the sheet before starting
        // selection mode, and the copy card picks displayedLogs only when isFiltered is true.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Action 1: Export All retained logs
            ExportActionCard(
                iconRes = R.drawable.ic_export,
                title = stringResource(R.string.logs_export_all_title),
                subtitle = "${stringResource(R.string.logs_export_all_desc)} · ${allLogs.size}",
                accentColor = activeGreenLed,
                onClick = {
                    HapticHelper.performTapClick(context)
                    onExportLogs(allLogs, "dornelio_logs_all")
                }
            )

            // Action 2: Export current filtered logs (visible only if filtered)
            if (isFiltered) {
                // Shown only while a filter is active; its subtitle adds the visible count, so
                // eight filtered entries render as the description followed by "· 8".
                ExportActionCard(
                    iconRes = R.drawable.ic_export,
                    title = stringResource(R.string.logs_export_filtered_title),
                    subtitle = "${stringResource(R.string.logs_export_filtered_desc)} · ${displayedLogs.size}",
                    accentColor = Color(0xFF64B5F6),
                    onClick = {
                        HapticHelper.performTapClick(context)
                        onExportLogs(displayedLogs, "dornelio_logs_filtered")
                    }
                )
            }

            // Action 3: Manual selection -> Launches selection mode
            ExportActionCard(
                iconRes = R.drawable.ic_check_circle,
                title = stringResource(R.string.logs_export_select_manual_title),
                subtitle = stringResource(R.string.logs_export_select_manual_desc),
                accentColor = textWhite,
                onClick = {
                    HapticHelper.performTapClick(context)
                    onDismissRequest()
                    onStartSelectionMode()
                }
            )

            // Action 4: Direct text copy
            ExportActionCard(
                iconRes = R.drawable.ic_copy,
                title = stringResource(R.string.logs_export_copy_text_title),
                subtitle = stringResource(R.string.logs_export_copy_text_desc),
                accentColor = textMuted,
                onClick = {
                    HapticHelper.performTapClick(context)
                    val logsToCopy = if (isFiltered) displayedLogs else allLogs
                    onCopyLogsText(logsToCopy)
                }
            )
        }
    }
}

/**
 * One shape is defined at file level and shared by every card instead of being created on each
 * composition.
 */
private val SheetCardShape = RoundedCornerShape(14.dp)

/**
 * Draws one tappable action row with an accent-tinted icon square, a single-line title and a
 * subtitle of up to two lines.
 */
@Composable
private fun ExportActionCard(
    iconRes: Int,
    title: String,
    subtitle: String,
    accentColor: Color,
    onClick: () -> Unit
) {
    // The whole card surface takes the press through springPress; a 2% white fill over the dark
    // border gives a faint raised look.
    Surface(
        color = Color.White.copy(alpha = 0.02f),
        shape = SheetCardShape,
        border = BorderStroke(1.dp, amoledBorder),
        modifier = Modifier
            .fillMaxWidth()
            .springPress(onClick = onClick)
    ) {
        // The icon square has a fixed 38dp size, and the text column takes the rest of the row's
        // width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Accent-bordered icon square
            Surface(
                color = Color.Transparent,
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, accentColor.copy(alpha = 0.4f)),
                modifier = Modifier.size(38.dp)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // No content description is set because the title text next to the icon
                    // already names the action.
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        tint = accentColor,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            // weight(1f) bounds the column width, so long text ellipsizes instead of pushing the
            // row past the card edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = title,
                    color = textWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The subtitle may wrap to two lines so the appended count stays visible for
                // longer descriptions before being cut off.
                Text(
                    text = subtitle,
                    color = textMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
