package com.dornelio.tgproxy.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.dornelio.tgproxy.core.ProxyMode

/** The accent pair of one protocol: [primary] for strokes and fills, [light] for highlights. */
@Immutable
data class ProtocolColors(
    val primary: Color,
    val light: Color,
) {
    companion object {
        val Mtproto = ProtocolColors(mtprotoAccent, Color(0xFF8FD6FF))
        val Socks5 = ProtocolColors(Socks5Accent, Color(0xFFCDBBFF))
        val Vpn = ProtocolColors(VpnAccent, Color(0xFFFFB870))

        /** A pair made from one accent colour: the highlight is the accent lifted towards white. */
        fun fromAccent(accent: Color) = ProtocolColors(accent, lerp(accent, Color.White, 0.45f))

        /** The default pair of a protocol tab. */
        fun forProtocol(protocol: ProxyMode, isSocks5: Boolean, isVpn: Boolean): ProtocolColors = when {
            isVpn -> Vpn
            isSocks5 || protocol == ProxyMode.SOCKS5 -> Socks5
            else -> Mtproto
        }
    }
}

/** The colours of the protocol on screen; DornelioTheme provides them. */
val LocalProtocolColors = compositionLocalOf { ProtocolColors.Mtproto }

/** The accent the theme settings impose on every protocol, or null when each keeps its own. */
internal val LocalThemeAccent = staticCompositionLocalOf<Color?> { null }

/** The colours of a protocol, cross-faded when the protocol or the theme accent changes. */
@Composable
fun rememberAnimatedProtocolColors(
    protocol: ProxyMode = ProxyMode.MTPROTO,
    isSocks5: Boolean = false,
    isVpn: Boolean = false,
): ProtocolColors {
    val accent = LocalThemeAccent.current
    val target = accent?.let { ProtocolColors.fromAccent(it) }
        ?: ProtocolColors.forProtocol(protocol, isSocks5, isVpn)
    val primary by animateColorAsState(target.primary, tween(450), label = "protocolPrimary")
    val light by animateColorAsState(target.light, tween(450), label = "protocolLight")
    return ProtocolColors(primary, light)
}
