/*
 * Renders centered content for a token-submit control: a small spinner with a progress label while
 * isVerifying is true, otherwise an action label muted when the token input is blank.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite

/**
 * Only reads both states and never writes them, so the caller owns toggling isVerifying and
 * editing tokenInput, and recomposition follows their changes.
 */
@Composable
internal fun CloudflareManualTokenSheetBoxContent(
    isVerifying: MutableState<Boolean>, tokenInput: MutableState<String>
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // isVerifying takes precedence, so the token text is not consulted while verification
        // runs.
        if (isVerifying.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = CfOrange,
                    strokeWidth = 2.dp,
                )
                Text("Проверка прав доступа...", color = textWhite, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
        } else {
            Text(
                "Проверить и сохранить токен",
                color = if (tokenInput.value.isBlank()) textMuted else CfOrange,
                fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
