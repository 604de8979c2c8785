/*
 * Draws an editor for one side of a daily schedule, either the start or the stop time, chosen by
 * activeTimeTarget, as content for an animated visibility block. Hour and minute steppers and four
 * minute presets each build a new ScheduleConfig with copy and write it into the shared
 * scheduleConfig state. Each then saves that config through the application's prefsManager and
 * calls ScheduleManager.syncSchedule. The state holders belong to the caller, so writes made here
 * also recompose any other UI that reads them. Every handler keeps the same order: replace the
 * state, save it, then sync.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.service.ScheduleConfig
import com.dornelio.tgproxy.service.ScheduleManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted

/**
 * Holds the caller's state and services so that one instance can be passed wherever a composable
 * taking AnimatedVisibilityScope is expected. The body draws the same content whatever scope it
 * receives.
 */
private class SleepTimerAnimatedContent(
    private val accentColor: Color,
    private val activeTimeTarget: MutableState<TimeEditTarget?>,
    private val scheduleConfig: MutableState<ScheduleConfig>,
    private val app: DornelioApplication,
    private val context: Context,
    private val haptic: HapticFeedback
) : @Composable (AnimatedVisibilityScope) -> Unit {
    /**
     * invoke runs on each recomposition, so the target, accent, hour and minute below are read
     * again from the state holders whenever they change.
     */
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // A null edit target falls back to START, so the panel always edits some time. With
        // nothing selected, it shows and changes the start hour and minute.
        val target = activeTimeTarget.value ?: TimeEditTarget.START
        val isStart = target == TimeEditTarget.START
        
        // Only the stop target replaces the accent with a fixed color constant. The header, both
        // digit fields and the selected preset all use targetAccent.
        val targetAccent = if (isStart) accentColor else Color(0xFFEF4444)
        // cHour and cMin are snapshots taken at composition. The click handlers below compute new
        // values from these snapshots, not from scheduleConfig.value at the moment of the click.
        val cHour = if (isStart) scheduleConfig.value.startHour else scheduleConfig.value.stopHour
        val cMin = if (isStart) scheduleConfig.value.startMinute else scheduleConfig.value.stopMinute

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, amoledBorder, RoundedCornerShape(14.dp))
                .background(Color.Transparent)
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The header picks the start or the stop label from isStart and is tinted with the
                // same accent as the digits.
                Text(
                    text = if (isStart) "Время включения" else "Время выключения",
                    color = targetAccent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )

                // SpaceEvenly puts equal gaps around the hour group, the colon and the minute
                // group.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Hour selector
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "ЧАСЫ",
                            color = textMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The decrement wraps below zero. Kotlin's % keeps the sign of the
                            // dividend, so 24 is added first to keep the result in 0..23. For
                            // example, cHour 0 gives (0 - 1 + 24) % 24 = 23.
                            StepperButton("—") {
                                val newH = (cHour - 1 + 24) % 24
                                // copy changes only the field for the current target and leaves
                                // the other time and every other config field as they were.
                                scheduleConfig.value = if (isStart) {
                                    scheduleConfig.value.copy(startHour = newH)
                                } else {
                                    scheduleConfig.value.copy(stopHour = newH)
                                }
                                // The new config goes into state first, then it is saved, and only
                                // then is syncSchedule called, so the saved config is the one just
                                // placed in state.
                                app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                                ScheduleManager.syncSchedule(context)
                            }
                            // "%02d" pads the value to two digits, so hour 7 shows as 07. The
                            // fixed 36.dp width and monospace digits keep the steppers from
                            // shifting as the value changes.
                            Text(
                                text = "%02d".format(cHour),
                                modifier = Modifier.width(36.dp),
                                color = targetAccent,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center
                            )
                            // The increment wraps 23 to (23 + 1) % 24 = 0. It goes through the
                            // same copy, save and sync steps as the decrement.
                            StepperButton("+") {
                                val newH = (cHour + 1) % 24
                                scheduleConfig.value = if (isStart) {
                                    scheduleConfig.value.copy(startHour = newH)
                                } else {
                                    scheduleConfig.value.copy(stopHour = newH)
                                }
                                app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                                ScheduleManager.syncSchedule(context)
                            }
                        }
                    }
                    
                    // The colon only separates the two groups and has no handler.
                    Text(
                        text = ":",
                        color = textMuted,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Minute selector
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "МИНУТЫ",
                            color = textMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Minutes step by 5 and wrap, so 0 goes to (0 - 5 + 60) % 60 = 55. A
                            // minute that is not a multiple of 5 stays off that grid: 7 steps down
                            // to 2 and up to 12.
                            StepperButton("—") {
                                val newM = (cMin - 5 + 60) % 60
                                scheduleConfig.value = if (isStart) {
                                    scheduleConfig.value.copy(startMinute = newM)
                                } else {
                                    scheduleConfig.value.copy(stopMinute = newM)
                                }
                                app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                                ScheduleManager.syncSchedule(context)
                            }
                            Text(
                                text = "%02d".format(cMin),
                                modifier = Modifier.width(36.dp),
                                color = targetAccent,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center
                            )
                            // 55 steps up to (55 + 5) % 60 = 0. No hour is carried, so 10:55
                            // becomes 10:00, not 11:00.
                            StepperButton("+") {
                                val newM = (cMin + 5) % 60
                                scheduleConfig.value = if (isStart) {
                                    scheduleConfig.value.copy(startMinute = newM)
                                } else {
                                    scheduleConfig.value.copy(stopMinute = newM)
                                }
                                app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                                ScheduleManager.syncSchedule(context)
                            }
                        }
                    }
                }

                // Quick minute presets
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Presets set the minute directly to 0, 15, 30 or 45 and leave the hour
                    // unchanged.
                    for (q in listOf(0, 15, 30, 45)) {
                        // A preset is highlighted only on an exact match, so minutes such as 20 or
                        // 50 leave no preset marked.
                        val isSelected = cMin == q
                        // weight(1f) splits the row width equally among the four preset boxes.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(32.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, if (isSelected) targetAccent else amoledBorder, RoundedCornerShape(8.dp))
                                .background(Color.Transparent)
                                .springPress({ 
                                    // In this handler, haptic feedback fires before the state
                                    // update. After that it follows the same replace, save and
                                    // sync order as the steppers.
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    scheduleConfig.value = if (isStart) {
                                        scheduleConfig.value.copy(startMinute = q)
                                    } else {
                                        scheduleConfig.value.copy(stopMinute = q)
                                    }
                                    app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                                    ScheduleManager.syncSchedule(context) 
                                }),
                            contentAlignment = Alignment.Center
                        ) {
                            // ":%02d" shows the preset as a colon followed by two digits, so 0
                            // shows as :00 and 5 would show as :05.
                            Text(
                                text = ":%02d".format(q),
                                color = if (isSelected) targetAccent else textMuted,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                }
            }
        }
    }
}
