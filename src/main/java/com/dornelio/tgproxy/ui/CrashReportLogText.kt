/*
 * Renders a crash report's recent log lines as one dim monospace block that scrolls both
 * vertically and horizontally.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.service.crash.CrashReport
import com.dornelio.tgproxy.ui.theme.textWhite

@Composable
fun CrashReportLogText(report: CrashReport) {
    // The lines are joined with newlines, then trimmed to drop leading and trailing whitespace; an
    // empty log list gives an empty string.
    val logsText = report.recentLogs.joinToString(separator = "\n").trim()
    // Horizontal scrolling gives the text unbounded width, so long log lines stay on one line
    // instead of wrapping.
    Text(
        text = logsText,
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .horizontalScroll(rememberScrollState())
            .padding(10.dp),
        color = textWhite.copy(alpha = 0.85f),
        fontSize = 10.5.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 15.sp,
    )
}
