/*
 * Returns a composable lambda that shows the given script as selectable text, so the user can
 * select and copy part of it. The script is captured when the function is called, so showing a
 * different string needs a new lambda.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.ui.theme.textWhite

// Selectable, monospaced view of the worker script.
internal fun WorkerGuideScriptSelection(
    script: String,
): @Composable () -> Unit = {
    SelectionContainer {
        // Monospace keeps the script's indentation aligned. The text is drawn at 85% of the theme
        // white's opacity, with 12dp padding inside the selection area.
        Text(
            text = script,
            modifier = Modifier.padding(12.dp),
            color = textWhite.copy(alpha = 0.85f),
            fontFamily = FontFamily.Monospace,
            fontSize = 10.5.sp,
            lineHeight = 15.sp,
        )
    }
}
