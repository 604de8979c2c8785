/*
 * Shows a crash report in a modal bottom sheet that is capped at 520 dp and lays everything out in
 * one scrolling column. The column holds a header, the report summary, file name and metadata
 * cards, a stack-trace card, an optional recent-logs card, and then the action buttons. Two local
 * flags decide whether the stack-trace and log cards are expanded, and each card's toggle flips
 * its own flag. Every button first plays HapticHelper.performTapClick and then either calls
 * onDismiss or passes the context and report to a CrashReportManager method. The private helpers
 * at the end draw the smaller pieces: the log header, file name, metadata rows and button labels.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.crash.CrashReport
import com.dornelio.tgproxy.service.crash.CrashReportManager
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

import java.io.File

/**
 * Opaque red used for the badge text, the open-issue label and the open-issue border; the two
 * colours below use the same RGB.
 */
internal val EmergencyCarmine = Color(0xFFEF4444)

/**
 * Same red at alpha 0x66 (about 40%), used for the badge and summary-card borders.
 */
internal val CarmineBorder = Color(0x66EF4444)

/**
 * Same red at alpha 0x14 (about 8%), used to fill the badge, the summary card and the open-issue
 * button, so the red text and borders stay readable over it.
 */
private val CarmineBackground = Color(0x14EF4444)



/**
 * Stateless toward its caller: the only outputs are the onDismiss calls and the CrashReportManager
 * calls. The expansion flags live in remember, so they last across recompositions but reset
 * whenever the sheet leaves the composition.
 */
@Composable

