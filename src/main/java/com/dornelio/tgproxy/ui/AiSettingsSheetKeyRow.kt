/*
 * Draws the trailing controls of an API key field: a clear button, shown only while the key is
 * non-empty, and a show/hide toggle. Both act directly on MutableState holders passed in by the
 * caller rather than on callbacks. Clearing empties the key text and resets the saved flag. The
 * toggle flips visibility and animates between two eye icons.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ui.icon.DornelioIcon

@Composable
internal fun AiSettingsSheetKeyRow(
    apiKeyText: MutableState<String>,
    isKeySavedSuccess: MutableState<Boolean>,
    isKeyVisible: MutableState<Boolean>
) {
    // The end padding of 4.dp keeps the last 28.dp button off the edge, and centring vertically
    // lines up the two buttons of the same size.
    Row(
        modifier = Modifier.padding(end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With an empty key the clear button is left out entirely, so the row then holds only the
        // visibility toggle.
        if (apiKeyText.value.length > 0) {
            IconButton(
                onClick = remember {
                    {
                        // The saved flag is reset together with the text, so a success state never
                        // outlives the key it referred to.
                        apiKeyText.value = ""
                        isKeySavedSuccess.value = false
                    }
                },
                modifier = Modifier.size(28.dp),
                content = clearKeyIconContent()
            )
        }
        // The click lambda is remembered once, yet it reads isKeyVisible.value at click time, so
        // each press toggles whatever the current value is.
        IconButton(
            onClick = remember {
                {
                    isKeyVisible.value = !isKeyVisible.value
                }
            },
            modifier = Modifier.size(28.dp)
        ) {
            // Infix togetherWith binds looser than +, so fade and scale combine on each side.
            // Entry runs 180 ms from alpha 0 and scale 0.8, and exit runs 150 ms, ending 30 ms
            // earlier.
            AnimatedContent(
                targetState = isKeyVisible.value,
                transitionSpec = {
                    fadeIn(animationSpec = tween(180), initialAlpha = 0.0f) +
                            scaleIn(animationSpec = tween(180), initialScale = 0.8f) togetherWith
                            fadeOut(animationSpec = tween(150), targetAlpha = 0.0f) +
                            scaleOut(animationSpec = tween(150), targetScale = 0.8f)
                },
                label = "keyVisibilityIcon",
                content = keyVisibilityIconContent()
            )
        }
    }
}

private fun clearKeyIconContent(): @Composable () -> Unit = {
    DornelioIcon(R.drawable.ic_close, Modifier.size(16.dp), "Очистить ключ", MaterialTheme.colorScheme.outline)
}

/**
 * The icon shows the action the next click performs: while visible it offers the slashed eye
 * (hide), otherwise the open eye (show).
 */
private fun keyVisibilityIconContent(): @Composable AnimatedContentScope.(Boolean) -> Unit = { visible ->
    DornelioIcon(
        if (visible) R.drawable.ic_eye_slash else R.drawable.ic_eye,
        Modifier.size(18.dp),
        if (visible) "Скрыть ключ" else "Показать ключ",
        MaterialTheme.colorScheme.outline
    )
}
