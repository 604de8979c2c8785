/*
 * Runs the sleep timer with a single AlarmManager listener alarm. startTimer and extendTimer both
 * go through schedule, which replaces any pending alarm and publishes the new target. cancelTimer
 * removes the alarm and resets the state. When the alarm fires, expire clears the state and stops
 * the proxy through stopProxy, using the application context saved by the last schedule call.
 */
package com.dornelio.tgproxy.service

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.core.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Stops the proxy when the sleep timer runs out (an in-process alarm on the main thread). */
object SleepTimerManager {
    private const val TAG = "SleepTimer"
    private const val ALARM_TAG = "dornelio:sleep_timer"

    private val _timerState = MutableStateFlow(SleepTimerState())
    val timerState: StateFlow<SleepTimerState> = _timerState.asStateFlow()

    /**
     * One listener instance serves every alarm. AlarmManager cancels a listener alarm by that same
     * object, so reusing it lets each schedule or cancel replace the previous alarm.
     */
    private val onExpired = AlarmManager.OnAlarmListener { expire() }
    /**
     * Kept because the listener gets no context. It is null until the first schedule call, and in
     * that case expire only resets the state.
     */
    private var appContext: Context? = null

    fun startTimer(context: Context, minutes: Int) {
        schedule(context, System.currentTimeMillis() + minutes * 60_000L)
        AppLogger.i(TAG, "Sleep timer started for $minutes min")
    }

    fun extendTimer(context: Context, minutes: Int) {
        val state = _timerState.value
        // An active timer grows from its target, an inactive one from now. Example: 10 minutes
        // left plus 15 gives 25 minutes left. The Long constant keeps minutes times 60,000 from
        // overflowing Int.
        val base = if (state.isActive) state.targetTimeMs else System.currentTimeMillis()
        schedule(context, base + minutes * 60_000L)
        AppLogger.i(TAG, "Sleep timer extended by $minutes min")
    }

    fun cancelTimer(context: Context) {
        alarmManager(context).cancel(onExpired)
        _timerState.value = SleepTimerState()
        AppLogger.i(TAG, "Sleep timer cancelled")
    }

    private fun schedule(context: Context, targetTimeMs: Long) {
        appContext = context.applicationContext
        val am = alarmManager(context)
        am.cancel(onExpired)
        // The main-looper Handler makes expire run on the main thread.
        am.setExact(AlarmManager.RTC_WAKEUP, targetTimeMs, ALARM_TAG, onExpired, Handler(Looper.getMainLooper()))
        _timerState.value = SleepTimerState(isActive = true, targetTimeMs = targetTimeMs)
    }

    private fun expire() {
        _timerState.value = SleepTimerState()
        val context = appContext ?: return
        AppLogger.i(TAG, "Sleep timer ran out: stopping the proxy")
        stopProxy(context)
    }

    /**
     * Also used by the schedule receiver. The saved flag is cleared before the service gets the
     * stop action. A context whose application is not DornelioApplication skips the flag.
     */
    internal fun stopProxy(context: Context) {
        (context.applicationContext as? DornelioApplication)?.prefsManager?.isProxyActive = false
        context.startService(Intent(context, ProxyForegroundService::class.java).setAction("com.dornelio.tgproxy.STOP"))
    }

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
