/*
 * Shows a thin divider and then one clickable row for each hard-coded provider, highlighting the
 * row whose key equals the `provider` string. Tapping a row sends that row's key to
 * onProviderSelected and then writes false to the shared isProviderAccordionOpen state, which
 * closes the accordion.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Provider list shown while the provider accordion is open
internal class AiSettingsSheetProviderContent(
    private val provider: String,
    private val onProviderSelected: (String) -> Unit,
    private val isProviderAccordionOpen: MutableState<Boolean>
) {
    /**
     * Because this is an extension on AnimatedVisibilityScope, it can only be called from inside
     * an AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The first item of each pair is the key that is compared with provider and passed to the
        // callback, and the second is only the visible label. For example, if provider is
        // "Cloudflare", only the second row is highlighted; a value that matches no key, such as
        // "gemini", highlights no row because the comparison is case-sensitive.
        val providers = listOf(
            "Gemini" to "Google Gemini (AI Studio BYOK)",
            "Cloudflare" to "Cloudflare Workers AI",
            "OpenRouter" to "OpenRouter"
        )

        Column(
            modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )

            providers.forEach { (pKey, pLabel) ->
                val isCurrent = (provider == pKey)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            onProviderSelected(pKey)
                            // This runs after the callback, so the new key is reported before the
                            // accordion closes.
                            isProviderAccordionOpen.value = false
                        }
                        .padding(horizontal = 0.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = pLabel,
                        color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Only the current row gets the status label, and SpaceBetween pushes it to
                    // the far end of the row.
                    if (isCurrent) {
                        Text(
                            text = "Активен",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}
