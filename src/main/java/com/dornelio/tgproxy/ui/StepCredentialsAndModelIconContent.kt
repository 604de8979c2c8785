/*
 * Draws the OpenRouter key's visibility icon from the caller's Boolean state; the caller owns the
 * state and the toggling.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.textMuted

/** The OpenRouter key's eye icon: fades to the slashed eye while the key is shown. */
@Composable
internal fun StepCredentialsAndModelIconContent(isOpenRouterKeyVisible: MutableState<Boolean>) {
    // Reading `.value` here makes the icon follow the caller's state. Each flip crossfades over
    // 180 ms. The icon has no content description and no click handler of its own.
    Crossfade(isOpenRouterKeyVisible.value, animationSpec = tween(180), label = "openRouterKeyEye") { visible ->
        DornelioIcon(if (visible) R.drawable.ic_eye_slash else R.drawable.ic_eye, Modifier.size(18.dp), tint = textMuted)
    }
}
