/*
 * Holds one Cloudflare AI model's identifier, display name and description.
 */
package com.dornelio.tgproxy.ai

data class CloudflareAiModelInfo(
    val id: String,
    val displayName: String,
    val description: String
)
