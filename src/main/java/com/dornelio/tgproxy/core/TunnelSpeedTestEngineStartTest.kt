/*
 * Runs one full tunnel speed test as an extension of TunnelSpeedTestEngine, publishing every step
 * into _liveState so observers can follow it. Data flows from a normalised domain and a
 * SOCKS5-routed HTTP client through stages in order: Cloudflare edge check, then one probe per
 * Telegram DC, then download, upload, analysis, and finally scoring. Between stages the code
 * checks scope.isActive and returns early, leaving the last published state as it was. A thrown
 * cancellation ends in CANCELLED and any other throwable ends in ERROR; onTestCompleted fires only
 * when the run reaches COMPLETED.
 */
package com.dornelio.tgproxy.core

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun TunnelSpeedTestEngine.runStartTest(
    scope: CoroutineScope,
    targetDomain: String,
    socks5Port: Int?,
    socks5User: String?,
    socks5Pass: String?
) {
    val trimmedDomain = targetDomain.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
    val safeDomain = if (trimmedDomain.isBlank()) defaultDomain() else trimmedDomain
    // A null, zero or negative port falls back to 10888, and the same port is used both for the
    // client and for the DC probes.
    val socksPort = if (socks5Port != null && socks5Port > 0) socks5Port else 10888
    val client = buildHttpClient(socksPort, socks5User, socks5Pass)
    val startTime = System.currentTimeMillis()

    val initialDcs = defaultTelegramDcs()

    _liveState.value = SpeedTestLiveState(
        stage = SpeedTestStage.DC_BENCHMARK,
        progress = 0.04f,
        domain = safeDomain,
        allDcs = initialDcs
    )

    try {
        val (edgePing, cfColo) = measureCloudflareEdge(safeDomain, client)
        if (!scope.isActive) return

        _liveState.value = _liveState.value.copy(
            progress = 0.08f,
            pingMs = if (edgePing > 0) edgePing else -1L,
            cloudflareColo = cfColo
        )

        val allDcs = initialDcs.toMutableList()
        val activeRttSamples = mutableListOf<Long>()
        for (i in allDcs.indices) {
            if (!scope.isActive) return
            val currentDc = allDcs[i]
            // The entry is flagged before probing so observers can highlight the DC being tested.
            allDcs[i] = currentDc.copy(inProgress = true)
            // Progress spans 0.08 to 0.32 across the DCs; with 5 entries and i = 2 it is 0.08 +
            // 0.4 × 0.24 = 0.176.
            _liveState.value = _liveState.value.copy(
                progress = 0.08f + (i.toFloat() / allDcs.size.toFloat()) * 0.24f,
                allDcs = allDcs.toList(),
                activeDcId = currentDc.dcId
            )

            val (rtt, jitter) = probeTelegramDc(currentDc, socksPort, socks5User, socks5Pass, 2800)
            // Failed probes still store their rtt, but only successful ones feed the running
            // statistics.
            val isSuccess = rtt > 0
            if (isSuccess) activeRttSamples.add(rtt)

            allDcs[i] = currentDc.copy(
                rttMs = rtt,
                jitterMs = jitter,
                isSuccess = isSuccess,
                inProgress = false,
                errorDetail = when (isSuccess) {
                    true -> null
                    false -> "Не отвечает"
                }
            )

            // Until some DC succeeds, the average, minimum and maximum all fall back to edgePing.
            val avgRtt = if (activeRttSamples.isNotEmpty()) activeRttSamples.average().toLong() else edgePing
            val minRtt = activeRttSamples.minOrNull() ?: avgRtt
            val maxRtt = activeRttSamples.maxOrNull() ?: avgRtt
            val jitterMs = calculateJitter(activeRttSamples)

            _liveState.value = _liveState.value.copy(
                pingMs = avgRtt,
                pingMinMs = minRtt,
                pingMaxMs = maxRtt,
                jitterMs = jitterMs,
                allDcs = allDcs.toList(),
                activeDcId = -1,
                progress = 0.08f + ((i + 1).toFloat() / allDcs.size.toFloat()) * 0.24f
            )

            delay(120)
        }

        if (!scope.isActive) return
        _liveState.value = _liveState.value.copy(
            stage = SpeedTestStage.DOWNLOAD,
            progress = 0.35f,
            currentSpeedMbps = 0.0,
            speedHistory = emptyList()
        )
        delay(180)
        val dlResult = measureDownloadSpeed(safeDomain, client)
        if (!scope.isActive) return
        _liveState.value = _liveState.value.copy(
            stage = SpeedTestStage.UPLOAD,
            progress = 0.65f,
            currentSpeedMbps = 0.0,
            peakSpeedMbps = dlResult.peakSpeedMbps,
            downloadSpeedMbps = dlResult.avgSpeedMbps,
            downloadedBytes = dlResult.totalBytes,
            speedHistory = emptyList()
        )

        delay(200)
        // The engine receiver is passed explicitly along with the scope.
        val ulResult = scope.measureUploadSpeed(safeDomain, client, this)
        if (!scope.isActive) return

        _liveState.value = _liveState.value.copy(
            stage = SpeedTestStage.ANALYSIS,
            progress = 0.94f,
            currentSpeedMbps = 0.0,
            uploadSpeedMbps = ulResult.avgSpeedMbps,
            uploadedBytes = ulResult.totalBytes
        )

        delay(300)
        val totalElapsed = System.currentTimeMillis() - startTime

        val finalDl = dlResult.avgSpeedMbps
        val finalUl = ulResult.avgSpeedMbps
        // A DC that is absent from the list yields -1; a DC that was probed but failed keeps
        // whatever non-positive rtt it returned.
        val dc2RttMs = allDcs.find { it.dcId == 2 }?.rttMs ?: -1L
        val dc4RttMs = allDcs.find { it.dcId == 4 }?.rttMs ?: -1L
        // Fallback order: DC2 RTT, average of DC samples, Cloudflare edge ping, fixed default
        val finalPing = when {
            // For example, if DC2 failed and the samples are [80, 120], the final ping is 100.
            dc2RttMs > 0 -> dc2RttMs
            activeRttSamples.isNotEmpty() -> activeRttSamples.average().toLong()
            edgePing > 0 -> edgePing
            else -> 65L
        }
        val finalJitter = calculateJitter(activeRttSamples)

        // DC2 and DC4 values are passed raw, so non-positive values reach the scoring functions
        // unchanged.
        val finalScore = calculateOverallScore(finalDl, finalUl, finalPing, finalJitter, dc2RttMs, dc4RttMs)
        val qualityGrade = calculateQualityGrade(finalScore, finalDl, finalPing)
        val detailedSuitability = calculateSuitability(
            finalScore, finalDl, finalUl, dc2RttMs, dc4RttMs, edgePing, finalJitter, cfColo
        )

        val finalState = _liveState.value.copy(
            stage = SpeedTestStage.COMPLETED,
            progress = 1.0f,
            currentSpeedMbps = 0.0,
            downloadSpeedMbps = finalDl,
            uploadSpeedMbps = finalUl,
            pingMs = finalPing,
            jitterMs = finalJitter,
            downloadedBytes = dlResult.totalBytes,
            uploadedBytes = ulResult.totalBytes,
            totalTestTimeMs = totalElapsed,
            qualityGrade = qualityGrade,
            overallScore = finalScore,
            suitabilityReport = detailedSuitability
        )

        _liveState.value = finalState
        // Invoked only after the COMPLETED state has been published, so a listener reading
        // _liveState sees the same values.
        onTestCompleted?.invoke(finalState)
        AppLogger.i("SpeedTest", "Тест туннеля завершен. POP: $cfColo, DC2: ${dc2RttMs}мс, DC4: ${dc4RttMs}мс, DL: ${"%.1f".format(Locale.US, finalDl)} Мбит/с, UL: ${"%.1f".format(Locale.US, finalUl)} Мбит/с, Балл: $finalScore/100 ($qualityGrade)")

    } catch (e: CancellationException) {
        // This catch sits before the Throwable one, so cancellation is not reported as ERROR;
        // early returns on an inactive scope bypass it entirely.
        _liveState.value = _liveState.value.copy(stage = SpeedTestStage.CANCELLED, currentSpeedMbps = 0.0)
    } catch (e: Throwable) {
        AppLogger.e("SpeedTest", "Ошибка выполнения теста скорости туннеля: ${e.message}")
        // Falls back to a fixed message when the exception has no localized message.
        _liveState.value = _liveState.value.copy(
            stage = SpeedTestStage.ERROR,
            currentSpeedMbps = 0.0,
            errorMessage = e.localizedMessage ?: "Сетевой сбой при замере скорости туннеля"
        )
    }
}
