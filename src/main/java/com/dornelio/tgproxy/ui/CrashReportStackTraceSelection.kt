/*
 * Makes the stack trace text selectable so users can copy it.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable

import com.dornelio.tgproxy.service.crash.CrashReport

@Composable
fun CrashReportStackTraceSelection(report: CrashReport) {
    SelectionContainer { CrashReportStackTraceText(report) }
}
