/*
 * Swaps the stored refresh token for new tokens, saves both, and returns the new access token;
 * returns null if none is stored or the refresh fails.
 */
package com.dornelio.tgproxy.service.cloudflare

import com.dornelio.tgproxy.service.PreferencesManager

internal suspend fun tryRefreshToken(prefs: PreferencesManager): String? {
    val refreshToken = prefs.cloudflareRefreshToken ?: return null
    val refreshResult = CloudflareOAuthManager.refreshTokens(refreshToken)
    return if (refreshResult is OAuthResult.Success) {
        prefs.updateCloudflareAccessToken(refreshResult.tokens.accessToken, refreshResult.tokens.refreshToken)
        refreshResult.tokens.accessToken
    } else {
        null
    }
}
