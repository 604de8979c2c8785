/*
 * Hosts the AI chat screen and the code that streams a reply into it. AiChatScreen keeps every
 * chat setting and the message list in remembered Compose state, seeded from prefs and the saved
 * history. It passes those same state holders to AiChatButtonContent, which renders the send/stop
 * button. sendMessage adds the user turn and an empty model turn, then runs the selected
 * provider's stream in the screen's scope. It changes the list only through posts that are dropped
 * once the reply is stopped. Its finally block prunes empty model turns, clears isGenerating and
 * saves the history.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.ai.AiChatMessage
import com.dornelio.tgproxy.ai.AiHistoryManager
import com.dornelio.tgproxy.ai.AiKeyManager
import com.dornelio.tgproxy.ai.AiModelFormatter
import com.dornelio.tgproxy.ai.CloudflareAiClient
import com.dornelio.tgproxy.ai.GeminiApiClient
import com.dornelio.tgproxy.ai.OpenRouterAiClient
import com.dornelio.tgproxy.ai.ProposedSvgAction
import com.dornelio.tgproxy.service.PreferencesManager
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Full-screen AI chat: message list, input with the send/stop button, the quick model picker and
 * the AI settings sheet. The history is read from AiHistoryManager when the screen opens and
 * written after every reply. A prompt handed in (from settings) is put in the input field.
 */
