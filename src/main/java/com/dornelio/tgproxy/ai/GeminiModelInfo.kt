/*
 * Holds one Gemini model's identifier, display name and description.
 */
package com.dornelio.tgproxy.ai

data class GeminiModelInfo(
    val id: String, 
    val displayName: String,
    val description: String
)