fun CrashReportSheet(

    report: CrashReport,

    onDismiss: () -> Unit,

    modifier: Modifier = Modifier,

) {

    // Read once here so the click lambdas below, which run outside composition, can pass it to
    // HapticHelper and CrashReportManager.
    val context = LocalContext.current



    /* ── Local state: expanded / collapsed ── */

    val stackExpandedState = remember { mutableStateOf(false) }
    // The holder is kept in its own val as well as delegated, because CrashReportHeader is given
    // the MutableState itself rather than a Boolean snapshot, so it works with the same state this
    // card's toggle flips.
    var stackExpanded by stackExpandedState

    // Only the Boolean is ever needed for the logs card, so plain delegation is enough here.
    var logsExpanded by remember { mutableStateOf(false) }



    /* ── Derived: short report file name ── */

    val reportFileName = remember(report.reportFilePath, report.timestampMs) {

        // Keyed on path and timestamp, so it is recomputed only when either changes. A path of
        // "/x/y/crash_7.log" gives "crash_7.log"; a null path with timestamp 42 gives
        // "crash_report_42.log".
        report.reportFilePath?.let { File(it).name }

            ?: "crash_report_${report.timestampMs}.log"

    }



    // The 520 dp cap applies to the sheet itself; longer content scrolls inside the column instead
    // of growing the sheet.
    DornelioModalBottomSheet(

        onDismissRequest = onDismiss,

        modifier = modifier.heightIn(max = 520.dp),

    ) {

        // Modifier order matters here: the horizontal padding sits outside the scroll, so the side
        // margins stay fixed, while the bottom padding comes after verticalScroll and is part of
        // the scrolled content, so it appears only at the end of the scroll.
        Column(

            modifier = Modifier

                .fillMaxWidth()

                .padding(horizontal = 20.dp)

                .verticalScroll(rememberScrollState())

                .padding(bottom = 12.dp),

            verticalArrangement = Arrangement.spacedBy(14.dp),

        ) {

            /* ════════════════════════════════════════════════ */

            /* 1. Header — badge, title + subtitle               */

            /* ════════════════════════════════════════════════ */

            Row(

                modifier = Modifier

                    .fillMaxWidth()

                    .padding(top = 4.dp),

                verticalAlignment = Alignment.CenterVertically,

            ) {

                // The weight lets the text column take all the width left over after the 12 dp
                // spacer and the 32 dp close button.
                Column(modifier = Modifier.weight(1f)) {

                    /* Badge */

                    Box(

                        modifier = Modifier

                            .border(

                                BorderStroke(1.dp, CarmineBorder),

                                RoundedCornerShape(12.dp),

                            )

                            .background(

                                CarmineBackground,

                                RoundedCornerShape(12.dp),

                            )

                            .padding(horizontal = 10.dp, vertical = 3.dp),

                        contentAlignment = Alignment.TopStart,

                    ) {

                        Text(

                            stringResource(R.string.crash_sheet_badge),

                            color = EmergencyCarmine,

                            fontSize = 10.sp,

                            fontWeight = FontWeight.Bold,

                            letterSpacing = 1.sp,

                        )

                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    Text(

                        stringResource(R.string.crash_sheet_title),

                        color = textWhite,

                        fontSize = 18.sp,

                        fontWeight = FontWeight.Bold,

                    )

                    Spacer(modifier = Modifier.height(2.dp))

                    Text(

                        stringResource(R.string.crash_sheet_subtitle),

                        color = textMuted,

                        fontSize = 12.sp,

                    )

                }

                // With the weighted column, this keeps long titles from running into the close
                // button.
                Spacer(modifier = Modifier.width(12.dp))

                /* Close button */

                Box(

                    modifier = Modifier

                        .size(32.dp)

                        .border(BorderStroke(1.dp, amoledBorder), CircleShape)

                        .clip(CircleShape)

                        .springPress {

                            // Feedback is played before onDismiss, the same order every button in
                            // this sheet uses.
                            HapticHelper.performTapClick(context)

                            onDismiss()

                        },

                    contentAlignment = Alignment.Center,

                ) {

                    DornelioIcon(

                        id = R.drawable.ic_close,

                        modifier = Modifier.size(14.dp),

                        contentDescription = null,

                        tint = textMuted,

                    )

                }

            }



            /* ════════════════════════════════════════════════ */

            /* 2. Summary Card — carmine background               */

            /* ════════════════════════════════════════════════ */

            Surface(

                modifier = Modifier.fillMaxWidth(),

                shape = RoundedCornerShape(16.dp),

                color = CarmineBackground,

                border = BorderStroke(1.dp, CarmineBorder),

            ) {

                // CrashReportContent(report) returns a function that is invoked at once with the
                // trailing (), so the summary body is whatever that returned function emits.
                CrashReportContent(report)()

            }



            /* ── Report file name card ── */

            Surface(

                modifier = Modifier.fillMaxWidth(),

                shape = RoundedCornerShape(14.dp),

                color = Color.Transparent,

                border = BorderStroke(1.dp, amoledBorder),

            ) {

                ReportFileName(reportFileName)

            }



            /* ── Metadata card ── */

            Surface(

                modifier = Modifier.fillMaxWidth(),

                shape = RoundedCornerShape(14.dp),

                color = Color.Transparent,

                border = BorderStroke(1.dp, amoledBorder),

            ) {

                // Rows come from ReportMetadata below and share the file-name card's 14 dp corners
                // and neutral border.
                ReportMetadata(report)

            }



            /* ════════════════════════════════════════════════ */

            /* 3. Stack Trace — expandable card                    */

            /* ════════════════════════════════════════════════ */

            DornelioExpandableCard(

                isExpanded = stackExpanded,

                onToggle = {

                    HapticHelper.performTapClick(context)

                    stackExpanded = !stackExpanded

                },

                content = { CrashReportStackTraceCard(report) },

                header = { CrashReportHeader(report, stackExpandedState) },

            )



            /* ════════════════════════════════════════════════ */

            /* 4. Recent Logs — expandable (hidden if empty)       */

            /* ════════════════════════════════════════════════ */

            if (report.recentLogs.isNotEmpty()) {

                // Never composed when recentLogs is empty, so no empty card or zero count is
                // shown; unlike the stack-trace card, its header gets only the Boolean.
                DornelioExpandableCard(

                    isExpanded = logsExpanded,

                    onToggle = {

                        HapticHelper.performTapClick(context)

                        logsExpanded = !logsExpanded

                    },

                    content = { CrashReportExpandedContent(report) },

                    header = { LogsHeader(report, logsExpanded) },

                )

            }



            // The column's 14 dp spacing applies on both sides of this spacer, giving a 32 dp gap
            // (14 + 4 + 14) before the primary action.
            Spacer(modifier = Modifier.height(4.dp))



            /* ════════════════════════════════════════════════ */

            /* 5. Open Issue — primary carmine button (48 dp)      */

            /* ════════════════════════════════════════════════ */

            Surface(

                modifier = Modifier

                    .fillMaxWidth()

                    .height(48.dp)

                    .clip(RoundedCornerShape(14.dp))

                    .springPress {

                        HapticHelper.performTapClick(context)

                        // The sheet stays open after this call, and after the share and copy calls
                        // below; only the two close controls call onDismiss.
                        CrashReportManager.openGitHubIssue(context, report)

                    },

                shape = RoundedCornerShape(14.dp),

                color = CarmineBackground,

                border = BorderStroke(1.dp, EmergencyCarmine),

            ) {

                OpenIssueContent()

            }



            /* ════════════════════════════════════════════════ */

            /* 6. Secondary Actions — Share + Copy (44 dp)        */

            /* ════════════════════════════════════════════════ */

            Row(

                modifier = Modifier.fillMaxWidth(),

                horizontalArrangement = Arrangement.spacedBy(10.dp),

                verticalAlignment = Alignment.Top,

            ) {

                /* Share button */

                Surface(

                    modifier = Modifier

                        .weight(1f)

                        .height(44.dp)

                        .clip(RoundedCornerShape(12.dp))

                        .springPress {

                            HapticHelper.performTapClick(context)

                            // Gets the whole report object, so it is up to CrashReportManager to
                            // decide which file or text it uses.
                            CrashReportManager.shareCrashReportFile(context, report)

                        },

                    shape = RoundedCornerShape(12.dp),

                    color = Color.Transparent,

                    border = BorderStroke(1.dp, amoledBorder),

                ) {

                    ShareContent()

                }



                /* Copy button */

                Surface(

                    modifier = Modifier

                        .weight(1f)

                        .height(44.dp)

                        .clip(RoundedCornerShape(12.dp))

                        .springPress {

                            HapticHelper.performTapClick(context)

                            // Shares the 1f weight with the share button, so the two split the row
                            // width equally after the 10 dp gap.
                            CrashReportManager.copyCrashReport(context, report)

                        },

                    shape = RoundedCornerShape(12.dp),

                    color = Color.Transparent,

                    border = BorderStroke(1.dp, amoledBorder),

                ) {

                    CopyContent()

                }

            }



            /* ════════════════════════════════════════════════ */

            /* 7. Close — borderless button at the bottom          */

            /* ════════════════════════════════════════════════ */

            Surface(

                modifier = Modifier

                    .fillMaxWidth()

                    .height(40.dp)

                    .clip(RoundedCornerShape(10.dp))

                    .springPress {

                        HapticHelper.performTapClick(context)

                        // Same action as the header's close icon, repeated as a full-width target
                        // at the bottom of the scroll.
                        onDismiss()

                    },

                shape = RoundedCornerShape(10.dp),

                color = Color.Transparent,

            ) {

                CloseContent()

            }

        }

    }

}


/**
 * Summarises the log card when collapsed: a title, the number of log entries, and a rotating icon.
 */
@Composable
private fun LogsHeader(report: CrashReport, expanded: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Recent logs", color = textWhite, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text("${report.recentLogs.size}", color = textMuted, fontSize = 11.sp)
        }
        // The icon turns from 45° when collapsed to 225° when expanded, a 180° turn for each
        // toggle; there is no animation, so it snaps on recomposition.
        DornelioIcon(R.drawable.ic_close, Modifier.size(14.dp).rotate(if (expanded) 225f else 45f), tint = textMuted)
    }
}

