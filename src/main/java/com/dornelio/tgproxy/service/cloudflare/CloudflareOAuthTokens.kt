/*
 * Immutable holder for an OAuth token response; refresh token may be absent.
 */
package com.dornelio.tgproxy.service.cloudflare

data class CloudflareOAuthTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresInSeconds: Long,
    val tokenType: String = "Bearer",
)
