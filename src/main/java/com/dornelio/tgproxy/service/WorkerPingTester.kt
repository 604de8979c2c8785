package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.core.WorkerStatus
import com.dornelio.tgproxy.service.cloudflare.CloudflareNetworkClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Checks that a worker answers: an HTTP GET of its root. Gives the status and the round-trip time
 * in milliseconds (-1 when it did not answer).
 */
object WorkerPingTester {
    /** Every ping of this process, oldest first (the worker analytics draws them). */
    val history = java.util.concurrent.CopyOnWriteArrayList<com.dornelio.tgproxy.core.PingHistoryPoint>()

    private val client = CloudflareNetworkClient.client.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    suspend fun pingWorker(domain: String): Pair<WorkerStatus, Long> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(CloudflareNetworkClient.workerUrl(domain))
            .header("User-Agent", "Mozilla/5.0 Dornelio-Worker-Ping")
            .get()
            .build()
        val started = System.nanoTime()
        val result = try {
            client.newCall(request).execute().use { response ->
                val ms = (System.nanoTime() - started) / 1_000_000
                when {
                    response.code == 429 -> WorkerStatus.RATE_LIMITED_429 to ms
                    response.code < 400 -> WorkerStatus.ONLINE to ms
                    else -> WorkerStatus.OFFLINE to ms
                }
            }
        } catch (_: Exception) {
            WorkerStatus.OFFLINE to -1L
        }
        history.add(com.dornelio.tgproxy.core.PingHistoryPoint(System.currentTimeMillis(), result.second))
        result
    }
}
