/*
 * Exposes the app's diagnostics to an AI model through function calling: getToolDeclarations
 * describes six tools as JSON schemas, and executeTool runs one of them by name on the IO
 * dispatcher. Each executor reads live state from DornelioApplication.instance (proxy server,
 * config, stats), WorkerFailoverManager or AppLogger and returns a JSONObject. executeTool then
 * serializes that object, passes it through AiSanitizer together with the custom and developer
 * worker domains, and parses it back. The public chip-text helpers reuse the same executors to
 * build Russian summary strings. The only state the object keeps is the HTTP client used for the
 * uplink probe.
 */
package com.dornelio.tgproxy.ai

import android.content.Context
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.LogLevel
import com.dornelio.tgproxy.service.WorkerFailoverManager
import com.dornelio.tgproxy.ui.icon.CentralButtonPresets
import com.dornelio.tgproxy.ui.icon.SvgPathDataParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AiDiagnosticTools {

    // Изолированный клиент для проверки аплинка с очень жесткими таймаутами
    private val uplinkClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(7, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Возвращает JSON-массив деклараций доступных инструментов ИИ (Function Calling).
     */
    fun getToolDeclarations(): JSONArray {
        // Each declaration has a name, a description and a parameters object with a type and
        // properties. The names must match the branches in executeTool character for character,
        // otherwise a call falls into the unknown-function branch.
        val toolsArray = JSONArray()

        // 1. Tool: get_service_status
        val getServiceStatusTool = JSONObject().apply {
            put("name", "get_service_status")
            put("description", "Возвращает текущее состояние прокси-службы (активна ли, режим MTProto/SOCKS5, локальный порт, аптайм в секундах, число активных сокетов Telegram).")
            put("parameters", JSONObject().apply {
                put("type", "OBJECT")
                put("properties", JSONObject()) // Нет параметров
            })
        }
        toolsArray.put(getServiceStatusTool)

        // 2. Tool: get_network_health
        val getNetworkHealthTool = JSONObject().apply {
            put("name", "get_network_health")
            put("description", "Возвращает текущие метрики физического канала связи устройства (Wi-Fi/LTE, задержка RTT, джиттер, потери пакетов, индекс здоровья соединения).")
            put("parameters", JSONObject().apply {
                put("type", "OBJECT")
                put("properties", JSONObject()) // Нет параметров
            })
        }
        toolsArray.put(getNetworkHealthTool)

        // 3. Tool: get_recent_failure_logs
        val getRecentFailureLogsTool = JSONObject().apply {
            put("name", "get_recent_failure_logs")
            put("description", "Возвращает санированный срез недавних системных ошибок и сбоев (таймауты сокетов, ошибки рукопожатий TLS/WSS, сбои воркеров). Максимум 30 строк.")
            put("parameters", JSONObject().apply {
                put("type", "OBJECT")
                put("properties", JSONObject().apply {
                    put("limit", JSONObject().apply {
                        put("type", "INTEGER")
                        // These bounds are not enforced here; executeTool clamps the value, so a
                        // requested 2 becomes 5 and 100 becomes 30.
                        put("description", "Максимальное количество строк лога ошибок (по умолчанию 15, максимум 30).")
                    })
                })
            })
        }
        toolsArray.put(getRecentFailureLogsTool)

        // 4. Tool: test_uplink_connection
        val testUplinkTool = JSONObject().apply {
            put("name", "test_uplink_connection")
            put("description", "Выполняет тестовый зонд до магистральной CDN-сети Cloudflare Anycast и возвращает HTTP статус и время отклика.")
            put("parameters", JSONObject().apply {
                put("type", "OBJECT")
                put("properties", JSONObject()) // Нет параметров
            })
        }
        toolsArray.put(testUplinkTool)

        // 5. Tool: get_reference_icon_code
        val getReferenceIconTool = JSONObject().apply {
            put("name", "get_reference_icon_code")
            put("description", "Предоставляет эталонную геометрию и структуру сплайнов (SVG pathData) для центральных кнопок DornelioUI (MTProto кибер-самолёт, SOCKS5 стелс-перехватчик, VPN Cloudflare облако). Вызывай при необходимости изучить эталонную геометрию и пропорции.")
            put("parameters", JSONObject().apply {
                put("type", "OBJECT")
                put("properties", JSONObject().apply {
                    put("protocol", JSONObject().apply {
                        put("type", "STRING")
                        put("description", "Протокол: 'mtproto', 'socks5' или 'vpn'")
                    })
                })
            })
        }
        toolsArray.put(getReferenceIconTool)

        // 6. Tool: apply_svg_button_icon
        val applySvgButtonTool = JSONObject().apply {
            put("name", "apply_svg_button_icon")
            put("description", "Формирует интерактивную кнопку применения сгенерированного SVG кода центральной кнопки для пользователя. ВНИМАНИЕ: Относится ИСКЛЮЧИТЕЛЬНО к SVG / pathData коду центральных кнопок Dornelio TG Proxy.")
            put("parameters", JSONObject().apply {
                put("type", "OBJECT")
                put("properties", JSONObject().apply {
                    put("protocol", JSONObject().apply {
                        put("type", "STRING")
                        put("description", "Целевой протокол кнопки: 'mtproto', 'socks5' или 'vpn'")
                    })
                    put("svg_path_data", JSONObject().apply {
                        put("type", "STRING")
                        put("description", "Строка векторных сплайнов pathData (M... Z) или чистый SVG код.")
                    })
                    put("icon_name", JSONObject().apply {
                        put("type", "STRING")
                        put("description", "Краткое название созданной иконки (например: 'Кибер-самолёт MTProto', 'Крипто-ядро').")
                    })
                })
                // This is the only tool that declares required fields. icon_name is optional
                // because executeApplySvgButtonIcon substitutes a default name when it is missing.
                put("required", JSONArray().apply {
                    put("protocol")
                    put("svg_path_data")
                })
            })
        }
        toolsArray.put(applySvgButtonTool)

        return toolsArray
    }

    /**
     * Исполняет вызов функции с заданными аргументами, и гарантированно прогоняет результат через AiSanitizer.
     */
    suspend fun executeTool(context: Context, functionName: String, args: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Read once before the dispatch so that the final sanitization of this call's result uses
        // a single domain set.
        val customDomains = extractCustomDomains()
        
        val rawResult = when (functionName) {
            "get_service_status" -> {
                executeGetServiceStatus()
            }
            "get_network_health" -> {
                executeGetNetworkHealth(context)
            }
            "get_recent_failure_logs" -> {
                // optInt returns 15 when limit is absent or cannot be read as a number, and
                // coerceIn then keeps it within 5..30. For example, 0 becomes 5, 15 stays 15 and
                // 50 becomes 30.
                val limit = args.optInt("limit", 15).coerceIn(5, 30)
                executeGetRecentFailureLogs(limit)
            }
            "test_uplink_connection" -> {
                executeTestUplink()
            }
            "get_reference_icon_code" -> {
                executeGetReferenceIconCode(args)
            }
            "apply_svg_button_icon" -> {
                executeApplySvgButtonIcon(args)
            }
            else -> {
                // An unknown name yields an error object rather than an exception, so the model
                // receives a normal result it can react to.
                JSONObject().apply { put("error", "Unknown function: $functionName") }
            }
        }

        // Мандатная фильтрация результата
        val sanitizedString = AiSanitizer.sanitize(rawResult.toString(), customDomains)
        // Sanitizing works on the serialized text, so its output may no longer parse as JSON. In
        // that case the whole sanitized text is wrapped under a single "result" key, so the caller
        // always gets a JSONObject.
        try {
            JSONObject(sanitizedString)
        } catch (e: Exception) {
            JSONObject().apply { put("result", sanitizedString) }
        }
    }

    /**
     * Uptime and active connections are forced to 0 while the server is stopped. The byte counters
     * are read from stats whether or not the server is running, and mode comes from the config's
     * isSocks5Mode flag.
     */
    private fun executeGetServiceStatus(): JSONObject {
        val app = DornelioApplication.instance
        val server = app.proxyServer
        val isRunning = server.isRunning
        val config = app.config
        val stats = server.stats

        return JSONObject().apply {
            put("is_running", isRunning)
            put("mode", if (config.isSocks5Mode) "SOCKS5" else "MTPROTO")
            put("port", config.activePort)
            put("uptime_sec", if (isRunning) server.uptimeSeconds else 0L)
            put("active_connections", if (isRunning) stats.activeConnections.get() else 0)
            put("bytes_received", stats.totalBytesReceived.get())
            put("bytes_sent", stats.totalBytesSent.get())
            put("uplink_mode", config.uplinkMode.name)
            put("device_model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
            put("android_version", "Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")")
            // SUPPORTED_ABIS lists ABIs in order of preference, so the first entry is the primary
            // one. An empty array is reported as "unknown".
            val abi = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
            put("device_abi", abi)
        }
    }

    private fun executeGetNetworkHealth(context: Context): JSONObject {
        // The safe cast and the null-safe calls make a missing service or a missing active network
        // end with caps set to null. That case is reported as NO_CONNECTION with
        // internet_available false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
        val activeNet = cm?.activeNetwork
        val caps = activeNet?.let { cm?.getNetworkCapabilities(it) }

        // Transports are checked in this order, so a network that reports both Wi-Fi and cellular
        // is labelled Wi-Fi.
        val netType = when {
            caps == null -> "NO_CONNECTION"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular (LTE/5G)"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "OTHER"
        }

        // Comparing with true turns a null caps into false instead of null.
        val hasInternet = caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        val app = DornelioApplication.instance
        val server = app.proxyServer
        val config = app.config
        val stats = server.stats

        val failoverState = WorkerFailoverManager.failoverState.value
        val isFailover = failoverState.isFailoverActive
        val isRunning = server.isRunning

        // Calibration only counts while the server runs, which also keeps is_calibrating false in
        // the output when the proxy is stopped.
        val isCalibrating = isRunning && stats.isCalibrating

        val rawPing = server.currentPingMs

        // Явно разделяем состояния связи:
        // 1. НЕТ ИНТЕРНЕТА → packet_loss_pct = 100, health_score = 0, ping = -1 (прибор недоступен)
        // 2. СЕТЬ ЕСТЬ, но идёт калибровка → джиттер и потери = -1 (ещё нет данных)
        val effectivePing: Int
        val effectiveJitter: Int
        val effectiveLoss: Int
        val effectiveScore: Int

        // In all three states, -1 means "no measurement" and is distinct from 0. Example with a
        // running proxy that is not calibrating: rawPing 42 gives 42, rawPing 0 gives -1, and a
        // healthSuccessRate of 97 gives a loss of 3. A rate outside 0..100 is clamped, so 120
        // gives a loss of 0.
        if (!hasInternet) {
            // Состояние 1: нет интернета
            effectivePing = -1
            effectiveJitter = -1
            effectiveLoss = 100
            effectiveScore = 0
        } else if (isRunning) {
            // Состояние 2: сеть есть, прокси активен — реальные метрики
            effectivePing = if (rawPing > 0L) rawPing.toInt() else -1
            effectiveJitter = if (!isCalibrating) stats.jitterMs.toInt() else -1
            // During calibration, loss is -1 rather than a derived value, so an unfinished success
            // rate is never reported as packet loss.
            effectiveLoss = if (isCalibrating) -1 else (100 - stats.healthSuccessRate).coerceIn(0, 100)
            effectiveScore = stats.healthScore
        } else {
            // Состояние 3: сеть есть, но прокси выключен — все метрики нейтральны
            effectivePing = -1
            effectiveJitter = -1
            effectiveLoss = -1
            effectiveScore = 0
        }

        return JSONObject().apply {
            put("net_type", netType)
            put("internet_available", hasInternet)
            put("proxy_running", isRunning)
            put("is_calibrating", isCalibrating)
            put("live_traffic_active", isRunning && stats.isLiveTrafficActive)
            put("tls_enabled", config.isTlsEnabled)
            put("failover_active", isFailover)
            put("active_worker_id", failoverState.activeWorkerId)
            put("active_edge_domain", stats.activeEdgeDomain)
            put("healthy_domains", stats.healthyDomainsCount)
            put("total_domains", stats.totalDomainsCount)
            // Both counters are combined into one "ready/target" string, for example "3/5", rather
            // than two numbers.
            put("warm_pool", "${stats.warmReady}/${stats.warmTarget}")
            put("quota_429_hits", stats.quota429Hits)

            put("rtt_ping_ms", effectivePing)
            put("jitter_ms", effectiveJitter)
            put("packet_loss_pct", effectiveLoss)
            put("health_score", effectiveScore)
            
            // While the server is stopped, the stats verdict is replaced by fixed text, matching
            // the zeroed metrics above.
            put("health_verdict", if (isRunning) stats.healthVerdict else "Остановлен")
        }
    }

    /**
     * Only ERROR and WARN entries are kept, and of those only the last limit entries of the
     * logger's list. This method does not clamp limit itself: executeTool clamps it, but
     * getFailureLogsChipText passes its argument unchanged. total_failures_found is counted after
     * truncation, so it never exceeds limit.
     */
    private fun executeGetRecentFailureLogs(limit: Int): JSONObject {
        val allLogs = AppLogger.logs
        val failureLogs = allLogs.filter { it.level == LogLevel.ERROR || it.level == LogLevel.WARN }
            .takeLast(limit)
            .map { "[${it.formattedTime}] [${it.level}] ${it.tag}: ${it.rawMessage}" }

        // Each line is sanitized on its own here. When the call comes through executeTool, the
        // whole result is sanitized a second time.
        val customDomains = extractCustomDomains()
        val sanitizedLines = JSONArray().apply {
            failureLogs.forEach { line ->
                put(AiSanitizer.sanitize(line, customDomains))
            }
        }

        return JSONObject().apply {
            put("total_failures_found", failureLogs.size)
            put("limit_applied", limit)
            put("logs", sanitizedLines)
        }
    }

    /**
     * The latency covers building the request, the connection and receiving the response headers,
     * because execute returns once headers arrive. Every exception, of any type, is reported with
     * the same status string plus the exception's simple class name under error.
     */
    private fun executeTestUplink(): JSONObject {
        val start = System.currentTimeMillis()
        return try {
            val request = Request.Builder()
                .url("https://1.1.1.1/cdn-cgi/trace")
                .header("User-Agent", "DornelioDiagnosticProbe/2.1")
                .build()

            // The use block closes the response and its body, so the connection is released even
            // though the body is never read.
            uplinkClient.newCall(request).execute().use { response ->
                val elapsed = System.currentTimeMillis() - start
                JSONObject().apply {
                    put("target", "Cloudflare Anycast CDN (1.1.1.1)")
                    put("status_code", response.code)
                    put("status", if (response.isSuccessful) "HTTP ${response.code}" else "HTTP_ERROR_${response.code}")
                    put("latency_ms", elapsed)
                    put("edge_connected", response.isSuccessful)
                }
            }
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - start
            JSONObject().apply {
                put("target", "Cloudflare Anycast CDN (1.1.1.1)")
                put("status", "ERR_CONNECTION_TIMED_OUT")
                put("latency_ms", elapsed)
                put("error", e.javaClass.simpleName)
                put("edge_connected", false)
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ══ Публичные хелперы текстовых сводок телеметрии ══
    // ══════════════════════════════════════════════════════════════════════════

    fun getNetworkHealthChipText(context: Context): String {
        // Reuses the executor's JSON rather than reading stats again, so the -1 sentinels and the
        // zeroed score from the stopped and no-internet states carry through. A ping of -1 is
        // shown as "нет замера".
        val health = executeGetNetworkHealth(context)
        val netType = health.optString("net_type", "Неизвестно")
        val ping = health.optInt("rtt_ping_ms", -1)
        val score = health.optInt("health_score", 0)
        val isRunning = health.optBoolean("proxy_running", false)
        val isCalibrating = health.optBoolean("is_calibrating", false)
        val pingText = if (ping >= 0) "$ping ms" else "нет замера"

        // The branch order matters: a stopped proxy wins over calibration, and calibration wins
        // over the score. For example, a score of 85 maps to "стабильно", 60 to "умеренно" and 30
        // to "деградация".
        val statusText = when {
            !isRunning -> "остановлен"
            isCalibrating -> "калибровка"
            score >= 80 -> "стабильно"
            score >= 45 -> "умеренно"
            else -> "деградация"
        }

        return "Диагностика сети: тип=$netType, пинг=$pingText, статус=$statusText (индекс $score/100)"
    }

    /**
     * The lines returned by the executor have already been sanitized one by one. An empty result
     * produces a fixed "nothing recorded" sentence instead of an empty list.
     */
    fun getFailureLogsChipText(limit: Int = 20): String {
        val out = executeGetRecentFailureLogs(limit)
        val logs = out.optJSONArray("logs") ?: JSONArray()
        if (logs.length() == 0) {
            return "Срез лога сбоев: критических ошибок и таймаутов сокетов в текущей сессии не зафиксировано."
        }
        val builder = StringBuilder()
        builder.append("Срез последних сбоев (${logs.length()} строк):\n")
        for (i in 0 until logs.length()) {
            builder.append("• ").append(logs.getString(i)).append("\n")
        }
        // trimEnd drops the newline added after the last bullet.
        return builder.toString().trimEnd()
    }

    /**
     * The report is sanitized before it is truncated, so the cut at 25000 characters applies to
     * the sanitized text, and the marker is appended only when something was removed.
     */
    fun getFullDiagnosticChipText(context: Context): String {
        val report = com.dornelio.tgproxy.util.DiagnosticReportGenerator.generateReport(context)
        val customDomains = extractCustomDomains()
        val sanitized = AiSanitizer.sanitize(report, customDomains)
        return if (sanitized.length > 25000) {
            sanitized.take(25000) + "\n\n[...хвост объемного отчета усечен...]"
        } else {
            sanitized
        }
    }

    private fun executeGetReferenceIconCode(args: JSONObject): JSONObject {
        // Without a protocol argument, the value "all" is used. The value is lowercased before it
        // is passed to CentralButtonPresets, so "MTProto" and "mtproto" are treated the same.
        val protocol = args.optString("protocol", "all").lowercase()
        return JSONObject().apply {
            put("status", "ok")
            put("protocol", protocol)
            put("reference_code", CentralButtonPresets.getReferenceVectorCode(protocol))
            put("design_rules", "Вьюпорт: 100x100. Только контуры Stroke без непрозрачных фоновых заливок. Замкнутые контуры Z.")
        }
    }

    /**
     * The method itself applies nothing. It extracts the path data from raw SVG or path text,
     * validates it, and returns the cleaned path with a status of "proposed" or "invalid".
     * protocol defaults to "mtproto" and is lowercased, and an absent svg_path_data is treated as
     * an empty string before parsing.
     */
    private fun executeApplySvgButtonIcon(args: JSONObject): JSONObject {
        val protocol = args.optString("protocol", "mtproto").lowercase()
        val rawPath = args.optString("svg_path_data", "")
        val iconName = args.optString("icon_name", "Кастомная иконка")

        val cleanPath = SvgPathDataParser.extractPathData(rawPath)
        val isValid = SvgPathDataParser.validatePathData(cleanPath)

        return JSONObject().apply {
            put("status", if (isValid) "proposed" else "invalid")
            put("protocol", protocol)
            put("icon_name", iconName)
            put("path_data", cleanPath)
            put("is_valid", isValid)
            put("message", if (isValid) "Интерактивная кнопка применения SVG отображена пользователю." else "Сплайн не прошел валидацию синтаксиса.")
        }
    }

    /**
     * Returns the union of custom and developer worker domains, with duplicates merged by the set.
     * Any exception while reading preferences yields an empty set, so sanitization still runs,
     * just without a domain list.
     */
    private fun extractCustomDomains(): Set<String> {
        return try {
            val app = DornelioApplication.instance
            val customDomains = app.prefsManager.getCustomWorkers().map { it.domain }.toSet()
            val developerDomains = app.prefsManager.getDeveloperWorkers().map { it.domain }.toSet()
            customDomains + developerDomains
        } catch (e: Exception) {
            emptySet()
        }
    }
}
