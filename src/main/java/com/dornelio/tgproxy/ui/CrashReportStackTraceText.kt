/*
 * Renders the crash stack trace as small monospace text that scrolls both vertically and
 * horizontally, so long frames are not wrapped.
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
fun CrashReportStackTraceText(report: CrashReport) {
    // Trimming drops leading and trailing blank lines and spaces before display.
    val stackTraceText = report.stackTrace.trim()
    // Both scroll modifiers come before the padding, so the 10 dp padding is part of the scrolled
    // content rather than a fixed frame around it.
    Text(
        stackTraceText,
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()).padding(10.dp),
        color = textWhite.copy(alpha = .9f),
        fontSize = 10.5.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp,
    )
}
