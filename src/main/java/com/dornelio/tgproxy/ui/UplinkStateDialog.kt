/*
 * Builds the home screen's uplink bottom sheet from the flags the caller passes in. It first
 * decides whether the worker or the CDN carries the active protocol, which sets the header
 * subtitle. It then fills two bordered cards: one with the protocol's uplink details and one with
 * the engine's reported route and trust state. A row of buttons below passes control back out
 * through the worker manager, uplink switcher and settings callbacks. The sheet and the trust
 * alert share one remembered flag: it is handed to the route card, and the alert shows while it is
 * true.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.UplinkMode
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The uplink state sheet of the home screen: what carries the active protocol
 * ([UplinkStateDialogBody]) and the route the engine reports ([UplinkStateContent]), with ways to
 * the worker manager, the uplink switcher and the settings.
 */
@Composable
fun UplinkStateDialog(
    isSocks5: Boolean,
    socks5UplinkMode: Int,
    useWorkerMtproto: Boolean,
    activeWorker: WorkerProfile?,
    effectiveRoute: String,
    operator: String,
    trustBoundaryMaintained: Boolean,
    isPrivateNode: Boolean,
    isRunning: Boolean,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenWorkerManager: () -> Unit,
    onOpenWarpSheet: () -> Unit,
) {
    // Read once here and passed down to the route card's content.
    val haptic = LocalHapticFeedback.current
    // Handed to the route card; the alert at the end of this function shows while it is true, and
    // both of its close paths set it back to false.
    val showInfoDialog = remember { mutableStateOf(false) }
    // A missing worker becomes a profile with blank fields, so worker.domain can be read without
    // null checks, and its blank domain makes usesWorker false.
    val worker = activeWorker ?: WorkerProfile("", "", "")
    // Passed to the body card as its protocol label.
    val modeTitle = if (isSocks5) "SOCKS5" else "MTProto"
    // The uplink the rows below describe: the worker while it carries the protocol, else the CDN.
    val usesWorker = worker.domain.isNotBlank() && if (isSocks5) socks5UplinkMode != 1 else useWorkerMtproto

    DornelioModalBottomSheet(onDismissRequest = onDismiss) {
        // The subtitle follows usesWorker. For example, SOCKS5 with uplink mode 1 shows the CDN
        // title even when a worker domain is set. MTProto with useWorkerMtproto on and a non-blank
        // domain shows the worker mode's name.
        DornelioBottomSheetHeader(
            title = stringResource(R.string.uplink_dialog_category),
            onClose = onDismiss,
            subtitle = if (usesWorker) UplinkMode.WORKER.displayName else stringResource(R.string.settings_socks5_uplink_flowseal_title),
        )
        // Scrolls so the two cards and the action row stay reachable when the sheet is shorter
        // than its content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The body gets the raw mode and the possibly blank worker rather than usesWorker, so
            // it makes its own choice of rows from them.
            UplinkCard { UplinkStateDialogBody(isSocks5, worker, socks5UplinkMode, modeTitle).Content() }
            UplinkCard {
                // UplinkStateContent(...) yields a composable that is invoked at once with (); the
                // showInfoDialog state passed here is the same one the alert below reads.
                UplinkStateContent(effectiveRoute, operator, trustBoundaryMaintained, isPrivateNode, isRunning, haptic, showInfoDialog)()
            }
            // Both text buttons take weight 1f, so they split equally the width left after the
            // fixed 40dp settings circle.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                UplinkActionButton(stringResource(R.string.socks5_onboard_open_wm_btn), Modifier.weight(1f), onOpenWorkerManager)
                UplinkActionButton(stringResource(R.string.home_uplink_sheet_title), Modifier.weight(1f), onOpenWarpSheet)
                // The clip comes before springPress so whatever springPress draws stays inside the
                // circle bounded by the round border.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .border(1.dp, amoledBorder, CircleShape)
                        .springPress(onOpenSettings),
                    contentAlignment = Alignment.Center,
                ) {
                    DornelioIcon(R.drawable.ic_settings, Modifier.size(18.dp), null, textMuted)
                }
            }
        }
    }

    // Drawn outside the sheet's content, at the top level of this composable, and only while the
    // flag is set.
    if (showInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showInfoDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showInfoDialog.value = false }) { Text(stringResource(R.string.action_close)) }
            },
            title = { Text(stringResource(R.string.uplink_trust_boundary)) },
            text = {
                Text(
                    stringResource(
                        when {
                            // The private-node text needs both flags, so it must be checked before
                            // the plain trust case. For example, trustBoundaryMaintained true with
                            // isPrivateNode false gives uplink_trust_default.
                            // trustBoundaryMaintained false gives the third-party text whatever
                            // isPrivateNode is.
                            trustBoundaryMaintained && isPrivateNode -> R.string.uplink_trust_private
                            trustBoundaryMaintained -> R.string.uplink_trust_default
                            else -> R.string.uplink_trust_third_party
                        }
                    )
                )
            },
        )
    }
}

/** One row of the uplink summary; a warning row is drawn in amber. */
@Composable
internal fun UplinkStateRow(label: String, value: String, isWarning: Boolean = false) {
    // After the 12dp gap, label and value split the width 42 to 58. Top alignment keeps a wrapped
    // value's first line level with the label.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = textMuted, fontSize = 11.5.sp, modifier = Modifier.weight(0.42f))
        Text(
            value,
            color = if (isWarning) Color(0xFFFBBF24) else textWhite,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(0.58f),
        )
    }
}

/** The small round "i" that explains the routing rows. */
@Composable
internal fun InfoButton(onClick: () -> Unit) {
    // A 24dp circle around a 14dp icon, clipped before springPress like the settings circle in the
    // sheet.
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .border(1.dp, amoledBorder, CircleShape)
            .springPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        DornelioIcon(R.drawable.ic_info_circle, Modifier.size(14.dp), null, textMuted)
    }
}

/**
 * Wraps each card of the sheet in a transparent surface with a 1dp border and 14dp corners; the
 * surface also clips its content to that shape.
 */
@Composable
private fun UplinkCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, amoledBorder),
        content = content,
    )
}

/**
 * The caller's modifier comes first so its weight applies; the 40dp height matches the settings
 * circle beside these buttons.
 */
@Composable
private fun UplinkActionButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.height(40.dp).clip(RoundedCornerShape(10.dp)).springPress(onClick),
        shape = RoundedCornerShape(10.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, amoledBorder),
    ) {
        // Centres the single-line label within the fixed-height button.
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = textWhite, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
