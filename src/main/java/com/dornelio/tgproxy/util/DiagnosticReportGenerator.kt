/*
 * Builds a plain-text diagnostic report in one pass. It reads the config, the proxy server and its
 * stats from the application singleton and the version from the package manager, then appends the
 * newest log entries.
 */
package com.dornelio.tgproxy.util

import android.content.Context
import android.os.Build
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger

/**
 * Plain-text report of the device, the proxy's settings and state, and the latest log lines.
 */
object DiagnosticReportGenerator {
    fun generateReport(context: Context): String {
        val app = DornelioApplication.instance
        val config = app.config
        val server = app.proxyServer
        // If the package lookup throws, version is null and the report prints "null" in its place.
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        return buildString {
            appendLine("=== Dornelio TG Proxy: диагностический отчёт ===")
            appendLine("Приложение: ${context.packageName} $version")
            appendLine("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Режим: ${if (config.isSocks5Mode) "SOCKS5" else "MTProto"}, порт ${config.activePort}, аплинк ${config.uplinkMode.name}, TLS ${config.isTlsEnabled}")
            appendLine("Прокси запущен: ${server.isRunning}, аптайм ${server.uptimeSeconds} с, пинг ${server.currentPingMs} мс")
            // Each counter is read on its own, so while the proxy runs the three numbers can come
            // from slightly different moments.
            appendLine("Соединений: ${server.stats.activeConnections.get()}, принято ${server.stats.totalBytesReceived.get()} Б, отправлено ${server.stats.totalBytesSent.get()} Б")
            appendLine("--- Журнал (последние 50 строк) ---")
            // A log shorter than 50 entries is printed whole; an empty log leaves only the header
            // lines.
            AppLogger.logs.takeLast(50).forEach { appendLine("[${it.formattedTime}] [${it.level}] ${it.tag}: ${it.rawMessage}") }
        }
    }
}
