package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.PortConflictReport
import com.dornelio.tgproxy.ui.theme.amoledSurface
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * The port-conflict report: each occupied port with its owner when known; "switch to free ports"
 * moves the app's ports, "recheck" scans again, a resolved report says so.
 */
@Composable
internal fun PortConflictSheet(
    report: PortConflictReport,
    isScanning: Boolean,
    isResolved: Boolean,
    onSwitchPorts: () -> Unit,
    onRecheck: () -> Unit,
    onDismiss: () -> Unit,
) {
    val alertAmber = Color(0xFFFFB703)
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(22.dp), color = amoledSurface, border = BorderStroke(1.dp, alertAmber.copy(alpha = 0.45f))) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    stringResource(if (isResolved) R.string.port_conflict_resolved_title else R.string.port_conflict_title),
                    color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
                report.occupiedPorts.forEach { occupied ->
                    val owner = occupied.exactOwnerApp?.appName ?: occupied.rawSummary
                    Text(
                        stringResource(R.string.port_conflict_port_busy, occupied.protocolLabel, occupied.port, owner),
                        color = textMuted, fontSize = 13.sp,
                    )
                }
                if (!isResolved && report.hasConflict) {
                    Button(
                        onClick = onSwitchPorts,
                        enabled = !isScanning,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = alertAmber, contentColor = Color.Black),
                    ) { Text(stringResource(R.string.port_conflict_btn_switch_ports), fontWeight = FontWeight.Bold) }
                    TextButton(onClick = onRecheck, enabled = !isScanning) { Text(stringResource(R.string.port_conflict_btn_recheck), color = textMuted) }
                }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.port_conflict_btn_close), color = textMuted) }
            }
        }
    }
}
