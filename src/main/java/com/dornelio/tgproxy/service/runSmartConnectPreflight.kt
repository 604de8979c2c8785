package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.core.LocalProxyServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProxyForegroundService.runSmartConnectPreflight(app: DornelioApplication, proxyServer: LocalProxyServer) {
    // Ensure worker selection is valid before the pre-flight runs.
    app.prefsManager.restoreUserPrimaryWorkerIfNeeded()
    // -- Smart Pre-flight Diagnostics and Recovery --
    // Tell the proxy server whether the current network is mobile and whether the screen is on.
    val currentNetType = networkObserver?.currentNetworkTypeName ?: ""
    // A type name containing Mobile or Cellular counts as mobile; a null observer gives an empty
    // name, so not mobile.
    proxyServer.setNetworkInterface(
        currentNetType.contains("Mobile", ignoreCase = true)
            || currentNetType.contains("Cellular", ignoreCase = true),
        isScreenOn
    )

    // The pre-flight starts the proxy server through the supplied hook.
    var started = false
    var preflightResult: PreflightResult? = null
    // The session opens as soon as the server listens, so a stop during the warm-up finds it open.
    var sessionOpen = false
    fun openSession() {
        if (!sessionOpen) SessionHistoryManager.onSessionStarted(getPresetShortName(app.config.speedPreset), app.config.proxyMode.name)
        sessionOpen = true
    }
    try {
        preflightResult = PreflightDiagnosticsEngine.runPreflight(
            this@runSmartConnectPreflight,
            app.config,
            app.prefsManager,
            {
                // The hook stores its result in started, so a successful start survives an
                // exception the pre-flight throws afterwards.
                started = proxyServer.start(cacheDir)
                if (started) openSession()
                started
            },
            false
        )
    } catch (e: CancellationException) {
        // A stop cancels the start: it is no pre-flight failure, and the start is not carried on.
        throw e
    } catch (e: Exception) {
        AppLogger.w("ProxyForegroundService", "Pre-flight analysis exception: ${e.message}")
    }

    // preflightResult stays null if the pre-flight threw, so the summary logs as null.
    AppLogger.d(
        "ProxyForegroundService",
        "Smart Connect pre-flight completed: ${preflightResult?.selectedRouteSummary}"
    )

    // isRunning also counts a server that is up even though the hook never reported success.
    if (started || proxyServer.isRunning) {
        started = true
    } else if (proxyServer.lastStartFailure.value == null) {
        // Fallback: the server is not up and no start failure was recorded, so start it once here.
        started = proxyServer.start(cacheDir)
    }

    if (started) {
        // Cancel any port conflict notification now that the proxy started successfully
        NotificationHelper.cancelPortConflictNotification(this@runSmartConnectPreflight)
        PortConflictMonitor.dismiss()
        // Track session start for diagnostics
        openSession()
        // Reset per-session request tracker
        WorkerRequestTracker.onSessionStarted()
        // Record successful connection for donation prompt
        DonationManager.recordSuccessfulConnection(this@runSmartConnectPreflight)

        // Auto-stop on launch — start timer if enabled and no timer is already running
        if (app.prefsManager.isAutoStopOnStartEnabled && !SleepTimerManager.timerState.value.isActive) {
            val minutes = app.prefsManager.autoStopMinutes
            AppLogger.i("ProxyForegroundService", "Auto-stop on launch enabled: starting timer for $minutes min")
            SleepTimerManager.startTimer(this@runSmartConnectPreflight, minutes)
        }

        // Tile sync, the update loops and all watchdogs start on the main thread, only after a
        // confirmed start.
        withContext(Dispatchers.Main) {
            ProxyTileService.requestSync(this@runSmartConnectPreflight)
            startNotificationUpdates()
            startWakeLockRefresh()
            startLivenessWatchdog()
            // Traffic pulse
            startTrafficPulse()
            WorkerFailoverManager.startRecoveryWatchdogIfNeeded()
            updateNotificationImmediately()
            // Resurrection watchdog
            ProxyResurrectionManager.startWatchdog(this@runSmartConnectPreflight)
        }
    } else {
        // Reached when neither the hook, isRunning nor the fallback start produced a running
        // server.
        handleProxyStartFailure(app, proxyServer)
    }
}
