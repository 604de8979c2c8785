package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted

/** The SOCKS5 password's eye icon for one state: the slashed eye while the password is shown. */
internal val socks5EyeIcon: @Composable (Boolean) -> Unit = { visible ->
    DornelioIcon(if (visible) R.drawable.ic_eye_slash else R.drawable.ic_eye, Modifier.size(18.dp), tint = textMuted)
}
