package com.dornelio.tgproxy.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import com.dornelio.tgproxy.ui.MainActivity
import java.util.concurrent.TimeUnit

/**
 * Two-Tier Local Process Resurrection & Watchdog Manager.
 *
 * Tier 1 (Immediate): Schedules a resurrection alarm 1.5 seconds from now.
 * Tier 2 (WorkManager): Fallback resurrection check 3 seconds from now.
 * Watchdog Heartbeat: Wakes every 15 minutes to ensure service health.
 */
object ProxyResurrectionManager {

    private const val TAG = "ProxyResurrectionManager"
    private const val TAG_RESURRECTION_WORK = "proxy_resurrection"
    private const val UNIQUE_WORK_NAME = "dornelio_proxy_resurrection"

    /**
     * The two request codes must differ so that the immediate alarm and the watchdog alarm do not
     * replace each other. The cancel helpers rebuild intents with the same code and action to
     * match them.
     */
    private const val RESURRECTION_REQUEST_CODE = 9021
    private const val WATCHDOG_REQUEST_CODE = 9022

    /** Delay before the immediate resurrection alarm fires (1.5s) */
    private const val SWIPE_RESURRECTION_DELTA_MS = 1500L

    /** Heartbeat watchdog interval: 15 minutes */
    const val WATCHDOG_INTERVAL_MS = 15L * 60L * 1000L

    /** Action constants */
    const val ACTION_RESURRECT_PROXY = "com.dornelio.tgproxy.ACTION_RESURRECT_PROXY"
    const val ACTION_WATCHDOG_HEARTBEAT = "com.dornelio.tgproxy.ACTION_WATCHDOG_HEARTBEAT"

    /**
     * Arms IMMUTABLE Tier-1 Immediate Alarm + Tier-2 WorkManager fallback.
     */
    fun schedule(context: Context) {
        val app = DornelioApplication.instance
        val prefsManager = app.prefsManager

        // Nothing is armed unless the preferences mark the proxy active, so a stop that clears
        // that flag also stops any further resurrection.
        if (!prefsManager.isProxyActive) {
            AppLogger.d(TAG, "schedule: proxy is not marked active in preferences, skipping")
            return
        }

        AppLogger.i(TAG, "Scheduling two-tier immediate resurrection + arming watchdog (Android ${Build.VERSION.SDK_INT})")

        // Tier 1: Local alarm executing +1.5s from now
        scheduleImmediateAlarm(context)

        // Tier 2: WorkManager fallback executing +3.0s from now
        scheduleImmediateWorkManager(context)

        // Watchdog heartbeat: fires in 15 minutes
        scheduleWatchdogHeartbeat(context)
    }

    /**
     * Arms the periodic 15-minute watchdog alarm and cancels immediate swipe-kill alarms.
     */
    fun startWatchdog(context: Context) {
        val app = DornelioApplication.instance
        if (!app.prefsManager.isProxyActive) return

        // Clear any stale immediate alarms
        cancelImmediateAlarms(context)

        // Schedule watchdog ping
        scheduleWatchdogHeartbeat(context)

        AppLogger.i(TAG, "Watchdog heartbeat armed (every 15m)")
    }

    /**
     * Cancel all resurrection alarms and work tasks.
     */
    fun cancel(context: Context) {
        cancelImmediateAlarms(context)
        cancelWatchdogAlarm(context)
        cancelWorkManager(context)
        AppLogger.d(TAG, "All proxy resurrection and watchdog tasks cancelled")
    }

    /**
     * Called when Watchdog Heartbeat Receiver fires every 15 minutes.
     */
    fun onHeartbeatReceived(context: Context) {
        val app = DornelioApplication.instance
        val prefsManager = app.prefsManager

        if (!prefsManager.isProxyActive) {
            AppLogger.d(TAG, "Watchdog heartbeat: proxy not active in prefs, disarming watchdog")
            // This disarms the alarms and the work and does not re-arm, so the heartbeat chain
            // ends here.
            cancel(context)
            return
        }

        val isVpnModeEnabled = prefsManager.isVpnModeEnabled
        // Liveness is checked against whichever service the current mode uses. In VPN mode the
        // proxy server state is not consulted.
        val isAlive = if (isVpnModeEnabled) {
            DornelioVpnService.isRunning()
        } else {
            app.proxyServer.isRunning
        }

        if (isAlive) {
            AppLogger.d(TAG, "Watchdog heartbeat: service is alive (vpn=$isVpnModeEnabled). Refreshing WakeLock...")
            // Refresh WakeLock
            if (!isVpnModeEnabled) {
                // The wake lock is refreshed only in proxy mode, never in VPN mode.
                refreshWakeLockIfRunning(context)
            }
            // Arm next 15m ping
            scheduleWatchdogHeartbeat(context)
        } else {
            AppLogger.w(TAG, "Watchdog heartbeat detected DEAD service while active in prefs! Resurrecting now...")
            // Restore connection
            resurrectIfNeeded(context, reason = "WatchdogHeartbeat")
            // Re-arm next 15m ping
            scheduleWatchdogHeartbeat(context)
        }
    }

