/*
 * Renders a 32dp icon button that flips a caller-owned visibility flag for the OpenRouter key, and
 * hands the same state to the icon content it draws.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun StepCredentialsAndModelVisibilityToggle(
    isOpenRouterKeyVisible: MutableState<Boolean>,
) {
    // Each tap inverts the shared value (true becomes false and back), so the caller holding this
    // state sees the change.
    IconButton(
        onClick = { isOpenRouterKeyVisible.value = !isOpenRouterKeyVisible.value },
        modifier = Modifier.size(32.dp),
    ) {
        StepCredentialsAndModelIconContent(
            isOpenRouterKeyVisible = isOpenRouterKeyVisible,
        )
    }
}
