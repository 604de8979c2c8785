package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.core.AwgObfuscationStrategy
import com.dornelio.tgproxy.ui.theme.activeGreenLed
import com.dornelio.tgproxy.ui.theme.textWhite

internal class AwgStrategyLabel(
    private val strat: AwgObfuscationStrategy,
    private val isSel: Boolean,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // With `maxLines = 1`, a long name is cut off at the first line instead of wrapping and
        // making the label taller.
        Text(
            text = strat.displayName,
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp),
            color = if (isSel) activeGreenLed else textWhite,
            fontSize = 9.5.sp,
            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
