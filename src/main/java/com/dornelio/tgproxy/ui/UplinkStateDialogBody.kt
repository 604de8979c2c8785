/*
 * Builds the body of a dialog that describes the current uplink. It shows a header row with a
 * section label and a mode badge, a divider, and then label/value rows drawn through
 * UplinkStateRow. The constructor's isSocks5 flag picks the MTProto layout or the SOCKS5 layout.
 * Within each layout, the worker settings and the application config's TLS flag choose which
 * transport and encryption strings appear. Ports and the TLS flag are read from the application
 * each time Content composes, and the other inputs stay fixed once the object is built.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.core.WorkerProfile
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted

/**
 * Holds the inputs that choose the layout. Content has to be called from a composable scope
 * because it reads LocalContext and string resources.
 */
internal class UplinkStateDialogBody(
    private val isSocks5: Boolean,
    private val activeWorker: WorkerProfile,
    private val socks5UplinkMode: Int,
    private val modeTitle: String
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.uplink_dialog_section_protocol),
                    color = textMuted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp
                )
                // The badge is a transparent surface with a 1dp green outline at 80% alpha, and it
                // shows modeTitle exactly as passed in.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, activeGreenLed.copy(alpha = 0.8f))
                ) {
                    Text(
                        text = modeTitle,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
            HorizontalDivider(thickness = 0.8.dp, color = amoledBorder)

            val context = LocalContext.current
            // The safe cast yields null when the application context is not a DornelioApplication.
            // The worker check then reads false and the SOCKS5 port falls back to 10888.
            val app = context.applicationContext as? DornelioApplication

            if (!isSocks5) {
                // The worker path needs both the stored preference and a non-blank worker domain.
                // For example, with the preference on and the domain "a.example" the result is
                // true, while a blank domain or a null app gives false.
                val isWorkerActive = app?.prefsManager?.isUseWorkerMtproto() == true && activeWorker.domain.isNotBlank()
                
                // The bind port comes from the application config when it can be reached and is
                // 1443 otherwise.
                UplinkStateRow(stringResource(R.string.uplink_field_protocol), "Telegram MTProto • :${app?.config?.bindPort ?: 1443}")
                
                // With an active worker, the TLS flag picks the port: TLS on gives "WSS • :443"
                // and TLS off gives "WS • :80". Without an active worker, the Flowseal CDN string
                // is shown whatever the TLS flag says.
                val transportStr = if (isWorkerActive) {
                    if (DornelioApplication.instance.config.isTlsEnabled) "Cloudflare Worker WSS • :443"
                    else "Cloudflare Worker WS • :80"
                } else {
                    "Anycast CDN Flowseal • kws*.apiws"
                }
                UplinkStateRow(stringResource(R.string.uplink_field_transport), transportStr)

                // The worker name and domain rows show only on the worker path, so the Flowseal
                // path lists protocol, transport, encryption and cache rows only.
                if (isWorkerActive) {
                    UplinkStateRow(stringResource(R.string.uplink_field_active_worker), activeWorker.name)
                    UplinkStateRow(stringResource(R.string.uplink_field_node_domain), activeWorker.domain)
                }

                // The encryption row follows the same TLS flag as the transport row, so the two
                // rows always agree on whether TLS is on.
                UplinkStateRow(
                    stringResource(R.string.uplink_field_encryption),
                    if (DornelioApplication.instance.config.isTlsEnabled) "Fake-TLS 1.3 • dd-secret" else stringResource(R.string.uplink_field_encryption_disabled)
                )
                UplinkStateRow(stringResource(R.string.uplink_field_cache_nodes), stringResource(R.string.uplink_field_cache_nodes_val))
            } else {
                // Mode 1, or no worker domain configured, routes through the Flowseal CDN pool
                val isFlowseal = socks5UplinkMode == 1 || activeWorker.domain.isBlank()
                // The SOCKS5 port is read the same way as the MTProto bind port, but it has its
                // own fallback.
                val port = app?.config?.socks5Port ?: 10888

                UplinkStateRow(stringResource(R.string.uplink_field_protocol), "SOCKS5 TCP Relay • :$port")
                
                // This works the reverse way from the MTProto branch: the worker strings appear
                // only when isFlowseal is false. For example, mode 0 with a non-blank domain and
                // TLS on gives "Cloudflare Worker WSS • :443".
                val transportStr = if (isFlowseal) {
                    "Anycast CDN Flowseal • kws*.apiws"
                } else {
                    if (DornelioApplication.instance.config.isTlsEnabled) "Cloudflare Worker WSS • :443"
                    else "Cloudflare Worker WS • :80"
                }
                UplinkStateRow(stringResource(R.string.uplink_field_transport), transportStr)
                
                // On the Flowseal path the node domain is a fixed pool description rather than a
                // worker domain.
                if (isFlowseal) {
                    UplinkStateRow(stringResource(R.string.uplink_field_node_domain), "Flowseal Anycast Pool (20 узлов)")
                    UplinkStateRow(stringResource(R.string.uplink_field_cache_nodes), stringResource(R.string.uplink_field_cache_nodes_val))
                } else {
                    // The worker rows appear only when the active worker has a non-blank domain.
                    if (activeWorker.domain.isNotBlank()) {
                        UplinkStateRow(stringResource(R.string.uplink_field_active_worker), activeWorker.name)
                        UplinkStateRow(stringResource(R.string.uplink_field_node_domain), activeWorker.domain)
                    } else {
                        UplinkStateRow(stringResource(R.string.uplink_field_node_domain), stringResource(R.string.wm_dev_workers_removed_title))
                    }
                }
                // The connection pool row comes last in every SOCKS5 case, and the MTProto layout
                // has no such row.
                UplinkStateRow(stringResource(R.string.uplink_field_conn_pool), "WsPool • WSS Standby")
            }
        }
    }
}
