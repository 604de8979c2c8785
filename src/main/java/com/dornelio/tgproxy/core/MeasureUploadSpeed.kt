/*
 * Measures upload throughput for about 3.8 s. It POSTs zero-filled chunks one blocking request at
 * a time, first to the fixed speed host and, after a transport error, to the domain-based URL.
 * Each successful POST updates a smoothed speed, a peak and a running average. It copies these
 * into the engine's shared _liveState, where upload fills progress 0.65 to 0.93. The returned
 * TransferResult uses the same bits-per-millisecond formula as the download measurement.
 */
package com.dornelio.tgproxy.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import kotlin.math.min

internal suspend fun CoroutineScope.measureUploadSpeed(
    domain: String,
    client: OkHttpClient,
    engine: TunnelSpeedTestEngine
): TunnelSpeedTestEngine.TransferResult {
    // Index 0 uses the companion's speedTestBaseUrl host. Index 1 puts the caller's domain under
    // the same scheme through baseFor.
    val candidateUrls = listOf(
        "${TunnelSpeedTestEngine.speedTestBaseUrl}/__up",
        "${engine.baseFor(domain)}/__up"
    )
    val targetDurationMs = 3_800L
    val startTime = System.currentTimeMillis()
    var totalBytesSent = 0L
    var peakSpeed = 0.0
    val history = mutableListOf<Float>()
    var currentChunkSize = 256 * 1024
    val maxChunkSize = 1024 * 1024
    var activeUrlIndex = 0
    var emaSpeedMbps = 0.0

    // isActive is checked only between requests, because execute() blocks. A cancel during an
    // upload takes effect only after the current POST returns or fails.
    while (isActive && System.currentTimeMillis() - startTime < targetDurationMs) {
        val url = candidateUrls[activeUrlIndex % candidateUrls.size]
        val chunk = ByteArray(currentChunkSize)
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = "application/octet-stream".toMediaType()

            override fun contentLength(): Long = chunk.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                sink.write(chunk)
            }
        }
        
        val reqStart = System.currentTimeMillis()
        var requestOk = false
        val result = runCatching {
            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("User-Agent", "DornelioTGProxy-SpeedTest/1.2.0")
                .header("Cache-Control", "no-cache, no-store")
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful || response.code in 200..299) {
                    requestOk = true
                }
            }
        }

        // On a transport error switch to the next URL; stop once some data has already been sent
        val failure = result.exceptionOrNull()
        // With nothing sent yet, a failure on URL 0 moves to URL 1, and a second failure throws. A
        // non-2xx reply raises no exception, so the index stays put and the same URL is tried
        // again.
        if (failure != null) {
            activeUrlIndex++
            if (totalBytesSent > 0) break
            if (activeUrlIndex >= candidateUrls.size) throw failure
        }

        if (requestOk) {
            val reqElapsed = maxOf(System.currentTimeMillis() - reqStart, 1L)
            totalBytesSent += currentChunkSize
            // Bytes times 8 over milliseconds times 1000 gives Mbps. For example, 262144 bytes in
            // 100 ms is 2097152 / 100000, about 20.97 Mbps.
            val spotMbps = (currentChunkSize * 8.0 / (reqElapsed.toDouble() * 1000.0))
                .takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
            
            // The first sample seeds the average. After that, a reading of 20.97 followed by 10
            // gives 20.97 × 0.65 + 10 × 0.35 ≈ 17.13.
            emaSpeedMbps = if (emaSpeedMbps <= 0.0) spotMbps else emaSpeedMbps * 0.65 + spotMbps * 0.35
            if (spotMbps > peakSpeed) peakSpeed = spotMbps
            
            history.add(emaSpeedMbps.toFloat().coerceAtLeast(0f))
            if (history.size > 40) history.removeAt(0)
            
            val totalElapsed = maxOf(System.currentTimeMillis() - startTime, 1L)
            val avgMbps = (totalBytesSent * 8.0 / (totalElapsed.toDouble() * 1000.0)).coerceAtLeast(0.0)
            
            engine._liveState.value = engine._liveState.value.copy(
                progress = 0.65f + (totalElapsed.toFloat() / targetDurationMs * 0.28f).coerceIn(0f, 0.28f),
                currentSpeedMbps = emaSpeedMbps,
                peakSpeedMbps = maxOf(peakSpeed, avgMbps),
                uploadSpeedMbps = avgMbps,
                uploadedBytes = totalBytesSent,
                speedHistory = history.toList()
            )
            
            // A request under 220 ms doubles the chunk, from 256 KiB to 512 KiB to 1 MiB, and it
            // never passes maxChunkSize.
            if (reqElapsed < 220L && currentChunkSize < maxChunkSize) {
                currentChunkSize = min(currentChunkSize * 2, maxChunkSize)
            }
        }
    }

    val totalElapsed = maxOf(System.currentTimeMillis() - startTime, 1L)
    // When any data was sent, the average is floored at 0.1 Mbps, which matches the 0.1 threshold
    // of the voice verdict in calculateSuitability. When nothing was sent, it returns 0.
    val avgMbps = if (totalBytesSent > 0) (totalBytesSent * 8.0 / (totalElapsed.toDouble() * 1000.0)).coerceAtLeast(0.1) else 0.0
    return TunnelSpeedTestEngine.TransferResult(
        avgSpeedMbps = avgMbps,
        peakSpeedMbps = maxOf(avgMbps, peakSpeed),
        totalBytes = totalBytesSent
    )
}
