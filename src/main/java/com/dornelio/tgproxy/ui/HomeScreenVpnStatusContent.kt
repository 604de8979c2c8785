/*
 * Shows a one-line VPN status: a small coloured dot, a status word and, only while connected, a
 * thin divider and the running uptime. Content reads both State values during composition, so a
 * change to either one recomposes the row. The uptime is VpnStatus.uptimeMs cut to whole seconds,
 * formatted by formatUptime and drawn by RollingNumberText, which animates only the characters
 * that change. isCompactHeight only chooses the smaller of two font sizes.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.runtime.key
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.vpn.VpnStatus
import com.dornelio.tgproxy.ui.theme.ProtocolColors
import com.dornelio.tgproxy.ui.theme.VpnUiState
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

internal class HomeScreenVpnStatusContent(
    private val colors: ProtocolColors,
    private val isCompactHeight: Boolean,
    private val vpnState: State<VpnUiState>,
    private val vpnStatus: State<VpnStatus>,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val vpn = vpnState.value
            // The when is exhaustive over VpnUiState, so adding a state fails to compile until it
            // gets a colour; the two transitional states share one fixed colour, and only
            // CONNECTED follows the theme's primary colour.
            val vpnDotColor = when (vpn) {
                VpnUiState.CONNECTED -> colors.primary
                VpnUiState.DISCONNECTED -> Color(0xFF353C4F)
                VpnUiState.CONNECTING, VpnUiState.DISCONNECTING -> Color(0xFFFF9E00)
            }
            // The Surface has empty content, so it draws nothing but the 6 dp filled circle.
            Surface(
                modifier = Modifier.size(6.dp),
                shape = CircleShape,
                color = vpnDotColor
            ) { }
            val vpnLabel = when (vpn) {
                VpnUiState.CONNECTED -> stringResource(R.string.status_vpn_enabled)
                VpnUiState.CONNECTING -> stringResource(R.string.status_vpn_connecting)
                VpnUiState.DISCONNECTING -> stringResource(R.string.status_vpn_disconnecting)
                VpnUiState.DISCONNECTED -> stringResource(R.string.status_vpn_disabled)
            }
            // Same size and spacing as the uptime text, so the label and the numbers line up on
            // one baseline style.
            Text(
                text = vpnLabel,
                color = if (vpn == VpnUiState.CONNECTED) textWhite else textMuted,
                fontSize = if (isCompactHeight) 13.5.sp else 14.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp
            )
            // vpnStatus.value is read only inside this branch, so while the state is not
            // CONNECTED, uptime updates do not cause this row to recompose.
            if (vpn == VpnUiState.CONNECTED) {
                // Integer division drops the leftover milliseconds: 61_999 ms becomes 61 s, shown
                // as 1:01.
                val uptimeText = formatUptime(vpnStatus.value.uptimeMs / 1000)
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(13.dp)
                        .background(colors.primary.copy(alpha = 0.35f))
                )
                RollingNumberText(
                    text = uptimeText,
                    color = colors.primary,
                    fontSize = if (isCompactHeight) 13.5.sp else 14.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.1.sp
                )
            }

        }
    }
}

/** Uptime in seconds as "m:ss", or "h:mm:ss" from one hour on. */
internal fun formatUptime(totalSeconds: Long): String {
    // Worked case: 3725 s gives h = 1, m = 125 / 60 = 2, s = 5, so "1:02:05"; 59 s gives h = 0 and
    // "0:59". Minutes are not zero-padded in the short form.
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Text whose changed characters roll in from below, one column per character. */
@Composable
internal fun RollingNumberText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    letterSpacing: TextUnit,
) {
    Row {
        // Each character gets its own AnimatedContent keyed by index, so only positions whose
        // character differs animate: 1:09 to 1:10 rolls the last two columns. Columns are matched
        // by position, not by place value, so when the length changes, as from 59:59 to 1:00:00,
        // nearly every column rolls.
        text.forEachIndexed { index, ch ->
            key(index) {
                AnimatedContent(
                    targetState = ch,
                    transitionSpec = { (slideInVertically { it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut()) },
                    label = "rollingDigit",
                ) { c ->
                    Text(c.toString(), color = color, fontSize = fontSize, fontWeight = fontWeight, letterSpacing = letterSpacing)
                }
            }
        }
    }
}
