/*
 * Draws a full-width bordered card inside a lazy list item and tints the border by whether the
 * active worker is rate limited. It hands the card's body to WorkerCardContent with the same color
 * and state.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class WorkerCardItem(
    private val isActiveWorkerRateLimited: State<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the state's value during composition makes the card recompose when the flag
        // changes.
        val warningColor = Color(if (isActiveWorkerRateLimited.value) 0xFFFF1744 else 0xFFF5A623)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, warningColor)
        ) {
            WorkerCardContent(warningColor,isActiveWorkerRateLimited)
        }
    }
}
