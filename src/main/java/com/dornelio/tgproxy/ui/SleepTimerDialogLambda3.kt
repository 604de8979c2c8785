package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.ScheduleConfig
import com.dornelio.tgproxy.service.SleepTimerState

// Lambda holder for the SleepTimerDialog content. It keeps the captured state of
// the sleep timer dialog and the helpers that give haptic feedback and update the
// custom minutes or the active time target.
internal class SleepTimerDialogLambda3(
    val greenLed: Long,
    val timerState: State<SleepTimerState>,
    val accentColor: Long,
    val haptic: HapticFeedback,
    val context: Context,
    val customMinutes: MutableFloatState,
    val onDismiss: () -> Unit,
    val autoStopOnStartEnabled: MutableState<Boolean>,
    val autoStopMinutes: MutableIntState,
    val app: DornelioApplication,
    val scheduleConfig: MutableState<ScheduleConfig>,
    val activeTimeTarget: MutableState<TimeEditTarget?>
) : Function4<Int, Int, Int, Int, Unit> {

    /**
     * Long press jumps the custom duration straight to a preset minute count, with haptic
     * feedback.
     */
    private fun customMinuteLongPress1(min: Int) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The state holds a Float, so a whole-minute value such as 15 is stored as 15.0f.
        customMinutes.floatValue = min.toFloat()
    }

    /**
     * Same behaviour as customMinuteLongPress1.
     */
    private fun customMinuteLongPress2(min: Int) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        customMinutes.floatValue = min.toFloat()
    }

    // Toggles editing of the start time: clears the target if it is already active.
    private fun startTimeLongPress(isStartActive: Boolean) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // One shared target means picking the start time replaces any stop-time edit in progress,
        // so only one time is edited at a time.
        activeTimeTarget.value = if (isStartActive) null else TimeEditTarget.START
    }

    // Toggles editing of the stop time: clears the target if it is already active.
    private fun stopTimeLongPress(isStopActive: Boolean) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        activeTimeTarget.value = if (isStopActive) null else TimeEditTarget.STOP
    }
}
