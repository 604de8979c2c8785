/*
 * On click it passes the chosen id to the caller, saves it as the AI model in preferences, then
 * dismisses, in that order.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.service.PreferencesManager

internal class AiQuickModelSelectAction(
    private val onModelSelected: (String) -> Unit,
    private val id: String,
    private val prefs: PreferencesManager,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onModelSelected(id)
        prefs.setAiModel(id)
        onDismiss()
    }
}
