/*
 * Immutable model record whose context length defaults to zero when omitted.
 */
package com.dornelio.tgproxy.ai

data class OpenRouterModelInfo(
    val id: String,
    val displayName: String,
    val description: String,
    val contextLength: Int = 0
)
