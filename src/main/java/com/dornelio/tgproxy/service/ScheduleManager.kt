/*
 * Turns the saved schedule into two one-shot alarms sent to ScheduleAlarmReceiver, one for the
 * next start and one for the next stop. syncSchedule cancels both and, while the schedule is
 * enabled, sets each at the moment nextOccurrence finds. The receiver then starts or stops the
 * proxy and calls syncSchedule again. That call looks only past now, so it sets the following
 * pair. A changed schedule also needs a syncSchedule call to take effect.
 */
package com.dornelio.tgproxy.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import java.util.Calendar

/** Keeps one alarm for the schedule's next start and one for its next stop. */
object ScheduleManager {
    private const val TAG = "Schedule"
    const val ACTION_SCHEDULE_START = "com.dornelio.tgproxy.SCHEDULE_START"
    const val ACTION_SCHEDULE_STOP = "com.dornelio.tgproxy.SCHEDULE_STOP"

    fun syncSchedule(context: Context) {
        val app = context.applicationContext as DornelioApplication
        val config = app.prefsManager.getScheduleConfig()
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val start = pendingIntent(context, ACTION_SCHEDULE_START)
        val stop = pendingIntent(context, ACTION_SCHEDULE_STOP)
        // Cancelling first means a disabled schedule leaves no alarm, and repeated calls leave no
        // stale one behind.
        am.cancel(start)
        am.cancel(stop)
        if (!config.isEnabled) return
        val now = System.currentTimeMillis()
        nextOccurrence(config, config.startHour, config.startMinute, now)?.let {
            setAlarm(am, it, start)
        }
        nextOccurrence(config, config.stopHour, config.stopMinute, now)?.let {
            setAlarm(am, it, stop)
        }
        AppLogger.i(TAG, "Schedule synced: ${config.formatStartTime()}-${config.formatStopTime()} ${config.daysMode}")
    }

    /** The first time after nowMs at hour:minute on a day the schedule runs, or null if it runs on none. */
    fun nextOccurrence(config: ScheduleConfig, hour: Int, minute: Int, nowMs: Long): Long? {
        // Starts at hour:minute on today's date. Example: now is Monday 22:00, with hour 7 and
        // minute 0, which gives Monday 07:00. That is not after now, so the loop moves on to
        // Tuesday 07:00 and returns it if the schedule runs on Tuesday.
        val cal = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Eight tries cover today and the seven days after it. So a schedule that runs only on
        // today's weekday, with today's time already past, still finds the same weekday next week.
        // Null comes only when isActiveOn is false for every weekday.
        repeat(8) {
            if (cal.timeInMillis > nowMs && config.isActiveOn(cal.get(Calendar.DAY_OF_WEEK))) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return null
    }

    private fun setAlarm(am: AlarmManager, atMs: Long, op: PendingIntent) {
        // Before Android 12, exact alarms need no permission. From then on, without the permission
        // the inexact call is used, and the system may deliver the alarm later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, op)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, op)
        }
    }

    /**
     * The action, with its hashCode as request code, identifies the PendingIntent. So each call
     * with one action matches the alarm set earlier, which is what lets cancel in syncSchedule
     * remove it.
     */
    private fun pendingIntent(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            Intent(context, ScheduleAlarmReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}

/** Starts or stops the proxy when a schedule alarm fires, then sets the next alarms. */
class ScheduleAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            ScheduleManager.ACTION_SCHEDULE_START -> {
                AppLogger.i("Schedule", "Scheduled start")
                val prefs = (context.applicationContext as DornelioApplication).prefsManager
                // The flag is set before the start request. It is put back to false when the
                // system refuses to start a foreground service from this background broadcast,
                // which it signals with an IllegalStateException.
                prefs.isProxyActive = true
                try {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, ProxyForegroundService::class.java).setAction("com.dornelio.tgproxy.START"),
                    )
                } catch (e: IllegalStateException) {
                    prefs.isProxyActive = false
                    AppLogger.i("Schedule", "Scheduled start not allowed: ${e.message}")
                }
            }
            ScheduleManager.ACTION_SCHEDULE_STOP -> {
                AppLogger.i("Schedule", "Scheduled stop")
                SleepTimerManager.stopProxy(context)
            }
            else -> return
        }
        // Runs after either action to set the next pair of alarms. Unknown actions return above
        // without touching the alarms.
        ScheduleManager.syncSchedule(context)
    }
}
