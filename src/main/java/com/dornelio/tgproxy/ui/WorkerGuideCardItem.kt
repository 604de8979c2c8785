/*
 * Builds the item lambda for a lazy list. It draws a full-width card with 12dp rounded corners and
 * places the guide content inside it. The card has no elevation, so only the 6% alpha fill and 35%
 * alpha border in the active protocol color set it apart. The color, haptic handle, context and
 * dialog flag are captured when this function is called and are read when the list composes the
 * item.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

// Lazy list item: a tinted, outlined card holding the worker deployment guide content.
internal fun WorkerGuideCardItem(
    activeProtoColor: Color,
    haptic: HapticFeedback,
    context: Context,
    showDeployConfirmDialog: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = activeProtoColor.copy(alpha = 0.06f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, activeProtoColor.copy(alpha = 0.35f)),
    ) {
        // The MutableState object itself is passed down, not its current value, so the content can
        // both read and set the deploy confirmation flag that the caller owns.
        WorkerGuideScreenCardContent(
            activeProtoColor,
            haptic,
            context,
            showDeployConfirmDialog,
        )
    }
}