/**
 * Monospace keeps the file name's underscores and digits easy to read and evenly spaced.
 */
@Composable
private fun ReportFileName(name: String) {
    Text(name, Modifier.padding(14.dp), color = textMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}

/**
 * Each value is built with string templates, so a null field in CrashReport would print as the
 * text "null" rather than being skipped.
 */
@Composable
private fun ReportMetadata(report: CrashReport) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Label/value pairs are destructured in forEach. For example, versionName "1.2", code 12
        // and buildType "release" give the App row "1.2 (12, release)".
        listOf(
            "Time" to report.timestampIso,
            "App" to "${report.appVersionName} (${report.appVersionCode}, ${report.buildType})",
            "Device" to "${report.deviceManufacturer} ${report.deviceModel}",
            "Android" to "${report.androidRelease} (SDK ${report.androidSdk})",
            "Mode" to report.proxyMode,
        ).forEach { (label, value) ->
            Row {
                // The fixed 72 dp label width lines up every value in a single column, whatever
                // the label length.
                Text(label, Modifier.width(72.dp), color = textMuted, fontSize = 11.5.sp)
                Text(value, color = textWhite, fontSize = 11.5.sp)
            }
        }
    }
}

/**
 * Shared label used by all four bottom buttons; only the text and colour change, and the colour
 * defaults to textWhite.
 */
@Composable
private fun ActionLabel(text: String, color: Color = textWhite) {
    // A Material3 Surface passes its minimum size down to its content, so this Box stretches to
    // the button's full size and its Center alignment centres the text in the button.
    Box(contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * This is the one label drawn in the emergency red, which matches the open-issue button's border.
 */
@Composable
private fun OpenIssueContent() = ActionLabel("Open issue", EmergencyCarmine)

@Composable
private fun ShareContent() = ActionLabel(stringResource(R.string.crash_btn_share_file))

@Composable
private fun CopyContent() = ActionLabel("Copy")

/**
 * Muted colour, so the borderless close button reads as less prominent than the actions above it.
 */
@Composable
private fun CloseContent() = ActionLabel("Close", textMuted)
