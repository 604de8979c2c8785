package com.dornelio.tgproxy.ai

import java.util.UUID

/**
 * isExecutingTool is never persisted, so messages reloaded from history always have it false.
 */
data class AiChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String, // "user", "model", "tool"
    val text: String,
    val thought: String = "", // Мысли модели
    val toolName: String? = null, // Если role = "tool", то какое именно действие вызвали
    val timestamp: Long = System.currentTimeMillis(),
    val isError: Boolean = false,
    val isExecutingTool: Boolean = false, // Идет ли прямо сейчас выполнение инструмента
    val proposedSvgAction: ProposedSvgAction? = null
) {
    /**
     * Exact, case-sensitive match; other role strings match none.
     */
    val isUser: Boolean get() = role == "user"
    val isModel: Boolean get() = role == "model"
    val isTool: Boolean get() = role == "tool"
}
