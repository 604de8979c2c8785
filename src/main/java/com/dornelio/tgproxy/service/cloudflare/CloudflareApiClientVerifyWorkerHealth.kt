/*
 * Polls the worker URL for a domain until it answers with a status from 200 to 499, then returns
 * success(true). After maxWaitSeconds it fails with the last thrown exception or a default
 * IOException.
 */
package com.dornelio.tgproxy.service.cloudflare

import java.io.IOException

import kotlinx.coroutines.delay

import okhttp3.Request

internal suspend fun verifyWorkerHealth(domain: String, maxWaitSeconds: Int): Result<Boolean> {
    val testUrl = CloudflareNetworkClient.workerUrl(domain)

    val request = Request.Builder()
        .url(testUrl)
        .header("User-Agent", "Mozilla/5.0 Dornelio-Worker-Verifier")
        .get()
        .build()

    // The 1000L literal makes the product a Long; 30 gives a deadline 30,000 ms from now.
    val deadline = System.currentTimeMillis() + maxWaitSeconds * 1000L
    var lastError: Exception? = null

    // Poll until the worker answers with any non-5xx status or the deadline passes
    while (System.currentTimeMillis() < deadline) {
        try {
            val isReachable = CloudflareNetworkClient.executeWithFallback(request).use { response ->
                response.code in 200..499
            }
            if (isReachable) {
                return Result.success(true)
            }
        } catch (e: Exception) {
            lastError = e
        }
        delay(1200)
    }

    // 5xx replies set no error; zero or negative waits skip polling entirely.
    return Result.failure(lastError ?: IOException("Узел еще распространяется в глобальной сети Cloudflare"))
}
