/*
 * Holds one captured crash, with its exception, thread, app build, device and proxy state and
 * recent log lines, and turns it into three forms: indented JSON for storage, a Markdown report,
 * and a prefilled GitHub new-issue link. toJson and fromJson form a round trip. fromJson needs the
 * identity, time, thread, exception class and stack trace keys, and it falls back to defaults or
 * null for the rest. reportFilePath is the only mutable property, so it can be filled in after
 * construction and before toJson if it should be stored. The Markdown and issue texts are in
 * Russian.
 */
package com.dornelio.tgproxy.service.crash

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a data class, equals, hashCode and copy cover every constructor property, including the
 * mutable reportFilePath. recentLogs is used as given and written out in list order.
 */
data class CrashReport(
    val id: String,
    val timestampMs: Long,
    val timestampIso: String,
    val threadName: String,
    val threadId: Long,
    val exceptionClass: String,
    val exceptionMessage: String,
    val stackTrace: String,
    val causeMessage: String?,
    val appVersionName: String,
    val appVersionCode: Long,
    val buildType: String,
    val deviceManufacturer: String,
    val deviceModel: String,
    val deviceProduct: String,
    val deviceBoard: String,
    val androidRelease: String,
    val androidSdk: Int,
    val supportedAbis: String,
    val proxyMode: String,
    val isProxyRunning: Boolean,
    val isVpnRunning: Boolean,
    val workerDomain: String?,
    val recentLogs: List<String>,
    var reportFilePath: String? = null
) {
    /**
     * Every property is written, and nullable ones as JSON null rather than left out; fromJson
     * reads them back as null. Set reportFilePath before calling this if it should be
     * persisted.
     */
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("timestampMs", timestampMs)
        obj.put("timestampIso", timestampIso)
        obj.put("threadName", threadName)
        obj.put("threadId", threadId)
        obj.put("exceptionClass", exceptionClass)
        obj.put("exceptionMessage", exceptionMessage)
        obj.put("stackTrace", stackTrace)
        obj.put("causeMessage", causeMessage ?: JSONObject.NULL)
        obj.put("appVersionName", appVersionName)
        obj.put("appVersionCode", appVersionCode)
        obj.put("buildType", buildType)
        obj.put("deviceManufacturer", deviceManufacturer)
        obj.put("deviceModel", deviceModel)
        obj.put("deviceProduct", deviceProduct)
        obj.put("deviceBoard", deviceBoard)
        obj.put("androidRelease", androidRelease)
        obj.put("androidSdk", androidSdk)
        obj.put("supportedAbis", supportedAbis)
        obj.put("proxyMode", proxyMode)
        obj.put("isProxyRunning", isProxyRunning)
        obj.put("isVpnRunning", isVpnRunning)
        obj.put("workerDomain", workerDomain ?: JSONObject.NULL)
        obj.put("reportFilePath", reportFilePath ?: JSONObject.NULL)

        val logsArray = JSONArray()
        // Each log line becomes one array element, in order, so fromJson can rebuild the list
        // index by index.
        recentLogs.forEach { logsArray.put(it) }
        obj.put("recentLogs", logsArray)

        // toString(2) indents nested values by two spaces, so the stored report is multi-line
        // readable text rather than one long line.
        return obj.toString(2)
    }

    /**
     * Leaves out the message, cause, worker-domain and log sections when they are blank, null or
     * empty. Version and device lines are always written, even when their values are empty
     * strings.
     */
    fun toMarkdown(): String {
        return buildString {
            appendLine("# Dornelio TG Proxy — Crash Report")
            appendLine()
            appendLine("## Общая информация")
            appendLine("- **Дата и время**: $timestampIso")
            appendLine("- **Исключение**: `$exceptionClass`")
            if (exceptionMessage.isNotBlank()) {
                appendLine("- **Сообщение**: $exceptionMessage")
            }
            if (!causeMessage.isNullOrBlank()) {
                appendLine("- **Причина**: $causeMessage")
            }
            appendLine("- **Поток**: `$threadName` (ID: $threadId)")
            appendLine()

            appendLine("## Сведения о системе и приложении")
            appendLine("- **Версия приложения**: $appVersionName (код: $appVersionCode, сборка: $buildType)")
            appendLine("- **Устройство**: $deviceManufacturer $deviceModel ($deviceProduct, плата: $deviceBoard)")
            appendLine("- **Версия Android**: $androidRelease (API $androidSdk)")
            appendLine("- **Поддерживаемые ABI**: $supportedAbis")
            appendLine("- **Режим прокси**: $proxyMode")
            appendLine("- **Статус прокси**: ${if (isProxyRunning) "Активен" else "Остановлен"}")
            appendLine("- **VPN-служба**: ${if (isVpnRunning) "Активна" else "Неактивна"}")
            if (!workerDomain.isNullOrBlank()) {
                appendLine("- **Cloudflare Worker**: $workerDomain")
            }
            appendLine()

            appendLine("## Трассировка стека")
            appendLine("```")
            // Trimming removes leading and trailing blank lines inside the code fence. Unlike the
            // issue link, the full trace is kept here.
            appendLine(stackTrace.trim())
            appendLine("```")
            appendLine()

            if (recentLogs.isNotEmpty()) {
                appendLine("## Последние события журнала")
                appendLine("```")
                // The lines are joined with newlines and trimmed once as a whole, so blank lines
                // in the middle of the block stay.
                appendLine(recentLogs.joinToString("\n").trim())
                appendLine("```")
            }
        }
    }

    /**
     * Packs a summary into the title and body query parameters of a new-issue link. The stack
     * trace and logs are cut to fixed lengths to keep the link bounded, and causeMessage and
     * workerDomain are not included.
     */
    fun buildGitHubIssueUrl(): String {
        val baseUrl = "https://github.com/example-dev/Dornelio-TG-Proxy/issues/new"
        // Only the first 70 characters of the message reach the title. With an empty message the
        // title ends in ": " after the class name.
        val title = "[Crash] $exceptionClass: ${exceptionMessage.take(70).trim()}"
        val encodedTitle = urlEncode(title)

        val bodyBuilder = StringBuilder()
        bodyBuilder.appendLine("### Описание сбоя")
        bodyBuilder.appendLine("Произошло непредвиденное аварийное завершение приложения.")
        bodyBuilder.appendLine()
        bodyBuilder.appendLine("### Параметры окружения")
        bodyBuilder.appendLine("- **Версия**: $appVersionName ($buildType, code $appVersionCode)")
        bodyBuilder.appendLine("- **Устройство**: $deviceManufacturer $deviceModel (Android $androidRelease, API $androidSdk)")
        bodyBuilder.appendLine("- **Архитектура**: $supportedAbis")
        bodyBuilder.appendLine("- **Режим прокси**: $proxyMode (активен: $isProxyRunning, vpn: $isVpnRunning)")
        bodyBuilder.appendLine("- **Поток**: $threadName")
        bodyBuilder.appendLine("- **Время сбоя**: $timestampIso")
        bodyBuilder.appendLine()
        bodyBuilder.appendLine("### Исключение")
        bodyBuilder.appendLine("`$exceptionClass`: $exceptionMessage")
        bodyBuilder.appendLine()
        bodyBuilder.appendLine("### Трассировка стека")
        bodyBuilder.appendLine("```")
        // Traces longer than 2500 characters keep their first 2500 plus a note that the full stack
        // is in the attached file. For example, a 4000-character trace is sent as 2500 characters
        // plus the note.
        val safeStackTrace = if (stackTrace.length > 2500) {
            stackTrace.take(2500) + "\n... [краткая выжимка для URL, полный стек в прикрепленном файле]"
        } else {
            stackTrace
        }
        bodyBuilder.appendLine(safeStackTrace.trim())
        bodyBuilder.appendLine("```")
        bodyBuilder.appendLine()

        if (recentLogs.isNotEmpty()) {
            bodyBuilder.appendLine("### Последние логи")
            bodyBuilder.appendLine("```")
            // Takes only the last 15 log lines, then caps the joined text at 1500 characters. For
            // example, 15 lines of 120 characters join to 1814 characters, counting 14 separators,
            // and are cut to 1500 plus a shortening marker.
            val recentSnippet = recentLogs.takeLast(15).joinToString("\n")
            val safeLogs = if (recentSnippet.length > 1500) {
                recentSnippet.take(1500) + "\n... [сокращено]"
            } else {
                recentSnippet
            }
            bodyBuilder.appendLine(safeLogs.trim())
            bodyBuilder.appendLine("```")
        }

        // The whole body, newlines and backticks included, is percent-encoded as UTF-8, so the
        // Markdown arrives as a single query value. The title is encoded the same way.
        val encodedBody = urlEncode(bodyBuilder.toString())
        return "$baseUrl?title=$encodedTitle&body=$encodedBody"
    }

    // Encodes spaces as %20 instead of the form-style '+'.
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }

    companion object {
        /**
         * A missing id, timestampMs, timestampIso, threadName, threadId, exceptionClass or
         * stackTrace key makes its get call throw a JSONException, and malformed text already
         * throws in the JSONObject constructor. The other keys take the defaults written in the
         * call below.
         */
        fun fromJson(jsonStr: String): CrashReport {
            val obj = JSONObject(jsonStr)
            val logsList = mutableListOf<String>()
            // optJSONArray gives null when the key is absent or not an array, which leaves the log
            // list empty instead of failing.
            val logsArray = obj.optJSONArray("recentLogs")
            if (logsArray != null) {
                for (i in 0 until logsArray.length()) {
                    logsList.add(logsArray.getString(i))
                }
            }

            // isNull is true both for a missing key and for JSON null. So the null that toJson
            // writes for causeMessage, workerDomain and reportFilePath comes back as Kotlin null
            // instead of going through optString.
            return CrashReport(
                id = obj.getString("id"),
                timestampMs = obj.getLong("timestampMs"),
                timestampIso = obj.getString("timestampIso"),
                threadName = obj.getString("threadName"),
                threadId = obj.getLong("threadId"),
                exceptionClass = obj.getString("exceptionClass"),
                exceptionMessage = obj.optString("exceptionMessage", ""),
                stackTrace = obj.getString("stackTrace"),
                causeMessage = if (obj.isNull("causeMessage")) null else obj.optString("causeMessage"),
                appVersionName = obj.optString("appVersionName", "unknown"),
                appVersionCode = obj.optLong("appVersionCode", 0L),
                buildType = obj.optString("buildType", "release"),
                deviceManufacturer = obj.optString("deviceManufacturer", ""),
                deviceModel = obj.optString("deviceModel", ""),
                deviceProduct = obj.optString("deviceProduct", ""),
                deviceBoard = obj.optString("deviceBoard", ""),
                androidRelease = obj.optString("androidRelease", ""),
                androidSdk = obj.optInt("androidSdk", 0),
                supportedAbis = obj.optString("supportedAbis", ""),
                proxyMode = obj.optString("proxyMode", "UNKNOWN"),
                isProxyRunning = obj.optBoolean("isProxyRunning", false),
                isVpnRunning = obj.optBoolean("isVpnRunning", false),
                workerDomain = if (obj.isNull("workerDomain")) null else obj.optString("workerDomain"),
                recentLogs = logsList,
                reportFilePath = if (obj.isNull("reportFilePath")) null else obj.optString("reportFilePath")
            )
        }
    }
}