    private fun scheduleImmediateAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        val intent = Intent(context, ProxyResurrectionReceiver::class.java).apply {
            action = ACTION_RESURRECT_PROXY
        }

        // FLAG_UPDATE_CURRENT with a fixed request code means repeated scheduling replaces the
        // pending alarm rather than stacking a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            RESURRECTION_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // RTC_WAKEUP uses wall-clock time, so a change to the system clock shifts when the alarm
        // fires.
        val triggerTime = System.currentTimeMillis() + SWIPE_RESURRECTION_DELTA_MS

        armAlarmWithFallback(alarmManager, triggerTime, pendingIntent, context)
        AppLogger.d(TAG, "Immediate resurrection alarm scheduled (+${SWIPE_RESURRECTION_DELTA_MS}ms)")
    }

    private fun scheduleWatchdogHeartbeat(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        val intent = Intent(context, ProxyResurrectionReceiver::class.java).apply {
            action = ACTION_WATCHDOG_HEARTBEAT
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            WATCHDOG_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val triggerTime = System.currentTimeMillis() + WATCHDOG_INTERVAL_MS

        armAlarmWithFallback(alarmManager, triggerTime, pendingIntent, context)
    }

    /**
     * Sets an alarm safely, falling back to an alarm clock alarm when exact alarms are unavailable
     * or throw SecurityException.
     */
    private fun armAlarmWithFallback(
        alarmManager: AlarmManager,
        triggerTime: Long,
        pendingIntent: PendingIntent,
        context: Context
    ) {
        try {
            val app = DornelioApplication.instance
            val useAlarmClock = app.config.alarmClockWatchdogEnabled

            if (useAlarmClock) {
                armAlarmClock(alarmManager, triggerTime, pendingIntent, context)
            } else {
                // canScheduleExactAlarms exists only from API 31. Below that, exact alarms are
                // assumed allowed.
                val canScheduleExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmManager.canScheduleExactAlarms() else true
                if (canScheduleExact) {
                    // The AllowWhileIdle variant can still fire while the device is in Doze.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                } else {
                    armAlarmClock(alarmManager, triggerTime, pendingIntent, context)
                }
            }
        } catch (e: SecurityException) {
            // Fall back to an alarm clock alarm
            try {
                armAlarmClock(alarmManager, triggerTime, pendingIntent, context)
            } catch (fallbackEx: Exception) {
                AppLogger.w(TAG, "Failed to arm alarm via alarm clock fallback: ${fallbackEx.message}")
            }
        } catch (e: Exception) {
            // Any other error leaves the alarm unarmed and is only logged.
            AppLogger.w(TAG, "Unexpected error scheduling alarm: ${e.message}")
        }
    }

    private fun armAlarmClock(
        alarmManager: AlarmManager,
        triggerTime: Long,
        pendingIntent: PendingIntent,
        context: Context
    ) {
        // setAlarmClock needs a show intent. Tapping the system alarm-clock indicator opens
        // MainActivity.
        val showIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val showPendingIntent = PendingIntent.getActivity(
            context,
            0,
            showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, showPendingIntent)
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
    }

    private fun scheduleImmediateWorkManager(context: Context) {
        try {
            val request = OneTimeWorkRequest.Builder(ProxyResurrectionWorker::class.java)
                .setInitialDelay(3, TimeUnit.SECONDS)
                .addTag(TAG_RESURRECTION_WORK)
                .build()

            // REPLACE cancels any pending fallback and restarts the 3-second delay, so at most one
            // such worker is queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
            AppLogger.d(TAG, "WorkManager fallback scheduled (+3s)")
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to schedule WorkManager fallback: ${e.message}")
        }
    }

    private fun cancelImmediateAlarms(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, ProxyResurrectionReceiver::class.java).apply {
                action = ACTION_RESURRECT_PROXY
            }
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then there is
            // nothing to cancel.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                RESURRECTION_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                // Cancelling the PendingIntent itself makes later NO_CREATE lookups return null.
                pendingIntent.cancel()
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to cancel immediate resurrection alarm: ${e.message}")
        }
    }

    private fun cancelWatchdogAlarm(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, ProxyResurrectionReceiver::class.java).apply {
                action = ACTION_WATCHDOG_HEARTBEAT
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                WATCHDOG_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to cancel watchdog alarm: ${e.message}")
        }
    }

    private fun cancelWorkManager(context: Context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to cancel WorkManager: ${e.message}")
        }
    }

    /**
     * Refreshes the foreground service's partial wakelock directly.
     */
    private fun refreshWakeLockIfRunning(context: Context) {
        try {
            ProxyForegroundService.refreshWakeLockDirectly()
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to direct-refresh WakeLock: ${e.message}")
        }
    }

    /**
     * Common logic to conditionally start the foreground proxy service.
     */
    fun resurrectIfNeeded(context: Context, reason: String) {
        val app = DornelioApplication.instance
        val prefsManager = app.prefsManager
        val isProxyActive = prefsManager.isProxyActive
        val isServerRunning = app.proxyServer.isRunning
        val isVpnModeEnabled = prefsManager.isVpnModeEnabled

        AppLogger.i(TAG, "resurrectIfNeeded (source=$reason): isProxyActive=$isProxyActive, isServerRunning=$isServerRunning, isVpnActive=$isVpnModeEnabled")

        if (!isProxyActive) {
            AppLogger.d(TAG, "Resurrection skipped: proxy is not marked active in preferences")
            return
        }

        // In VPN mode this always returns inside this block and never starts
        // ProxyForegroundService.
        if (isVpnModeEnabled) {
            if (DornelioVpnService.isRunning()) {
                AppLogger.d(TAG, "Resurrection skipped: VPN service is already running")
                return
            }
            // prepare returns null only when VPN consent is already granted. Otherwise the start
            // is skipped, because consent cannot be asked for from here.
            if (DornelioVpnService.prepare(context) == null) {
                AppLogger.i(TAG, "Resurrecting DornelioVpnService ($reason)...")
                DornelioVpnService.start(context)
            } else {
                AppLogger.w(TAG, "Cannot resurrect DornelioVpnService: VPN permission not granted")
            }
            return
        }

        if (isServerRunning) {
            AppLogger.d(TAG, "Resurrection skipped: proxy server is already running")
            return
        }

        AppLogger.i(TAG, "Starting ProxyForegroundService from $reason...")
        val serviceIntent = Intent(context, ProxyForegroundService::class.java).apply {
            action = "com.dornelio.tgproxy.START"
        }
        try {
            // On newer Android versions this can throw when a foreground service start from the
            // background is not allowed.
            context.startForegroundService(serviceIntent)
            AppLogger.i(TAG, "Successfully requested ProxyForegroundService resurrection ($reason)")
        } catch (e: Exception) {
            AppLogger.e(TAG, "Failed to start service during resurrection ($reason): ${e.message}")
            // Last line of defense: arm a 300ms AlarmClock alarm to retry the start
            armMicroResurrectionAlarmClock(context)
        }
    }

    private fun armMicroResurrectionAlarmClock(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, ProxyResurrectionReceiver::class.java).apply {
                action = ACTION_RESURRECT_PROXY
            }
            // This reuses the immediate alarm's request code and action, so it replaces any
            // pending immediate alarm and cancelImmediateAlarms also clears it.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                RESURRECTION_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The micro alarm always uses setAlarmClock, whatever alarmClockWatchdogEnabled
            // says.
            val triggerTime = System.currentTimeMillis() + 300L
            armAlarmClock(alarmManager, triggerTime, pendingIntent, context)
            AppLogger.i(TAG, "Armed setAlarmClock micro-fallback (+300ms) to bypass background start restriction")
        } catch (e: Exception) {
            AppLogger.w(TAG, "Failed to arm setAlarmClock micro-fallback: ${e.message}")
        }
    }
}
