/*
 * Wraps the selectable stack trace in a bordered, rounded surface whose height is capped. Once the
 * text grows past that cap, it scrolls inside the card instead of stretching the surrounding
 * layout.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.service.crash.CrashReport
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.amoledSurfaceLow

@Composable
fun ColumnScope.CrashReportStackTraceCard(report: CrashReport) {
    // The 240 dp cap only limits height; the scrolling itself comes from the modifiers on the
    // inner text.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
        shape = RoundedCornerShape(10.dp), color = amoledSurfaceLow,
        border = BorderStroke(1.dp, amoledBorder),
    ) { CrashReportStackTraceSelection(report) }
}
