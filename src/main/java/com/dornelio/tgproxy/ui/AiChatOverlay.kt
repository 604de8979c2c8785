/*
 * Renders AiChatScreen with the pending initial prompt inside an animated visibility scope.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AnimatedVisibilityScope.AiChatOverlay(
    showAiChat: MutableState<Boolean>,
    aiChatInitialPrompt: MutableState<String?>
) {
    // Back closes the overlay and clears the prompt, so a later opening starts without it.
    AiChatScreen(onBack = {
        showAiChat.value = false
        aiChatInitialPrompt.value = null
    }, initialPrompt = aiChatInitialPrompt.value)
}
