/*
 * Renders one crash report as a card row: a bordered square holding a bug icon, then a text column
 * showing the report's exception class, message, cause and thread. The class is itself a
 * composable function value. The report is fixed at construction, and each invoke draws from it,
 * so an instance can be passed wherever a composable lambda is expected.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.crash.CrashReport
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

internal class CrashReportContent(private val report: CrashReport) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The border and the clip use the same 10.dp rounded shape, so the outline and the
            // clipped content share corners. The icon is decorative, so it has no content
            // description.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .border(
                        border = BorderStroke(1.dp, CarmineBorder),
                        shape = RoundedCornerShape(10.dp),
                    )
                    .clip(RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                DornelioIcon(
                    id = R.drawable.ic_bug,
                    modifier = Modifier.size(18.dp),
                    contentDescription = null,
                    tint = EmergencyCarmine,
                )
            }

            // weight(1f) gives the text column all the width left after the 36.dp box and the
            // 12.dp gap, so long text wraps instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                // The class name is capped at two lines with an ellipsis, while the message and
                // cause below it have no line limit.
                Text(
                    text = report.exceptionClass,
                    color = EmergencyCarmine,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )

                // A message that is empty or only whitespace drops both the text and its 4.dp
                // spacer, so no stray gap is left.
                if (report.exceptionMessage.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = report.exceptionMessage,
                        color = textWhite,
                        fontSize = 12.5.sp,
                        lineHeight = 17.sp,
                    )
                }

                // The cause may be null. A null or blank cause skips the line; otherwise it is
                // formatted into the cause prefix string resource.
                if (!report.causeMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.crash_report_cause_prefix, report.causeMessage),
                        color = textMuted,
                        fontSize = 11.5.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 15.sp,
                    )
                }

                // The thread line always shows, after a larger 6.dp gap, with the thread name and
                // id formatted into one resource string.
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.crash_report_thread_prefix, report.threadName, report.threadId),
                    color = textMuted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
