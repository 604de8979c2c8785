/*
 * Draws a 44dp square button whose look and click action depend on the generating argument. While
 * a reply is being generated, a tap cancels the current request on all three AI clients and clears
 * the shared isGenerating flag. Otherwise a tap passes the whole bundle of caller-owned chat
 * state, plus the current input text, to sendMessage. The class only holds references to state
 * that the caller owns. Its one direct write is to isGenerating, which any composable reading that
 * flag will see.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ai.AiChatMessage
import com.dornelio.tgproxy.ai.CloudflareAiClient
import com.dornelio.tgproxy.ai.GeminiApiClient
import com.dornelio.tgproxy.ai.OpenRouterAiClient
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.icon.DornelioIcon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Send/stop button shown next to the input field; switches on whether a reply is being generated.
internal class AiChatButtonContent(
    private val apiClient: GeminiApiClient,
    private val isGenerating: MutableState<Boolean>,
    private val inputMessage: MutableState<String>,
    private val prefs: PreferencesManager,
    private val context: Context,
    private val messages: SnapshotStateList<AiChatMessage>,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val selectedProvider: MutableState<String>,
    private val showSettingsSheet: MutableState<Boolean>,
    private val promptMode: MutableState<String>,
    private val customPrompt: MutableState<String>,
    private val listState: LazyListState,
    private val cfApiClient: CloudflareAiClient,
    private val openRouterClient: OpenRouterAiClient,
    private val selectedModel: MutableState<String>,
    private val temperature: MutableFloatState,
    private val useSmartDns: MutableState<Boolean>,
    private val reasoningEnabled: MutableState<Boolean>,
    private val countdownJob: MutableState<Job?>,
    private val rateLimitCountdown: MutableIntState,
) {
    /**
     * Declared as an operator invoke so an instance can be called like a composable function. The
     * branch is picked by the generating parameter, not by reading isGenerating, so the caller
     * decides which state the button shows.
     */
    @Composable
    operator fun invoke(
        animeScope: AnimatedContentScope,
        generating: Boolean,
    ) {
        if (generating) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .border(1.dp, MaterialTheme.colorScheme.error, RoundedCornerShape(10.dp))
                    .clickable {
                        // The clients are cancelled first, then the flag is cleared in the same
                        // click. The flag does not wait for the request to finish.
                        apiClient.cancelCurrent()
                        // Every provider client is cancelled whatever selectedProvider holds, so
                        // the one with the active request stops without checking which provider
                        // was chosen.
                        cfApiClient.cancelCurrent()
                        openRouterClient.cancelCurrent()
                        isGenerating.value = false
                    },
                contentAlignment = Alignment.Center
            ) {
                // This inner 12dp rounded square, drawn in the error colour inside the
                // error-bordered box, forms the stop glyph.
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(MaterialTheme.colorScheme.error, RoundedCornerShape(2.dp)),
                )
            }
        } else {
            // Blank input such as "   " makes canSend false. The border and icon then switch to
            // outline colours and the click is disabled, so sendMessage is never called with
            // whitespace-only text.
            val canSend = inputMessage.value.isNotBlank()
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .border(
                        1.dp,
                        if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(10.dp)
                    )
                    .clickable(enabled = canSend) {
                        // The text is read from inputMessage at click time and passed along with
                        // the state itself, so the value sent does not depend on any later writes
                        // to that state.
                        sendMessage(
                            prefs, context, messages, focusManager, scope,
                            isGenerating, selectedProvider, showSettingsSheet,
                            inputMessage, promptMode, customPrompt, listState,
                            cfApiClient, openRouterClient, apiClient,
                            selectedModel, temperature, useSmartDns,
                            reasoningEnabled, countdownJob, rateLimitCountdown,
                            inputMessage.value,
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // The icon colour follows canSend the same way as the border: primary when sending
                // is possible, outline otherwise.
                DornelioIcon(
                    R.drawable.ic_send,
                    Modifier.size(18.dp),
                    "Отправить",
                    if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                )
            }
        }
    }
}
