package com.dornelio.tgproxy.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.abs

enum class SpeedTestStage { IDLE, DC_BENCHMARK, DOWNLOAD, UPLOAD, ANALYSIS, COMPLETED, CANCELLED, ERROR }

/** What the speed test screen draws while a run goes on and after it ends. */
data class SpeedTestLiveState(
    val stage: SpeedTestStage = SpeedTestStage.IDLE,
    val progress: Float = 0f,
    val domain: String = "",
    val allDcs: List<TelegramDcBenchmark> = emptyList(),
    val activeDcId: Int = -1,
    val pingMs: Long = -1L,
    val pingMinMs: Long = -1L,
    val pingMaxMs: Long = -1L,
    val jitterMs: Long = 0L,
    val cloudflareColo: String = "",
    val currentSpeedMbps: Double = 0.0,
    val peakSpeedMbps: Double = 0.0,
    val downloadSpeedMbps: Double = 0.0,
    val uploadSpeedMbps: Double = 0.0,
    val downloadedBytes: Long = 0L,
    val uploadedBytes: Long = 0L,
    val speedHistory: List<Float> = emptyList(),
    val totalTestTimeMs: Long = 0L,
    val qualityGrade: String = "",
    val overallScore: Int = 0,
    val suitabilityReport: TelegramSuitabilityReport? = null,
    val errorMessage: String? = null
)

/**
 * Measures the tunnel through the running proxy's SOCKS5 port: Telegram DC round trips, then download
 * and upload against the speed endpoints, then a score and grade.
 */
class TunnelSpeedTestEngine {
    /**
     * Speeds are in Mbps, computed as bytes × 8 / (ms × 1000). The peak is never below the
     * average.
     */
    class TransferResult(val avgSpeedMbps: Double, val peakSpeedMbps: Double, val totalBytes: Long)

    companion object {
        /** The speed endpoints (trace, download, upload) and the default domain come from here. */
        @Volatile var speedTestBaseUrl = "https://speed.cloudflare.com"
        /** When set ("host:port"), every Telegram DC probe goes to this address instead of the DC's own. */
        @Volatile var telegramDcAddressOverride: String? = null
    }

    /**
     * Internal so that measureUploadSpeed can write it. Each write replaces the whole state with a
     * copy, so fields not named keep their last values.
     */
    internal val _liveState = MutableStateFlow(SpeedTestLiveState())
    val liveState: StateFlow<SpeedTestLiveState> = _liveState.asStateFlow()
    var onTestCompleted: ((SpeedTestLiveState) -> Unit)? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    val isRunning: Boolean get() = job?.isActive == true

    /**
     * cancel() doesn't wait for the old job, so it may still be inside a blocking call when the
     * new one starts.
     */
    fun startTest(targetDomain: String, socks5Port: Int?, socks5User: String?, socks5Pass: String?) {
        job?.cancel()
        job = scope.launch { runStartTest(this, targetDomain, socks5Port, socks5User, socks5Pass) }
    }

    fun cancelTest() {
        job?.cancel()
    }

    internal fun defaultDomain() = speedTestBaseUrl.substringAfter("://").trimEnd('/')

    internal fun baseFor(domain: String) = speedTestBaseUrl.substringBefore("://") + "://" + domain

