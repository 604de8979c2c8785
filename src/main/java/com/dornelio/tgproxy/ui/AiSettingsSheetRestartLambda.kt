/*
 * Bundles every argument of the AI settings sheet into one function object that replays the sheet
 * with the same values. A Composer and an Int supply the only fresh inputs per call. The stored
 * lambdas, strings, numbers and flag words are fixed at construction.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.runtime.Composer

/**
 * It implements Function2<Composer, Int, Unit>, so it can be handed anywhere a (Composer, Int) ->
 * Unit is expected, with no wrapping lambda.
 */
class AiSettingsSheetRestartLambda(
    private val onDismiss: () -> Unit,
    private val title: String,
    private val onApiKeyChange: (String) -> Unit,
    private val apiKey: String,
    private val onEndpointChange: (String) -> Unit,
    private val spacing: Float,
    private val onTemperatureChange: (String) -> Unit,
    private val isEnabled: Boolean,
    private val onEnabledChange: (Boolean) -> Unit,
    private val isStreaming: Boolean,
    private val onStreamingChange: (Boolean) -> Unit,
    private val model: String,
    private val onModelChange: (String) -> Unit,
    private val endpoint: String,
    private val onPromptChange: (String) -> Unit,
    private val prompt: String,
    private val onLanguageChange: (String) -> Unit,
    private val onSave: () -> Unit,
    private val onReset: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changed vary between calls. changedFlags, changedFlags1 and defaultFlags
     * stay as captured and are forwarded unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are passed positionally in constructor order, followed by composer and
        // changed, so the two lists must be kept in step when either changes.
        restartAiSettingsSheet(
            onDismiss,
            title,
            onApiKeyChange,
            apiKey,
            onEndpointChange,
            spacing,
            onTemperatureChange,
            isEnabled,
            onEnabledChange,
            isStreaming,
            onStreamingChange,
            model,
            onModelChange,
            endpoint,
            onPromptChange,
            prompt,
            onLanguageChange,
            onSave,
            onReset,
            changedFlags,
            changedFlags1,
            defaultFlags,
            composer,
            changed
        )
    }
}
