package com.dornelio.tgproxy.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.ui.theme.textMuted

// Decoration box for the profile name field: shows the default name as a hint while the input is blank.
@Composable
internal fun ImportWarpProfileInnerTextField(
    defaultPlaceholder: String,
    customProfileName: MutableState<String>,
    innerTextField: @Composable () -> Unit,
) {
    // Whitespace-only input counts as blank, so the hint stays visible.
    if (customProfileName.value.isBlank()) {
        Text(
            text = defaultPlaceholder,
            color = textMuted.copy(alpha = 0.45f),
            fontSize = 12.5.sp,
        )
    }
    // Called after the hint so the input draws on top of it.
    innerTextField()
}
