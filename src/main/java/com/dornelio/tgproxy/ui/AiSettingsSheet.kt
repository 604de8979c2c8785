/*
 * Renders a modal bottom sheet that edits the AI assistant's settings: provider, API key, model,
 * temperature, reasoning, system prompt, endpoint, Smart DNS and chat history. Most values are
 * owned by the caller and come back through callbacks. The API key and model id are first edited
 * in local text state and only reported when the user taps the matching button. For Gemini, the
 * typed key, the current base URL and the Smart DNS flag go to the API client in a coroutine, and
 * the returned model list or error message lands in local state that the catalog dropdown reads.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dornelio.tgproxy.ai.GeminiApiClient
import com.dornelio.tgproxy.ai.GeminiModelInfo
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun AiSettingsSheet(
    onDismiss: () -> Unit,
    apiKey: String = "",
    onApiKeyChanged: (String) -> Unit = {},
    selectedModel: String,
    onModelSelected: (String) -> Unit,
    temperature: Float,
    onTemperatureChanged: (Float) -> Unit,
    reasoningEnabled: Boolean,
    onReasoningToggled: (Boolean) -> Unit,
    useSmartDns: Boolean = true,
    onUseSmartDnsChanged: (Boolean) -> Unit = {},
    baseUrl: String = "https://generativelanguage.googleapis.com/v1beta",
    provider: String = "Gemini",
    onProviderSelected: (String) -> Unit = {},
    onBaseUrlChanged: (String) -> Unit = {},
    promptMode: String,
    onPromptModeChanged: (String) -> Unit,
    customPrompt: String,
    onCustomPromptChanged: (String) -> Unit,
    onRefreshModels: () -> Unit = {},
    onClearHistory: () -> Unit
) {
    // One client instance is remembered for as long as the sheet stays in composition, so
    // recompositions do not create a new one for each catalog request.
    val apiClient = remember { GeminiApiClient() }
    // The scope is tied to the sheet's composition, so a catalog request still running when the
    // sheet closes is cancelled along with it.
    val scope = rememberCoroutineScope()

    // Seeded only on first composition, so later changes to apiKey do not overwrite what the user
    // has typed. Each provider keeps its own key, so a provider switch seeds the field again.
    val apiKeyText = remember(provider) { mutableStateOf(apiKey) }
    // Not keyed on the provider, so whether the key is shown in clear text carries over when the
    // user switches provider.
    val isKeyVisible = remember { mutableStateOf(false) }
    // Keyed on the provider so the "saved" label resets when the provider changes; typing in the
    // field also clears it.
    val isKeySavedSuccess = remember(provider) { mutableStateOf(false) }
    // Keyed on selectedModel, so when the caller reports a new model (for example one picked from
    // the catalog) the field is reseeded with that id and discards unsaved typing.
    val manualModelText = remember(selectedModel) { mutableStateOf(selectedModel) }
    // Unlike the text above, this flag is not keyed, so it only goes back to false when the user
    // edits the field.
    var isManualModelSaved by remember { mutableStateOf(false) }

    val isProviderAccordionOpen = remember { mutableStateOf(false) }
    var isServiceDataAccordionOpen by remember { mutableStateOf(false) }
    val isCatalogDropdownOpen = remember { mutableStateOf(false) }
    var isPromptViewOpen by remember { mutableStateOf(false) }

    // Переменные каталога доступных моделей
    val availableModels = remember { mutableStateOf<List<GeminiModelInfo>>(emptyList()) }
    // Drives the "Загрузка…" label on the refresh button and is also passed to the model list.
    val isLoadingModels = remember { mutableStateOf(false) }
    var modelsError by remember { mutableStateOf<String?>(null) }

    // Загрузка каталога моделей по введённому ключу API
    fun loadModels() {
        // Uses the key currently typed in the field, not the saved apiKey parameter, so the
        // catalog can be fetched before the key is saved.
        val key = apiKeyText.value.trim()
        // A blank key returns before any state changes: no spinner, the old error stays and no
        // request is sent.
        if (key.isEmpty()) {
            return
        }

        isLoadingModels.value = true
        // Clears the previous error up front so a stale message is not shown next to the new
        // attempt.
        modelsError = null

        // baseUrl and useSmartDns are read when the coroutine runs, so edits made in the service
        // section apply to the next refresh without reopening the sheet.
        scope.launch {
            val fetchResult =
                apiClient.fetchAvailableModels(key, baseUrl, useSmartDns)
            // Cleared before the result branches so the loading label ends on both success and
            // failure.
            isLoadingModels.value = false

            // On failure the previously loaded list is kept, so the dropdown can still show the
            // last successful catalog next to the error text.
            fetchResult.onSuccess { models ->
                availableModels.value = models
            }.onFailure { error ->
                modelsError = error.message ?: "Сбой загрузки каталога"
            }
        }
    }

    val primary = MaterialTheme.colorScheme.primary
    val onSurface = MaterialTheme.colorScheme.onSurface
    // Any provider string other than the two listed falls back to the Gemini label, so an unknown
    // value is shown as Gemini.
    val providerLabel = when (provider) {
        "Cloudflare" -> "Cloudflare Workers AI"
        "OpenRouter" -> "OpenRouter"
        else -> "Google Gemini (AI Studio BYOK)"
    }
    // skipPartiallyExpanded opens the sheet straight to its full height instead of stopping at a
    // half-expanded state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        AiSheetHeader(title = "Настройки ИИ", onClose = onDismiss, subtitle = providerLabel)
        // The height cap together with verticalScroll makes the settings scroll inside a 560 dp
        // area instead of growing the sheet without limit.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Provider accordion
            AiSettingsSectionTitle("Провайдер: $providerLabel") {
                // Tapping the title flips the open state; the same state holder is also handed to
                // the provider content below.
                isProviderAccordionOpen.value = !isProviderAccordionOpen.value
            }
            AnimatedVisibility(visible = isProviderAccordionOpen.value) {
                // The provider content is built from the current provider, the selection callback
                // and the accordion state, and its Content is called inside the animated block.
                with(AiSettingsSheetProviderContent(provider, onProviderSelected, isProviderAccordionOpen)) { Content() }
            }

            // Key: Gemini and OpenRouter keep their own keys; Workers AI runs on the Cloudflare login.
            if (provider == "Cloudflare") {
                // Workers AI has no key field here, so the key text and saved state for this
                // provider are never edited.
                Text(
                    "Workers AI использует токен и аккаунт, с которыми выполнен вход в Cloudflare.",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                OutlinedTextField(
                    value = apiKeyText.value,
                    onValueChange = {
                        apiKeyText.value = it
                        isKeySavedSuccess.value = false
                    },
                    label = { Text(if (provider == "OpenRouter") "API-ключ OpenRouter" else "API-ключ Gemini") },
                    singleLine = true,
                    visualTransformation = if (isKeyVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { AiSettingsSheetKeyRow(apiKeyText, isKeySavedSuccess, isKeyVisible) },
                    modifier = Modifier.fillMaxWidth()
                )
                // The save button trims the typed key before reporting it; an empty field is
                // reported as an empty key rather than ignored.
                Text(
                    if (isKeySavedSuccess.value) "Ключ сохранён" else "Сохранить ключ",
                    color = primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .border(1.dp, primary, RoundedCornerShape(8.dp))
                        .clickable {
                            onApiKeyChanged(apiKeyText.value.trim())
                            isKeySavedSuccess.value = true
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }

            // Model: typed id, or the Gemini catalog loaded with the key above.
            OutlinedTextField(
                value = manualModelText.value,
                onValueChange = {
                    manualModelText.value = it
                    isManualModelSaved = false
                },
                label = { Text("Модель") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // "Применить" reports the typed model id, and the refresh button is shown for Gemini
            // only.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (isManualModelSaved) "Модель выбрана" else "Применить",
                    color = primary,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .border(1.dp, primary, RoundedCornerShape(8.dp))
                        .clickable {
                            // A blank or whitespace-only id is ignored and leaves the label as
                            // "Применить".
                            val id = manualModelText.value.trim()
                            if (id.isNotEmpty()) {
                                onModelSelected(id)
                                isManualModelSaved = true
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
                if (provider == "Gemini") {
                    Text(
                        if (isLoadingModels.value) "Загрузка…" else "Обновить каталог",
                        color = primary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .border(1.dp, primary, RoundedCornerShape(8.dp))
                            .clickable {
                                // The local fetch starts first, then the caller is told about the
                                // refresh and the dropdown opens; with a blank key the dropdown
                                // still opens with whatever list was loaded before.
                                loadModels()
                                onRefreshModels()
                                isCatalogDropdownOpen.value = true
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
            // Shown only while the last fetch has failed; a new successful refresh clears it in
            // loadModels.
            modelsError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The provider check hides the dropdown for other providers without resetting its open
            // flag, so it reappears on a switch back to Gemini.
            AnimatedVisibility(visible = isCatalogDropdownOpen.value && provider == "Gemini") {
                // The model list gets the same local state holders as this sheet, and the returned
                // content is invoked with the AnimatedVisibility scope as its argument.
                AiModelListContent(
                    selectedModel, onModelSelected, availableModels, isLoadingModels, manualModelText, isCatalogDropdownOpen
                )(this)
            }

            // Temperature and reasoning
            Text("Температура: ${"%.1f".format(temperature)}", color = onSurface, style = MaterialTheme.typography.bodySmall)
            // Values are snapped to one decimal: dragging to 1.27 gives 12.7, which rounds to 13,
            // so 1.3 is reported. The label above formats with the default locale, so the decimal
            // separator may be a comma.
            Slider(
                value = temperature,
                onValueChange = { onTemperatureChanged((it * 10).roundToInt() / 10f) },
                valueRange = 0f..2f
            )
            AiSettingsSwitchRow("Режим рассуждений", reasoningEnabled, onReasoningToggled)

            // System prompt
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each mode id is paired with its label; if promptMode matches neither id, no chip
                // is highlighted.
                listOf("DIAGNOSTIC" to "Диагностика", "CASUAL" to "Собеседник").forEach { (mode, label) ->
                    val isCur = promptMode == mode
                    Text(
                        label,
                        color = if (isCur) primary else onSurface,
                        fontWeight = if (isCur) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .border(1.dp, if (isCur) primary else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
                            .clickable { onPromptModeChanged(mode) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
            // Only the title text depends on the open state; the prompt preview below uses the
            // same flag.
            AiSettingsSectionTitle(if (isPromptViewOpen) "Скрыть системный промпт" else "Показать системный промпт") {
                isPromptViewOpen = !isPromptViewOpen
            }
            AnimatedVisibility(visible = isPromptViewOpen) {
                // The preview is built from the current prompt mode, so switching modes while it
                // is open updates the shown text.
                with(AiSettingsPromptText(promptMode)) { invoke() }
            }
            // Unlike the key and model fields, this text is owned by the caller and each keystroke
            // goes straight to onCustomPromptChanged with no trimming or save step.
            OutlinedTextField(
                value = customPrompt,
                onValueChange = onCustomPromptChanged,
                label = { Text("Свой системный промпт (заменяет выбранный)") },
                modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp)
            )

            // Service data: endpoint, Smart DNS, history
            AiSettingsSectionTitle("Служебные данные") { isServiceDataAccordionOpen = !isServiceDataAccordionOpen }
            AnimatedVisibility(visible = isServiceDataAccordionOpen) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each keystroke is reported unchanged, and the next catalog refresh uses
                    // whatever value the caller passes back.
                    OutlinedTextField(
                        value = baseUrl,
                        onValueChange = onBaseUrlChanged,
                        label = { Text("Адрес API Gemini") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    AiSettingsSwitchRow("Smart DNS для ИИ-доменов", useSmartDns, onUseSmartDnsChanged)
                    // Clearing runs on a single tap, with no confirmation step in this sheet.
                    Text(
                        "Очистить историю чата",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .border(1.dp, MaterialTheme.colorScheme.error, RoundedCornerShape(8.dp))
                            .clickable { onClearHistory() }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}

/**
 * The whole row width is clickable, so the tap target covers more than the text itself.
 */
@Composable
private fun AiSettingsSectionTitle(text: String, onClick: () -> Unit) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)
    )
}

/**
 * The weighted text fills the remaining width, which pushes the switch to the end of the row.
 */
@Composable
private fun AiSettingsSwitchRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
