/*
 * Shows a hint line whose example model-ID format depends on the active provider name. Reading the
 * state during composition redraws the hint when the provider changes.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AiQuickModelSupportingText(
    private val activeProvider: MutableState<String>
) {
    @Composable
    operator fun invoke() {
    val provider = activeProvider.value
    // The match is exact and case-sensitive, so any other name, including "cloudflare", gets the
    // Gemini-style hint.
    val placeholderText = when {
        provider == "Cloudflare" -> "Поиск или @cf/..."
        provider == "OpenRouter" -> "Поиск или model/name..."
        else -> "Поиск или gemini-..."
    }

    Text(
        placeholderText,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.outline
    )
    }
}