    internal fun buildHttpClient(port: Int, user: String?, pass: String?): OkHttpClient {
        // Authenticator.setDefault is JVM-wide, and java.net's SOCKS5 code asks it for
        // credentials. It therefore also serves the plain sockets in probeTelegramDc, which are
        // given no credentials otherwise. A blank user leaves any earlier default in place.
        if (!user.isNullOrBlank()) {
            Authenticator.setDefault(object : Authenticator() {
                override fun getPasswordAuthentication() = PasswordAuthentication(user, pass.orEmpty().toCharArray())
            })
        }
        return OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Round trip to the speed host's trace page and the colo it names. */
    internal fun measureCloudflareEdge(domain: String, client: OkHttpClient): Pair<Long, String> = runCatching {
        val start = System.currentTimeMillis()
        // The timing covers connecting, the request and reading the whole body. Any exception or
        // non-2xx reply gives -1 and a dash, while a reply without a colo= line keeps its time
        // with a dash.
        client.newCall(Request.Builder().url("${baseFor(domain)}/cdn-cgi/trace").build()).execute().use { r ->
            val body = r.body?.string().orEmpty()
            val ms = System.currentTimeMillis() - start
            val colo = body.lineSequence().firstOrNull { it.startsWith("colo=") }?.substringAfter("=") ?: "—"
            if (r.isSuccessful) ms to colo else -1L to "—"
        }
    }.getOrDefault(-1L to "—")

    /** Three SOCKS5 connects to the DC: mean time and spread, or -1 when none succeeds. */
    internal fun probeTelegramDc(dc: TelegramDcBenchmark, port: Int, user: String?, pass: String?, timeoutMs: Int): Pair<Long, Long> {
        // The override is split at its last colon, so "host:443" gives the host and port 443.
        // createUnresolved passes the name to the SOCKS5 proxy instead of resolving it locally. A
        // non-numeric port throws here, outside the per-sample runCatching.
        val target = telegramDcAddressOverride?.let { InetSocketAddress.createUnresolved(it.substringBeforeLast(":"), it.substringAfterLast(":").toInt()) }
            ?: InetSocketAddress.createUnresolved(dc.ip, dc.port)
        // Each sample opens a fresh socket through the proxy, and mapNotNull drops failed or
        // timed-out connects. Samples of 40, 50 and 45 ms give a mean of 45 and a jitter of (10 +
        // 5) / 2 = 7.5, truncated to 7.
        val samples = (1..3).mapNotNull {
            runCatching {
                Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use { s ->
                    val start = System.nanoTime()
                    s.connect(target, timeoutMs)
                    (System.nanoTime() - start) / 1_000_000
                }
            }.getOrNull()
        }
        // -1 marks an unreachable DC. On success the floor of 1 keeps the value above 0, because
        // the score and the report treat 0 or less as unreachable.
        if (samples.isEmpty()) return -1L to 0L
        return samples.average().toLong().coerceAtLeast(1L) to calculateJitter(samples)
    }

    /** Reads growing bodies from the download endpoint for about 3.8 s. */
    internal suspend fun measureDownloadSpeed(domain: String, client: OkHttpClient): TransferResult {
        val start = System.currentTimeMillis()
        var total = 0L
        var peak = 0.0
        var size = 256 * 1024
        val history = mutableListOf<Float>()
        val buf = ByteArray(64 * 1024)
        while (System.currentTimeMillis() - start < 3_800L) {
            // ensureActive here and inside the read loop throws CancellationException, so a cancel
            // stops a download in the middle of a body.
            coroutineContext.ensureActive()
            val reqStart = System.currentTimeMillis()
            var got = 0L
            // Unlike upload, a non-2xx reply throws IOException and ends the measurement, with no
            // fallback URL.
            client.newCall(Request.Builder().url("${baseFor(domain)}/__down?bytes=$size").build()).execute().use { r ->
                if (!r.isSuccessful) throw java.io.IOException("HTTP ${r.code}")
                val input = r.body!!.byteStream()
                while (true) {
                    coroutineContext.ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    got += n
                }
            }
            total += got
            val elapsed = maxOf(System.currentTimeMillis() - reqStart, 1L)
            // The spot speed is raw for each request, without the weighted average used for
            // upload. history keeps every sample, but only the last 40 are published.
            val spot = got * 8.0 / (elapsed * 1000.0)
            if (spot > peak) peak = spot
            history.add(spot.toFloat())
            val avg = total * 8.0 / (maxOf(System.currentTimeMillis() - start, 1L) * 1000.0)
            _liveState.value = _liveState.value.copy(
                progress = 0.35f + ((System.currentTimeMillis() - start) / 3_800f * 0.28f).coerceIn(0f, 0.28f),
                currentSpeedMbps = spot, peakSpeedMbps = maxOf(peak, avg), downloadSpeedMbps = avg,
                downloadedBytes = total, speedHistory = history.takeLast(40)
            )
            // Fast replies double the size from 256 KiB, up to at most 8 MiB after five doublings.
            if (elapsed < 220L && size < 8 * 1024 * 1024) size *= 2
        }
        val avg = if (total > 0) (total * 8.0 / (maxOf(System.currentTimeMillis() - start, 1L) * 1000.0)).coerceAtLeast(0.1) else 0.0
        return TransferResult(avg, maxOf(avg, peak), total)
    }

    /** Mean absolute difference of consecutive samples. */
    internal fun calculateJitter(samples: List<Long>): Long =
        if (samples.size < 2) 0L else samples.zipWithNext { a, b -> abs(a - b) }.average().toLong()

    /**
     * The weights total 100. Download scores full at 50 Mbps (35 points), upload full at 20 Mbps
     * (20), ping full at 30 ms and zero at 330 ms (25), jitter zero at 100 ms (10), plus 5 per
     * reachable DC. For example, 25 down, 10 up, 90 ms ping, 10 ms jitter and both DCs up give
     * 17.5 + 10 + 20 + 9 + 10 = 66.5, truncated to 66.
     */
    internal fun calculateOverallScore(dl: Double, ul: Double, ping: Long, jitter: Long, dc2: Long, dc4: Long): Int {
        val dlPart = (dl / 50.0).coerceAtMost(1.0) * 35
        val ulPart = (ul / 20.0).coerceAtMost(1.0) * 20
        val pingPart = (1.0 - (ping - 30).coerceAtLeast(0) / 300.0).coerceIn(0.0, 1.0) * 25
        val jitterPart = (1.0 - jitter / 100.0).coerceIn(0.0, 1.0) * 10
        val dcPart = listOf(dc2, dc4).count { it > 0 } * 5
        return (dlPart + ulPart + pingPart + jitterPart + dcPart).toInt().coerceIn(0, 100)
    }

    /**
     * A+ also needs at least 25 Mbps down and a ping of 80 ms or less, so a score of 92 with 20
     * Mbps falls to A.
     */
    internal fun calculateQualityGrade(score: Int, dl: Double, ping: Long): String = when {
        score >= 90 && dl >= 25 && ping <= 80 -> "A+"
        score >= 75 -> "A"
        score >= 60 -> "B"
        score >= 40 -> "C"
        score >= 20 -> "D"
        else -> "F"
    }

    internal fun calculateSuitability(
        score: Int, dl: Double, ul: Double, dc2: Long, dc4: Long, edge: Long, jitter: Long, colo: String
    ): TelegramSuitabilityReport {
        // Chat latency falls back to the edge round trip when DC 2 failed. If both are -1, the
        // value falls outside both ranges and gets the slowest verdict.
        val chatRtt = if (dc2 > 0) dc2 else edge
        return TelegramSuitabilityReport(
            chatsVerdict = when { chatRtt in 1..59 -> "Мгновенно (< 60 мс)"; chatRtt in 60..199 -> "Быстро"; else -> "С задержкой" },
            voiceVerdict = if (jitter < 30 && ul >= 0.1) "HD Voice / Стабильно" else "Возможны обрывы",
            mediaVerdict = if (dl >= 5) "Высокая скорость" else "Медленная загрузка медиа",
            videoVerdict = when { dl >= 25 -> "4K UHD / Без буферизации"; dl >= 5 -> "HD"; else -> "Низкое качество" },
            overallScore = score,
            summary = if (score >= 60) "Стабильный высокоскоростной канал" else "Канал ограничен",
            dc2RttMs = dc2, dc4RttMs = dc4, edgeRttMs = edge, edgeColo = colo
        )
    }
}

/**
 * Only DC 2 and DC 4 are flagged isKeyDc, and all five use port 443.
 */
fun defaultTelegramDcs(): List<TelegramDcBenchmark> = listOf(
    TelegramDcBenchmark(1, "DC 1", "США, Майами", "Резервный узел", "149.154.175.50", 443, isKeyDc = false),
    TelegramDcBenchmark(2, "DC 2", "Европа, Амстердам", "Сообщения и звонки", "149.154.167.51", 443, isKeyDc = true),
    TelegramDcBenchmark(3, "DC 3", "США, Майами", "Американский шлюз", "149.154.175.100", 443, isKeyDc = false),
    TelegramDcBenchmark(4, "DC 4", "Европа, Амстердам", "Медиа и файлы", "149.154.167.91", 443, isKeyDc = true),
    TelegramDcBenchmark(5, "DC 5", "Азия, Сингапур", "Азиатский регион", "91.108.56.130", 443, isKeyDc = false)
)
