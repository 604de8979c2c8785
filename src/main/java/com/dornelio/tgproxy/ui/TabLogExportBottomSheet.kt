/*
 * Shows a modal bottom sheet for the log entries of one level. The sheet has a header with a
 * colored badge, a title, an entry count and a close button, then a selectable markdown preview,
 * then two actions: copy the markdown to the clipboard, or write it to a file and open the share
 * flow. The preview string is formatted once per change of logs or level name. The copy and export
 * actions pass the raw entries to LogExportHelper rather than reusing that preview string. Every
 * path that closes the sheet calls onDismissRequest, and the sheet keeps no state beyond the
 * remembered preview and scroll positions.
 */
package com.dornelio.tgproxy.ui

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.LogEntry
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.amoledSurfaceLow
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.util.LogExportHelper

/**
 * Bottom sheet that presents logs for a single level (log level export action).
 */
@Composable
fun TabLogExportBottomSheet(
    levelName: String,
    levelColor: Color,
    logs: List<LogEntry>,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read once during composition and captured by the click lambdas, which use it
    // for haptics, toasts, string lookups and the helper calls.
    val context = LocalContext.current
    // remember is keyed on both logs and levelName, so the markdown is rebuilt only when a key no
    // longer equals its previous value. Other recompositions, such as scrolling, reuse the cached
    // string.
    val markdownPreview = remember(logs, levelName) {
        LogExportHelper.formatLogEntriesMarkdown(logs, levelName)
    }

    // The whole sheet is capped at 520dp tall. The preview below is capped separately at 250dp,
    // which leaves room for the header and the buttons.
    DornelioModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        maxHeight = 520.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Header row with level badge + close
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives this column all the width that the 12dp spacer and the fixed
                // 32dp close button leave free. Long titles therefore wrap inside it instead of
                // pushing the close button off the row.
                Column(modifier = Modifier.weight(1f)) {
                    // Level badge
                    Box(
                        modifier = Modifier
                            .border(BorderStroke(1.dp, levelColor.copy(alpha = 0.5f)), RoundedCornerShape(12.dp))
                            .background(levelColor.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 3.dp)
                    ) {
                        // Kotlin's uppercase() does not depend on the locale, so "Warn" always
                        // becomes "WARN" on the badge. The title and subtitle below still use
                        // levelName exactly as passed in.
                        Text(
                            levelName.uppercase(),
                            color = levelColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // The format string receives the level name without any change in case.
                    Text(
                        text = stringResource(R.string.logs_tab_sheet_title_format, levelName),
                        color = textWhite,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(2.dp))
                    // The subtitle gets logs.size directly, so an empty list shows a count of 0
                    // here while the preview shows the placeholder message.
                    Text(
                        text = stringResource(R.string.logs_tab_sheet_subtitle_format, logs.size),
                        color = textMuted,
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The close control plays a tap haptic and then calls onDismissRequest. It has no
                // enabled flag, unlike the two actions, so it stays active even when there are no
                // logs.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .border(BorderStroke(1.dp, amoledBorder), CircleShape)
                        .clip(CircleShape)
                        .springPress(
                            onClick = {
                                HapticHelper.performTapClick(context)
                                onDismissRequest()
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // A null content description leaves the icon without an accessibility label.
                    DornelioIcon(R.drawable.ic_close, Modifier.size(14.dp), null, textMuted)
                }
            }

            // Markdown preview container
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 250.dp),
                shape = RoundedCornerShape(12.dp),
                color = amoledSurfaceLow,
                border = BorderStroke(1.dp, amoledBorder)
            ) {
                // SelectionContainer lets the user select and copy part of the preview by hand,
                // even when the copy button is disabled.
                SelectionContainer {
                    // When there are no entries, a localized placeholder replaces the markdown.
                    // Otherwise the cached markdown is trimmed of leading and trailing whitespace,
                    // so it sits flush with the 12dp padding. Because of the horizontal scroll,
                    // long log lines keep their width and scroll sideways instead of wrapping. The
                    // vertical scroll works inside the 120–250dp height limit of the surrounding
                    // Surface.
                    Text(
                        text = if (logs.isEmpty()) stringResource(R.string.logs_no_events_to_copy) else markdownPreview.trim(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .horizontalScroll(rememberScrollState())
                            .padding(12.dp),
                        color = textWhite.copy(alpha = 0.88f),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 15.sp
                    )
                }
            }

            // Action row buttons
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Copy Button
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .springPress(
                            enabled = logs.isNotEmpty(),
                            onClick = {
                                HapticHelper.performTapClick(context)
                                LogExportHelper.copyMarkdownToClipboard(context, logs, levelName)
                                Toast.makeText(context, context.getString(R.string.logs_tab_toast_copied_format, levelName), Toast.LENGTH_SHORT).show()
                                onDismissRequest()
                            }
                        ),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, if (logs.isNotEmpty()) levelColor.copy(alpha = 0.7f) else amoledBorder)
                ) {
                    // This button's click is enabled only when the list is non-empty. The click
                    // copies the markdown, shows a toast with the level name and then closes the
                    // sheet. On an empty list the click does nothing and the styling below
                    // switches to muted colors.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The icon uses the level color only when entries exist, which matches the
                        // border and the enabled state set above.
                        DornelioIcon(R.drawable.ic_copy, Modifier.size(16.dp), null, if (logs.isEmpty()) textMuted else levelColor)
                        Spacer(Modifier.width(6.dp))
                        // The label turns muted on an empty list, in step with the icon and
                        // border, so the button visibly matches its disabled click.
                        Text(stringResource(R.string.logs_tab_sheet_btn_copy_markdown), color = if (logs.isNotEmpty()) textWhite else textMuted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                // Export log file button
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .springPress(
                            enabled = logs.isNotEmpty(),
                            onClick = {
                                HapticHelper.performTapClick(context)
                                val safePrefix = "dornelio_" + levelName.lowercase().replace(" ", "_")
                                val file = LogExportHelper.createMarkdownLogFile(context, logs, safePrefix, levelName)
                                if (file != null) {
                                    // Reached only when the helper returned a file for the prefix
                                    // built above. The prefix is lowercased with spaces turned
                                    // into underscores, so "Warn Net" becomes "dornelio_warn_net".
                                    // The toast is shown before the share chooser opens.
                                    Toast.makeText(context, context.getString(R.string.logs_export_file_created), Toast.LENGTH_SHORT).show()
                                    // The file that createMarkdownLogFile returned is handed
                                    // straight to the share helper. The sheet is dismissed only
                                    // after that call returns.
                                    LogExportHelper.shareLogFile(context, file)
                                    // The sheet closes only on the success branch.
                                    onDismissRequest()
                                } else {
                                    // On failure the sheet stays open, so the user can still use
                                    // the copy action or try the export again.
                                    Toast.makeText(context, context.getString(R.string.logs_export_failed), Toast.LENGTH_SHORT).show()
                                }
                            }
                        ),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, amoledBorder)
                ) {
                    // This button's border, icon and label stay muted whether or not entries
                    // exist. Only its enabled click flag tracks the empty list.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The download icon is drawn in the muted color in both states.
                        DornelioIcon(R.drawable.ic_download, Modifier.size(16.dp), null, textMuted)
                        Spacer(Modifier.width(6.dp))
                        // The label keeps the same muted color and size as the icon, whether or
                        // not there are entries.
                        Text(stringResource(R.string.logs_tab_sheet_btn_download_md), color = textMuted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
