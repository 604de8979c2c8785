/*
 * Renders a compact routing-state card as a Compose column: a header with an info button, a
 * divider, optional route and trust rows, and an engine status row. The class is itself the
 * composable lambda, so constructor values are captured once and read on every invocation. The
 * only state it writes is the caller-owned showInfoDialog flag, which the info button sets to
 * true. The engine status row is always shown.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted

internal class UplinkStateContent(
    private val effectiveRoute: String,
    private val operator: String,
    private val isTrustBoundaryMaintained: Boolean,
    private val isPrivateNode: Boolean,
    private val isProxyRunning: Boolean,
    private val haptic: HapticFeedback,
    private val showInfoDialog: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.uplink_dialog_section_routing),
                    color = textMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp
                )
                // Plays the haptic tick, then sets the shared flag; resetting it to false happens
                // outside this class.
                InfoButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        showInfoDialog.value = true
                    }
                )
            }
            HorizontalDivider(
                thickness = 0.8.dp,
                color = amoledBorder
            )
            // A blank route (empty or only whitespace) hides the route, operator and trust rows
            // together, leaving only the status row.
            if (effectiveRoute.isNotBlank()) {
                UplinkStateRow(stringResource(R.string.uplink_actual_route), effectiveRoute)
                if (operator.isNotBlank()) {
                    UplinkStateRow(stringResource(R.string.uplink_node_operator), operator)
                }
                val infoLabel = stringResource(R.string.uplink_trust_boundary)
                // Branch order matters: isPrivateNode is only consulted when the boundary holds,
                // so maintained=false with private=true still yields the third-party text.
                val infoValue = when {
                    isTrustBoundaryMaintained && isPrivateNode -> stringResource(R.string.uplink_trust_private)
                    isTrustBoundaryMaintained -> stringResource(R.string.uplink_trust_default)
                    else -> stringResource(R.string.uplink_trust_third_party)
                }
                // Warning styling depends only on the trust flag, never on isPrivateNode.
                UplinkStateRow(infoLabel, infoValue, isWarning = !isTrustBoundaryMaintained)
            }
            val statusLabel = stringResource(R.string.uplink_engine_status)
            val statusValue = if (isProxyRunning) stringResource(R.string.uplink_engine_running) else stringResource(R.string.uplink_engine_stopped)
            UplinkStateRow(statusLabel, statusValue)
        }
    }
}
