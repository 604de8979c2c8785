/*
 * Maps a drawable resource id to a composable icon that draws itself with the given color and
 * stroke width, and loads the drawable itself for any other id. The matched icon receives
 * modifier, color and stroke width unchanged. The defaults are a 24dp size, a 1.5dp stroke and the
 * primary color read from LocalProtocolColors in the current composition. Two named wrappers call
 * the antenna and bufferbloat icons directly with the same defaults.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.theme.LocalProtocolColors

// Picks a drawn telemetry icon for a known drawable resource; any other resource is shown as a plain tinted icon.
@Composable
fun DornelioTelemetryIcon(
    iconRes: Int,
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LocalProtocolColors.current.primary,
    strokeWidth: Dp = 1.5.dp,
) {
    // Ids are matched by integer equality, so R.drawable.ic_diag_rtt renders DiagRttIcon. An id
    // not listed here takes the else branch, where strokeWidth has no effect and the icon gets no
    // content description.
    when (iconRes) {
        // Five speed-mode ids, each sent to its own drawn icon.
        R.drawable.ic_speed_eco -> SpeedEcoIcon(modifier, color, strokeWidth)
        R.drawable.ic_speed_balanced -> SpeedBalancedIcon(modifier, color, strokeWidth)
        R.drawable.ic_speed_turbo -> SpeedTurboIcon(modifier, color, strokeWidth)
        R.drawable.ic_speed_ultra -> SpeedUltraIcon(modifier, color, strokeWidth)
        R.drawable.ic_speed_auto -> SpeedAutoIcon(modifier, color, strokeWidth)
        // Twelve diagnostic ids follow. The antenna and bufferbloat ones reach the same icons that
        // the wrappers below call.
        R.drawable.ic_diag_rtt -> DiagRttIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_jitter -> DiagJitterIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_bufferbloat -> DiagBufferbloatIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_files -> DiagFilesIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_media -> DiagMediaIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_voip -> DiagVoipIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_delivery -> DiagDeliveryIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_protocol -> DiagProtocolIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_antenna -> DiagAntennaIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_cloudflare -> DiagCloudflareIcon(modifier, color, strokeWidth)
        R.drawable.ic_diag_worker -> DiagWorkerIcon(modifier, color, strokeWidth)
        // A new drawn icon needs a branch here. Without one, its id is loaded through
        // painterResource in the else branch.
        R.drawable.ic_diag_formula -> DiagFormulaIcon(modifier, color, strokeWidth)
        else -> Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = modifier,
            tint = color,
        )
    }
}

// Diagnostic icons for tight contexts (24dp, 1.5dp default).

@Composable
fun IconDiagAntenna(modifier: Modifier = Modifier.size(24.dp), color: Color = LocalProtocolColors.current.primary, strokeWidth: Dp = 1.5.dp) =
    DiagAntennaIcon(modifier, color, strokeWidth)

/**
 * These wrappers only fix the 24dp size and 1.5dp stroke defaults. Each forwards to the same drawn
 * icon that DornelioTelemetryIcon picks for that resource.
 */
@Composable
fun IconDiagBufferbloat(modifier: Modifier = Modifier.size(24.dp), color: Color = LocalProtocolColors.current.primary, strokeWidth: Dp = 1.5.dp) =
    DiagBufferbloatIcon(modifier, color, strokeWidth)
