package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dornelio.tgproxy.ai.GeminiApiClient
import com.dornelio.tgproxy.ai.GeminiModelInfo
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
    onBaseUrlChanged: (String) -> Unit = {},
    promptMode: String,
    onPromptModeChanged: (String) -> Unit,
    customPrompt: String,
    onCustomPromptChanged: (String) -> Unit,
    onRefreshModels: () -> Unit = {},
    onClearHistory: () -> Unit
) {
    // Created once and reused across recompositions.
    val apiClient = remember { GeminiApiClient() }
    val scope = rememberCoroutineScope()

    // Seeded only on first composition, so later changes to apiKey do not overwrite what the user
    // has typed.
    var apiKeyText by remember { mutableStateOf(apiKey) }
    var isKeyVisible by remember { mutableStateOf(false) }
    var isKeySavedSuccess by remember { mutableStateOf(false) }
    var manualModelText by remember { mutableStateOf("") }
    var isManualModelSaved by remember { mutableStateOf(false) }

    var isProviderAccordionOpen by remember { mutableStateOf(false) }
    var isServiceDataAccordionOpen by remember { mutableStateOf(false) }
    var isCatalogDropdownOpen by remember { mutableStateOf(false) }
    var isPromptViewOpen by remember { mutableStateOf(false) }

    // Переменные каталога доступных моделей
    var availableModels by remember { mutableStateOf<List<GeminiModelInfo>>(emptyList()) }
    var isLoadingModels by remember { mutableStateOf(false) }
    var modelsError by remember { mutableStateOf<String?>(null) }

    // Загрузка каталога моделей по введённому ключу API
    fun loadModels() {
        // Surrounding spaces are dropped. A blank key returns before any state changes, so no
        // spinner or error appears.
        val key = apiKeyText.trim()
        if (key.isEmpty()) {
            return
        }

        isLoadingModels = true
        // The old error is cleared, but the previously loaded list stays visible until the new
        // result arrives.
        modelsError = null

        // This scope is cancelled when the sheet leaves composition, and a pending fetch then
        // never updates state.
        scope.launch {
            val fetchResult =
                apiClient.fetchAvailableModels(key, "https://generativelanguage.googleapis.com/v1beta", useSmartDns)
            // Cleared before the result is inspected, so the spinner stops on both success and
            // failure.
            isLoadingModels = false

            fetchResult.onSuccess { models ->
                availableModels = models
            }.onFailure { error ->
                modelsError = error.message ?: "Сбой загрузки каталога"
            }
        }
    }
}
