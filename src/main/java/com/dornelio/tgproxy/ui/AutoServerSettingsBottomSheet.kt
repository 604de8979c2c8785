/*
 * Shows the auto server settings content inside a modal bottom sheet with a half-transparent black
 * container and scrim, no taller than 480 dp.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Bottom sheet wrapper that presents the auto server settings content.
@Composable
fun AutoServerSettingsBottomSheet(
    onDismiss: () -> Unit,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    DornelioModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.Black.copy(alpha = 0.50f),
        scrimColor = Color.Black.copy(alpha = 0.32f),
        maxHeight = 480.dp
    ) {
        // The modifier styles the content rather than the sheet, and onDismiss is passed here as
        // well as to the sheet's dismiss request.
        AutoServerSettingsContent(onDismiss, onBack, modifier)
    }
}
