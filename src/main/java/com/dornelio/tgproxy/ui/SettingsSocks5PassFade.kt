/*
 * Crossfades the SOCKS5 password eye icon over 180 ms each time showSocks5Pass flips.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

internal class SettingsSocks5PassFade(private val showSocks5Pass: Boolean) {
    @Composable
    operator fun invoke() {
        Crossfade(showSocks5Pass, animationSpec = tween(180), label = "socks5EyeFade", content = socks5EyeIcon)
    }
}
