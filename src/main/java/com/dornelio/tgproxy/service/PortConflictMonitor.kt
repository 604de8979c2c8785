/*
 * Keeps the app-wide state of proxy port conflicts and exposes it as state flows for observers.
 * Every scan goes through runLockedScan, which serializes scans on a mutex, raises isScanning
 * while PortConflictDetector.scan runs, and returns the report. Startup checks publish a report
 * only when it shows a conflict, while runtime failures and rechecks always publish one and set
 * isResolvedInSheet to the opposite of hasConflict. switchConflictingPortsToFree rewrites occupied
 * ports in the shared config, saves it, bumps portOverrideRevision and rechecks, and dismiss
 * clears the published report.
 */
package com.dornelio.tgproxy.service

import android.content.Context
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.ConflictTrigger
import com.dornelio.tgproxy.core.PortConflictReport
import com.dornelio.tgproxy.core.ProxyMode
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PortConflictMonitor {
    private const val TAG = "PortConflictMonitor"
    private val scanMutex = Mutex()
    /**
     * This flag is only written and read through the two methods below; nothing in this object
     * branches on it.
     */
    private val isForeground = AtomicBoolean(false)
    /**
     * Set by the first non-forced startup check, so later non-forced calls return at once.
     */
    private val startupScanAttempted = AtomicBoolean(false)

    private val _conflictReport = MutableStateFlow<PortConflictReport?>(null)
    val conflictReport: StateFlow<PortConflictReport?> = _conflictReport.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _isResolvedInSheet = MutableStateFlow(false)
    val isResolvedInSheet: StateFlow<Boolean> = _isResolvedInSheet.asStateFlow()

    /**
     * Increases by one on each successful automatic port switch, giving observers a change signal
     * even when the report itself looks alike.
     */
    private val _portOverrideRevision = MutableStateFlow(0)
    val portOverrideRevision: StateFlow<Int> = _portOverrideRevision.asStateFlow()

    fun setForegroundState(foreground: Boolean) {
        isForeground.set(foreground)
    }

    fun isAppInForeground(): Boolean = isForeground.get()

    /**
     * Однократная проверка при старте (или принудительная при force).
     * Пропускается, если прокси уже запущен. Отчёт публикуется только при конфликте.
     */
    suspend fun checkOnAppStartup(context: Context, force: Boolean = false) {
        // With force = true the compareAndSet is never evaluated, so a forced check leaves the
        // flag untouched. A later normal call can still run once.
        if (!force && !startupScanAttempted.compareAndSet(false, true)) return
        if (DornelioApplication.instance.proxyServer.isRunning) return

        val report = runLockedScan(
            context = context.applicationContext,
            trigger = ConflictTrigger.APP_STARTUP,
            failedMode = null,
            failedPort = null,
            nativeDetail = ""
        )
        // When the scan finds no conflict, any earlier report and resolved flag stay as they were.
        if (report.hasConflict) {
            _isResolvedInSheet.value = false
            _conflictReport.value = report
        }
    }

    /** Запуск не удался. Сканируем порты и публикуем отчёт в любом случае. */
    suspend fun reportRuntimeConflict(
        context: Context,
        failedMode: ProxyMode?,
        failedHost: String?,
        failedPort: Int,
        nativeDetail: String
    ): PortConflictReport {
        val report = runLockedScan(
            context = context.applicationContext,
            trigger = ConflictTrigger.START_ERROR,
            failedMode = failedMode,
            failedPort = failedPort,
            nativeDetail = nativeDetail
        )
        _isResolvedInSheet.value = !report.hasConflict
        _conflictReport.value = report
        return report
    }

    suspend fun recheck(context: Context): PortConflictReport {
        // Repeats the scan with the trigger and failure details of the published report. With no
        // report, it falls back to APP_STARTUP with no failed mode, no failed port and an empty
        // detail.
        val current = _conflictReport.value
        val report = runLockedScan(
            context = context.applicationContext,
            trigger = current?.trigger ?: ConflictTrigger.APP_STARTUP,
            failedMode = current?.failedMode,
            failedPort = current?.failedPort,
            nativeDetail = current?.nativeErrorDetail.orEmpty()
        )
        _isResolvedInSheet.value = !report.hasConflict
        _conflictReport.value = report
        return report
    }

    /** Переносит занятые порты SOCKS5/MTProto на свободные и перепроверяет конфликт. */
    suspend fun switchConflictingPortsToFree(context: Context): List<Pair<String, Int>> {
        // The switch never holds scanMutex itself, so the nested recheck can take it even though
        // the coroutine Mutex is not reentrant.
        return withContext(Dispatchers.IO) {
            val app = DornelioApplication.instance
            val report = _conflictReport.value ?: return@withContext emptyList()
            val switched = mutableListOf<Pair<String, Int>>()

            // Each occupied port is checked against both configured ports. If socks5Port and
            // bindPort are the same occupied port, both are moved, and the second search sees the
            // config after socks5Port has already changed.
            report.occupiedPorts.forEach { occupied ->
                val port = occupied.port
                val hitSocks = app.config.socks5Port == port
                val hitProxy = app.config.bindPort == port
                if (hitSocks) {
                    val newPort = PortConflictDetector.findFreePortForTarget(app.config, port)
                    // A null result leaves that port as it was, and it is not added to the
                    // returned list.
                    if (newPort != null) {
                        app.config.socks5Port = newPort
                        switched += "SOCKS5" to newPort
                    }
                }
                if (hitProxy) {
                    val newPort = PortConflictDetector.findFreePortForTarget(app.config, port)
                    if (newPort != null) {
                        app.config.bindPort = newPort
                        switched += "MTProto" to newPort
                    }
                }
            }

            // Saving, the revision bump and the recheck happen only after at least one port has
            // moved; otherwise the empty list is returned and nothing is published.
            if (switched.isNotEmpty()) {
                app.saveConfig()
                _portOverrideRevision.value = _portOverrideRevision.value + 1
                AppLogger.i(TAG, "Автоматически подобраны свободные порты: $switched")
                // The report returned here is ignored, because recheck has already published it.
                recheck(context)
            }
            switched
        }
    }

    fun dismiss() {
        _conflictReport.value = null
        _isResolvedInSheet.value = false
    }

    private suspend fun runLockedScan(
        context: Context,
        trigger: ConflictTrigger,
        failedMode: ProxyMode?,
        failedPort: Int?,
        nativeDetail: String
    ): PortConflictReport = scanMutex.withLock {
        // The finally block resets isScanning even if the scan throws.
        _isScanning.value = true
        try {
            val app = DornelioApplication.instance
            // runningMode stays null while the server is stopped, so the scan is told no mode is
            // active.
            val runningMode = if (app.proxyServer.isRunning) app.config.proxyMode else null
            PortConflictDetector.scan(
                context = context,
                config = app.config,
                runningMode = runningMode,
                trigger = trigger,
                failedMode = failedMode,
                failedPort = failedPort,
                nativeErrorDetail = nativeDetail
            )
        } finally {
            _isScanning.value = false
        }
    }
}
