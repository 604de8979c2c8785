/*
 * Draws the header row above a crash report's stack trace: a title with a line count on the left
 * and a rotating arrow indicator on the right. The expanded flag is only read here, never written,
 * so the arrow follows whatever code owns that state.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.crash.CrashReport
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

@Composable
fun CrashReportHeader(report: CrashReport, isStackTraceExpanded: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 gives the text column all width left over after the icon, so the icon stays
        // pinned to the row's end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.crash_stacktrace_title),
                color = textWhite, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(2.dp))
            // The count runs on the untrimmed trace, so a trailing newline adds one empty line:
            // "a\nb\n" gives 3, and an empty trace still gives 1.
            Text("${report.stackTrace.lines().size} строк", color = textMuted, fontSize = 11.sp)
        }
        // Animates from 0 to 180 degrees; with the 45-degree base the icon sits at 45 collapsed
        // and 225 expanded.
        val rot by animateFloatAsState(if (isStackTraceExpanded.value) 180f else 0f, label = "arrow")
        // The close icon turned by 45° serves as the expand/collapse indicator.
        DornelioIcon(R.drawable.ic_close, Modifier.size(14.dp).rotate(45f + rot), tint = textMuted)
    }
}
