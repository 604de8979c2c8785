/*
 * Outcome of a token request: the tokens, or a message to display.
 */
package com.dornelio.tgproxy.service.cloudflare

sealed class OAuthResult {
    data class Success(val tokens: CloudflareOAuthTokens) : OAuthResult()
    data class Failure(val message: String) : OAuthResult()
}
