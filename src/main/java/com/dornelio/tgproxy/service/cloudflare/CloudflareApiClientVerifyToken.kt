/*
 * Checks a bearer token against Cloudflare's token-verify endpoint, returning success(true) only
 * when the HTTP status is successful and the JSON body has success set to true.
 */
package com.dornelio.tgproxy.service.cloudflare

import okhttp3.Request

import org.json.JSONObject

internal suspend fun verifyToken(token: String): Result<Boolean> {
    val request = Request.Builder()
        .url("${CloudflareNetworkClient.apiBaseUrl}/user/tokens/verify")
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .get()
        .build()

    return try {
        CloudflareNetworkClient.executeWithFallback(request).use { response ->
            val bodyStr = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // The return leaves the use block early, but the response is still closed.
                return Result.failure(CloudflareApiClient.createApiException(bodyStr, response.code))
            }
            val json = JSONObject(bodyStr)
            if (json.optBoolean("success", false)) {
                Result.success(true)
            } else {
                Result.failure(CloudflareApiClient.createApiException(bodyStr, response.code))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
