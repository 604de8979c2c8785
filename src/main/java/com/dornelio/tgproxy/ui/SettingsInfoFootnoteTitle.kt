/*
 * Draws the heading above the term explanations in the current app language, in small green
 * monospace type.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.ui.theme.activeGreenLed

/**
 * currentLang is fixed at construction, so a language switch shows here only once a new instance
 * is built.
 */
internal class SettingsInfoFootnoteTitle(private val currentLang: String) {
    @Composable
    operator fun invoke() {
        val str: String
        // Only the exact codes "en" and "fa" pick their own headings; any other value, including
        // an empty or unknown code, gets the third, Cyrillic heading.
        if (this.currentLang == "en") {
            str = "TERM EXPLANATIONS"
        } else if (this.currentLang == "fa") {
            str = "\u062a\u0648\u0636\u06cc\u062d \u0627\u0635\u0637\u0644\u0627\u062d\u0627\u062a"
        } else {
            str = "ПОЯСНЕНИЕ ТЕРМИНОВ"
        }
        Text(
            str,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = activeGreenLed,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp
        )
    }
}