@Composable
fun AiChatScreen(onBack: () -> Unit, initialPrompt: String?) {
    val context = LocalContext.current
    // prefs and the three clients are remembered, so each is created once per screen instance;
    // stopAll cancels all three.
    val prefs = remember { DornelioApplication.instance.prefsManager }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val apiClient = remember { GeminiApiClient() }
    val cfApiClient = remember { CloudflareAiClient() }
    val openRouterClient = remember { OpenRouterAiClient() }

    // The history is loaded once on entry; after that this list is the only copy until sendMessage
    // saves it or clearHistory wipes it.
    val messages = remember { mutableStateListOf<AiChatMessage>().apply { addAll(AiHistoryManager.loadMessages(context)) } }
    val isGenerating = remember { mutableStateOf(false) }
    // initialPrompt is read only on first composition; a different prompt passed later does not
    // replace what is in the field.
    val inputMessage = remember { mutableStateOf(initialPrompt ?: "") }
    // Each setting starts from prefs, and the sheet callbacks below write every change to both the
    // state and prefs, so the two stay equal.
    val selectedProvider = remember { mutableStateOf(prefs.getAiProvider()) }
    val showSettingsSheet = remember { mutableStateOf(false) }
    val showModelPicker = remember { mutableStateOf(false) }
    val promptMode = remember { mutableStateOf(prefs.getAiPromptMode()) }
    val customPrompt = remember { mutableStateOf(prefs.getAiCustomPrompt()) }
    val listState = rememberLazyListState()
    val selectedModel = remember { mutableStateOf(prefs.getAiModel()) }
    val temperature = remember { mutableFloatStateOf(prefs.getAiTemperature()) }
    val useSmartDns = remember { mutableStateOf(prefs.isAiSmartDnsEnabled()) }
    val reasoningEnabled = remember { mutableStateOf(prefs.isAiReasoningEnabled()) }
    val baseUrl = remember { mutableStateOf(prefs.getAiBaseUrl()) }
    // Holds the countdown coroutine, so a new rate-limit error can cancel the running one before
    // restarting at 30.
    val countdownJob = remember { mutableStateOf<Job?>(null) }
    // Seconds left until sending is allowed again; sendMessage returns early while this is above
    // 0.
    val rateLimitCountdown = remember { mutableIntStateOf(0) }

    // Cancels all three clients whatever the active provider. Clearing isGenerating also wakes the
    // watcher in sendMessage, which cancels the reply job.
    val stopAll = {
        apiClient.cancelCurrent()
        cfApiClient.cancelCurrent()
        openRouterClient.cancelCurrent()
        isGenerating.value = false
    }
    // Stops the current reply as well, so a new conversation does not go on receiving the old
    // stream.
    val clearHistory = {
        stopAll()
        messages.clear()
        AiHistoryManager.clear(context)
    }
    val closeChat = {
        stopAll()
        onBack()
    }
    // System back takes the same path as the back icon, so a running request is cancelled when the
    // screen is left.
    BackHandler(onBack = closeChat)

    // Remembered once with the state holders themselves rather than their values, so the content
    // reads current values at tap time without being rebuilt.
    val buttonContent = remember {
        AiChatButtonContent(
            apiClient, isGenerating, inputMessage, prefs, context, messages, focusManager, scope,
            selectedProvider, showSettingsSheet, promptMode, customPrompt, listState, cfApiClient,
            openRouterClient, selectedModel, temperature, useSmartDns, reasoningEnabled, countdownJob,
            rateLimitCountdown,
        )
    }
    val onSurface = MaterialTheme.colorScheme.onSurface

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same text is set as the semantics description and passed to the icon, so
            // accessibility services announce the button.
            IconButton(onClick = closeChat, modifier = Modifier.semantics { contentDescription = "Назад" }) {
                DornelioIcon(R.drawable.ic_arrow_left, Modifier.size(22.dp), "Назад", onSurface)
            }
            // Tapping the title opens the quick model picker for the current provider.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { showModelPicker.value = true }
                    .padding(horizontal = 4.dp, vertical = 2.dp)
            ) {
                Text("ИИ-ассистент", color = onSurface, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // Shows the provider and the short model name; if the formatter returns blank, the
                // raw model id is shown instead.
                Text(
                    "${selectedProvider.value} · ${AiModelFormatter.formatShortName(selectedModel.value).ifBlank { selectedModel.value }}",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp
                )
            }
            IconButton(onClick = clearHistory, modifier = Modifier.semantics { contentDescription = "Новый диалог" }) {
                DornelioIcon(R.drawable.ic_chat_plus, Modifier.size(20.dp), "Новый диалог", onSurface)
            }
            IconButton(
                onClick = { showSettingsSheet.value = true },
                modifier = Modifier.semantics { contentDescription = "Настройки ИИ" }
            ) {
                DornelioIcon(R.drawable.ic_settings, Modifier.size(20.dp), "Настройки ИИ", onSurface)
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp)
        ) {
            // The hint row appears only while the list is empty, for example right after
            // clearHistory.
            if (messages.isEmpty()) {
                item {
                    Text(
                        "Задайте вопрос о работе прокси, сети или приложения.",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Rows are keyed by message id, so a streaming update to one message recomposes that
            // row alone. The apply action stores the SVG path for its protocol and switches the
            // central button to the custom icon.
            items(messages, key = { it.id }) { msg ->
                AiChatMessageItem(msg, onApplySvg = { action ->
                    prefs.setCustomIconCode(action.protocol, action.pathData)
                    prefs.setCentralButtonIcon(action.protocol, "custom")
                })
            }
        }

        // Visible while the countdown runs; the number drops by one each second from 30.
        if (rateLimitCountdown.intValue > 0) {
            Text(
                "Лимит запросов: повтор через ${rateLimitCountdown.intValue} сек.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // heightIn caps the field at 160 dp, so a long message scrolls inside the field
            // instead of pushing the list away.
            OutlinedTextField(
                value = inputMessage.value,
                onValueChange = { inputMessage.value = it },
                modifier = Modifier.weight(1f).heightIn(max = 160.dp),
                placeholder = { Text("Сообщение…") },
                textStyle = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.width(8.dp))
            // The button's target state is isGenerating, so starting and stopping a reply animates
            // between the send and stop forms.
            AnimatedContent(
                targetState = isGenerating.value,
                label = "aiChatButton",
                modifier = Modifier.testTag("ai_chat_send")
            ) { generating -> buttonContent(this, generating) }
        }
    }

    // When a catalog fetch fails, loadModels falls back to that provider's built-in
    // POPULAR_MODELS. Every entry is mapped to an (id, display name, description) triple.
    if (showModelPicker.value) {
        AiQuickModelSheet(
            provider = selectedProvider,
            selectedModel = selectedModel.value,
            onModelSelected = { selectedModel.value = it },
            prefs = prefs,
            loadModels = { provider ->
                when (provider) {
                    "Cloudflare" -> cfApiClient.fetchAvailableModels(prefs.cloudflareToken.orEmpty(), prefs.cloudflareAccountId.orEmpty())
                        .getOrDefault(CloudflareAiClient.POPULAR_MODELS).map { Triple(it.id, it.displayName, it.description) }
                    "OpenRouter" -> openRouterClient.fetchAvailableModels(AiKeyManager.getOpenRouterApiKey(context), useSmartDns.value)
                        .getOrDefault(OpenRouterAiClient.POPULAR_MODELS).map { Triple(it.id, it.displayName, it.description) }
                    else -> apiClient.fetchAvailableModels(AiKeyManager.getApiKey(context), baseUrl.value, useSmartDns.value)
                        .getOrDefault(GeminiApiClient.POPULAR_MODELS).map { Triple(it.id, it.displayName, it.description) }
                }
            },
            onDismiss = { showModelPicker.value = false }
        )
    }

    // provider is read during composition, so the key callbacks act on the provider shown when the
    // sheet was last composed.
    if (showSettingsSheet.value) {
        val provider = selectedProvider.value
        // The key field reads and writes the OpenRouter key for OpenRouter, and AiKeyManager's
        // general key for any other provider.
        AiSettingsSheet(
            onDismiss = { showSettingsSheet.value = false },
            apiKey = if (provider == "OpenRouter") AiKeyManager.getOpenRouterApiKey(context) else AiKeyManager.getApiKey(context),
            onApiKeyChanged = { key ->
                if (provider == "OpenRouter") AiKeyManager.saveOpenRouterApiKey(context, key) else AiKeyManager.saveApiKey(context, key)
            },
            provider = provider,
            onProviderSelected = { p ->
                // Each provider has its own model ids, so switching starts from its first model.
                selectedProvider.value = p
                prefs.setAiProvider(p)
                selectedModel.value = when (p) {
                    "Cloudflare" -> CloudflareAiClient.POPULAR_MODELS.first().id
                    "OpenRouter" -> OpenRouterAiClient.POPULAR_MODELS.first().id
                    else -> GeminiApiClient.POPULAR_MODELS.first().id
                }
                prefs.setAiModel(selectedModel.value)
            },
            selectedModel = selectedModel.value,
            onModelSelected = { selectedModel.value = it; prefs.setAiModel(it) },
            temperature = temperature.floatValue,
            onTemperatureChanged = { temperature.floatValue = it; prefs.setAiTemperature(it) },
            reasoningEnabled = reasoningEnabled.value,
            onReasoningToggled = { reasoningEnabled.value = it; prefs.setAiReasoningEnabled(it) },
            useSmartDns = useSmartDns.value,
            onUseSmartDnsChanged = { useSmartDns.value = it; prefs.setAiSmartDnsEnabled(it) },
            baseUrl = baseUrl.value,
            onBaseUrlChanged = { baseUrl.value = it; prefs.setAiBaseUrl(it) },
            promptMode = promptMode.value,
            onPromptModeChanged = { promptMode.value = it; prefs.setAiPromptMode(it) },
            customPrompt = customPrompt.value,
            onCustomPromptChanged = { customPrompt.value = it; prefs.setAiCustomPrompt(it) },
            onClearHistory = clearHistory
        )
    }
}

/**
 * One chat entry: the user's text, a tool card with the tool's result, or the model's answer in
 * markdown with its reasoning folded above it.
 */
@Composable
private fun AiChatMessageItem(msg: AiChatMessage, onApplySvg: (ProposedSvgAction) -> Unit) {
    // The branches are tried in order: user message, then tool card, and anything else is drawn as
    // a model answer, errors included.
    val shape = RoundedCornerShape(12.dp)
    val onSurface = MaterialTheme.colorScheme.onSurface
    when {
        msg.isUser -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Text(
                msg.text,
                color = onSurface,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.6f), shape)
                    .padding(10.dp)
            )
        }
        msg.isTool -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                .padding(10.dp)
        ) {
            // The label reads as running until onToolCallFinished replaces the entry with
            // isExecutingTool set to false.
            Text(
                if (msg.isExecutingTool) "Выполняется инструмент ${msg.toolName}…" else "Инструмент ${msg.toolName}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
            // A running tool card has empty text, so only the label is shown until the result
            // arrives.
            if (msg.text.isNotBlank()) {
                Text(msg.text, color = onSurface.copy(alpha = 0.8f), fontFamily = FontFamily.Monospace, fontSize = 11.sp)
            }
            // Only a tool result whose status was "proposed" carries an action (see
            // proposedSvgAction); clicking it hands the action to onApplySvg.
            msg.proposedSvgAction?.let { action ->
                Text(
                    "Применить иконку «${action.iconName}»",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                        .clickable { onApplySvg(action) }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
        }
        else -> {
            // The fold state lives only in this composition and starts collapsed; it is not saved
            // with the history.
            val showThought = remember { mutableStateOf(false) }
            Column(modifier = Modifier.fillMaxWidth()) {
                if (msg.thought.isNotBlank()) {
                    Row(
                        modifier = Modifier.clickable { showThought.value = !showThought.value }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        DornelioIcon(R.drawable.ic_ai_thought, Modifier.size(14.dp), null, MaterialTheme.colorScheme.outline)
                        Spacer(Modifier.width(6.dp))
                        Text("Рассуждения", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                    }
                    if (showThought.value) {
                        Text(
                            msg.thought.replace("</div>", "").trim(),
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Error text is shown plain in the error colour instead of going through the
                // markdown renderer.
                if (msg.isError) {
                    Text(msg.text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                } else {
                    MarkdownText(msg.text, onSurface)
                }
            }
        }
    }
}

/**
 * Sends the typed text to the selected provider and streams the reply into the last model message.
 * The three clients report differently: Gemini passes the whole reasoning and answer so far and can
 * call tools, Cloudflare and OpenRouter pass pieces (answer, reasoning) that StreamChunkBatcher
 * joins, and return the full (answer, reasoning) at the end. Stopping (isGenerating cleared) cancels
 * the request job; the history is saved whichever way the reply ends.
 */
internal fun sendMessage(
    prefs: PreferencesManager,
    context: Context,
    messages: SnapshotStateList<AiChatMessage>,
    focusManager: FocusManager,
    scope: CoroutineScope,
    isGenerating: MutableState<Boolean>,
    selectedProvider: MutableState<String>,
    showSettingsSheet: MutableState<Boolean>,
    inputMessage: MutableState<String>,
    promptMode: MutableState<String>,
    customPrompt: MutableState<String>,
    listState: LazyListState,
    cfApiClient: CloudflareAiClient,
    openRouterClient: OpenRouterAiClient,
    geminiClient: GeminiApiClient,
    selectedModel: MutableState<String>,
    temperature: MutableFloatState,
    useSmartDns: MutableState<Boolean>,
    reasoningEnabled: MutableState<Boolean>,
    countdownJob: MutableState<Job?>,
    rateLimitCountdown: MutableIntState,
    text: String,
) {
    // Blank text, a reply already running, or an active countdown makes the call a no-op and
    // leaves the input field untouched.
    val prompt = text.trim()
    if (prompt.isEmpty() || isGenerating.value || rateLimitCountdown.intValue > 0) return
    focusManager.clearFocus()
    inputMessage.value = ""

    // Earlier user and model turns go along as context; tool cards and errors stay local.
    val history = messages.filter { (it.isUser || it.isModel) && !it.isError && it.text.isNotBlank() }
    // history was captured before these two adds, so the new prompt is sent as its own argument
    // and the empty model turn is not sent at all.
    messages.add(AiChatMessage(role = "user", text = prompt))
    // currentId names the message that streamed text goes into; after a Gemini tool call it moves
    // to a fresh model message.
    var currentId = AiChatMessage(role = "model", text = "").also { messages.add(it) }.id
    isGenerating.value = true
    // Scrolls to the empty model turn just added, which is the last item.
    scope.launch { listState.animateScrollToItem(messages.size - 1) }

    val provider = selectedProvider.value
    val model = selectedModel.value
    // A non-blank custom prompt overrides the preset text of the selected mode.
    val systemInstruction = customPrompt.value.ifBlank { AiSettingsPromptText(promptMode.value).promptText }

    val job = scope.launch {
        // The reply's own job; post checks it, so changes queued after a stop are skipped.
        val streamJob = coroutineContext.job
        // Client callbacks arrive on IO threads; their changes to the list are posted to the UI
        // thread in arrival order (the list follows the newest message), and dropped once the reply
        // was stopped. This block itself runs
        // on the UI thread, after those posts.
        fun post(change: () -> Unit) {
            scope.launch {
                if (streamJob.isActive) {
                    change()
                    // Every applied change keeps the newest message in view, whether it was the
                    // streamed text or a new tool card.
                    listState.scrollToItem(messages.lastIndex.coerceAtLeast(0))
                }
            }
        }
        fun changeCurrent(block: (AiChatMessage) -> AiChatMessage) {
            // The message is looked up by id on every change, because tool cards can be added
            // after it. A missing id, for example after clearHistory, turns the change into a
            // no-op.
            val i = messages.indexOfFirst { it.id == currentId }
            if (i >= 0) messages[i] = block(messages[i])
        }
        fun updateCurrent(block: (AiChatMessage) -> AiChatMessage) = post { changeCurrent(block) }
        // Each batch the batcher emits is appended to both the text and the reasoning of the
        // current message.
        val batcher = StreamChunkBatcher { t, th ->
            updateCurrent { it.copy(text = it.text + t, thought = it.thought + th) }
        }
        // Declared outside the when, so the failure handler can open settings when the key that
        // was used is blank.
        var apiKey = ""
        try {
            val result: Result<Pair<String, String>> = when (provider) {
                "Cloudflare" -> {
                    apiKey = prefs.cloudflareToken.orEmpty()
                    // flush runs after the stream call returns, so pieces still held by the
                    // batcher are posted before the final result is applied.
                    cfApiClient.sendMessageStream(
                        apiKey, prefs.cloudflareAccountId.orEmpty(), model, history, prompt, systemInstruction
                    ) { t, th -> batcher.append(t, th) }.also { batcher.flush() }
                }
                "OpenRouter" -> {
                    apiKey = AiKeyManager.getOpenRouterApiKey(context)
                    openRouterClient.sendMessageStream(
                        apiKey, model, history, prompt, systemInstruction, temperature.floatValue, useSmartDns.value
                    ) { t, th -> batcher.append(t, th) }.also { batcher.flush() }
                }
                else -> {
                    apiKey = AiKeyManager.getApiKey(context)
                    // Gemini fails here without a network call. Cloudflare and OpenRouter pass
                    // whatever value they have to their clients.
                    if (apiKey.isBlank()) {
                        Result.failure(IllegalArgumentException("API-ключ не указан"))
                    } else {
                        // Gemini's streaming callback replaces the reasoning and text with
                        // everything received so far instead of appending. The tool callbacks add
                        // cards and move currentId.
                        geminiClient.sendMessageStream(
                            context, history, prompt, prefs.getAiBaseUrl(), model, apiKey,
                            temperature.floatValue, reasoningEnabled.value, systemInstruction, useSmartDns.value,
                            onToolCallStarted = { name ->
                                post {
                                    // A placeholder card shown while the tool runs; its text stays
                                    // empty until the result arrives.
                                    messages.add(AiChatMessage(role = "tool", text = "", toolName = name, isExecutingTool = true))
                                }
                            },
                            onToolCallFinished = { name, result ->
                                post {
                                    // Finds the last card for this tool that is still running. If
                                    // two such cards are open at once, the later one is completed
                                    // first.
                                    val i = messages.indexOfLast { it.isTool && it.toolName == name && it.isExecutingTool }
                                    // toString(2) pretty-prints the JSON with a two-space indent
                                    // for the monospace card.
                                    if (i >= 0) messages[i] = messages[i].copy(
                                        text = result.toString(2),
                                        isExecutingTool = false,
                                        proposedSvgAction = proposedSvgAction(result)
                                    )
                                    // The answer that follows the tool result streams into a new message.
                                    currentId = AiChatMessage(role = "model", text = "").also { messages.add(it) }.id
                                }
                            }
                        ) { thinking, answer -> updateCurrent { it.copy(thought = thinking, text = answer) } }
                    }
                }
            }
            // A stopped reply keeps what had arrived and shows no error.
            if (!streamJob.isActive || !isGenerating.value) return@launch
            // For the two batched providers, the full (answer, reasoning) returned at the end
            // overwrites the streamed copy in the current message.
            if (provider == "Cloudflare" || provider == "OpenRouter") {
                result.onSuccess { (answer, thought) -> changeCurrent { it.copy(text = answer, thought = thought) } }
            }
            // The error replaces the current model message. isError keeps it out of the next
            // request's history and shows it in the error colour.
            result.onFailure { e ->
                changeCurrent { it.copy(text = aiErrorText(e), isError = true) }
                // A blank key opens the settings sheet, so the user can enter one.
                if (apiKey.isBlank()) showSettingsSheet.value = true
                val msg = e.message.orEmpty()
                // Rate limits are detected from the message text. Either marker starts a 30-second
                // block: the counter goes 30, 29 … 0 at one-second steps, and then the guard at
                // the top of sendMessage lets sends through again.
                if (msg.contains("429") || msg.contains("RESOURCE_EXHAUSTED")) {
                    // The old counter is cancelled first; otherwise two rate-limit errors in a row
                    // would decrement twice per second.
                    countdownJob.value?.cancel()
                    rateLimitCountdown.intValue = 30
                    countdownJob.value = scope.launch {
                        while (rateLimitCountdown.intValue > 0) {
                            delay(1000)
                            rateLimitCountdown.intValue--
                        }
                    }
                }
            }
        } finally {
            // Runs on the UI thread after the updates posted while streaming.
            messages.removeAll { it.isModel && !it.isError && it.text.isBlank() && it.thought.isBlank() }
            isGenerating.value = false
            // Runs on success, failure and stop alike, so the saved history always matches the
            // list as it stands here.
            AiHistoryManager.saveMessages(context, messages.toList())
            scope.launch { listState.scrollToItem(messages.lastIndex.coerceAtLeast(0)) }
        }
    }
    // The stop button only clears isGenerating; that ends the job here for every provider.
    scope.launch {
        // Waits until isGenerating turns false, through the stop button, stopAll or the finally
        // block above, and then cancels the reply job. After a normal finish the job is already
        // complete and the cancel does nothing.
        snapshotFlow { isGenerating.value }.first { !it }
        job.cancel()
    }
}

/**
 * Model picker opened from the chat title: the current provider's catalog, filtered by the search
 * text; a typed id that is not in the list can be applied as is.
 */
@Composable
private fun AiQuickModelSheet(
    provider: MutableState<String>,
    selectedModel: String,
    onModelSelected: (String) -> Unit,
    prefs: PreferencesManager,
    loadModels: suspend (String) -> List<Triple<String, String, String>>,
    onDismiss: () -> Unit,
) {
    // Starts true, so on first open the empty list shows the loading item rather than an empty
    // result.
    val isLoadingCatalog = remember { mutableStateOf(true) }
    val catalog = remember { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    // Keyed on the provider, so switching provider reloads the catalog; the running load is
    // cancelled when the sheet leaves composition.
    LaunchedEffect(provider.value) {
        isLoadingCatalog.value = true
        catalog.value = loadModels(provider.value)
        isLoadingCatalog.value = false
    }
    val q = query.value.trim()
    // Case-insensitive match on the id or the display name; descriptions are not searched.
    // Example: the query "flash" matches an id containing "Flash".
    val filtered = catalog.value.filter { q.isEmpty() || it.first.contains(q, true) || it.second.contains(q, true) }
    val itemRow = AiQuickModelItem(filtered, selectedModel, onModelSelected, prefs, onDismiss)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        AiSheetHeader(title = "Модель · ${provider.value}", onClose = onDismiss)
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            placeholder = { AiQuickModelSupportingText(provider)() },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            trailingIcon = if (q.isEmpty()) null else {
                {
                    // Appears only for a non-blank query; its action receives the trimmed query as
                    // the model id, even when no catalog entry matches it.
                    IconButton(
                        onClick = AiQuickModelSelectAction(onModelSelected, q, prefs, onDismiss),
                        modifier = Modifier.semantics { contentDescription = "Применить ID модели" }
                    ) {
                        DornelioIcon(R.drawable.ic_check, Modifier.size(18.dp), null, MaterialTheme.colorScheme.primary)
                    }
                }
            }
        )
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(horizontal = 12.dp, vertical = 8.dp)) {
            // An empty filtered list shows one item built from isLoadingCatalog, which covers both
            // a load in progress and a search with no matches.
            if (filtered.isEmpty()) {
                item { AiQuickModelLoadingItem(isLoadingCatalog)(this) }
            } else {
                // The key function reads each triple's first element, the model id, so rows keep
                // their identity as the filter changes.
                items(
                    count = filtered.size,
                    key = AiQuickModelKeyLambda({ (it as Triple<*, *, *>).first.toString() }, filtered),
                    contentType = AiQuickModelContentTypeLambda({ "model" }, filtered)
                ) { index -> with(itemRow) { Content(index) } }
            }
        }
    }
}

/**
 * The Gemini client marks its errors with ERR_ prefixes for sorting; the user sees the message.
 */
private fun aiErrorText(e: Throwable): String {
    // Example: "ERR_400_500: bad request" is shown as "Ошибка: bad request". An exception without
    // a message shows its class name.
    val msg = e.message ?: e.javaClass.simpleName
    return "Ошибка: " + msg.removePrefix("ERR_429_503_404: ").removePrefix("ERR_400_500: ")
}

/**
 * apply_svg_button_icon returns a proposal; a valid one becomes the message's apply button.
 */
private fun proposedSvgAction(result: JSONObject): ProposedSvgAction? =
    if (result.optString("status") == "proposed") {
        // optString turns missing fields into empty strings, so any result with status "proposed"
        // yields an action, even one with blank fields.
        ProposedSvgAction(result.optString("protocol"), result.optString("path_data"), result.optString("icon_name"))
    } else null

/**
 * Title row of the AI sheets with a close action.
 */
@Composable
internal fun AiSheetHeader(title: String, onClose: () -> Unit, subtitle: String? = null) {
    // The title column takes the remaining width, so the close button stays at the end; the
    // subtitle line appears only when a subtitle is given.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (subtitle != null) Text(subtitle, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
        }
        IconButton(onClick = onClose, modifier = Modifier.semantics { contentDescription = "Закрыть" }) {
            DornelioIcon(R.drawable.ic_close, Modifier.size(14.dp), "Закрыть", MaterialTheme.colorScheme.outline)
        }
    }
}
