/*
 * Draws the two panes of a sleep timer dialog, picking either a one-shot countdown pane or a daily
 * schedule pane from the tab it is given. All changeable values come in through the constructor as
 * Compose state holders owned by the caller, so the class keeps no state of its own. Reading those
 * holders during composition subscribes the UI to them, and writing them causes recomposition.
 * User actions leave in three ways: timer buttons call SleepTimerManager, auto-stop controls write
 * app.prefsManager, and every schedule change that is persisted is saved first and then followed
 * by ScheduleManager.syncSchedule. Sliders update state on every drag step but save only when the
 * drag ends, while switches and schedule chips save on each tap.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.ScheduleConfig
import com.dornelio.tgproxy.service.ScheduleDaysMode
import com.dornelio.tgproxy.service.ScheduleManager
import com.dornelio.tgproxy.service.SleepTimerManager
import com.dornelio.tgproxy.service.SleepTimerState
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import com.dornelio.tgproxy.ui.theme.springPress
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Animated content of the sleep timer dialog: draws either the timer tab or the schedule tab.
 */
class SleepTimerTabContent(
    private val greenLed: Color,
    private val timerState: State<SleepTimerState>,
    private val accentColor: Color,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val customMinutes: MutableFloatState,
    private val onDismiss: () -> Unit,
    private val autoStopOnStartEnabled: MutableState<Boolean>,
    private val autoStopMinutes: MutableIntState,
    private val app: DornelioApplication,
    private val scheduleConfig: MutableState<ScheduleConfig>,
    private val activeTimeTarget: MutableState<TimeEditTarget?>
) {
    /**
     * Renders the pane for currentTab. Because this is an operator invoke, an instance is called
     * like a composable function, and scope is the AnimatedContentScope the caller gets from
     * AnimatedContent. The layout follows timerState, scheduleConfig and the other hoisted holders
     * on every recomposition rather than any snapshot stored in this class.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, currentTab: TimerDialogTab) {
            // Only TIMER selects the countdown pane. Every other TimerDialogTab value reaches the
            // else branch and shows the schedule pane.
            if (currentTab == TimerDialogTab.TIMER) {
                // The timer pane stacks the countdown block, active or idle, above the auto-stop
                // block. The auto-stop block sits outside the isActive branch, so it is drawn in
                // both cases.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Reading timerState.value once into a local subscribes this scope to the
                    // holder and gives both branches the same snapshot. When the holder receives a
                    // new SleepTimerState, the pane recomposes and can switch blocks.
                    val currentState = timerState.value
                    
                    // isActive picks exactly one branch. An active timer shows the countdown,
                    // finish time, extend chips and stop button. An idle one shows presets, the
                    // slider and the start button.
                    if (currentState.isActive) {
                        // Active timer block
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .border(1.dp, greenLed.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
                                .background(Color.Transparent)
                                .padding(18.dp)
                        ) {
                            // Centres every child horizontally, unlike the idle block's Column,
                            // which keeps the default start alignment.
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(14.dp)
                            ) {
                                // Caption
                                Text(
                                    text = stringResource(R.string.sleep_timer_remaining_header),
                                    color = textMuted,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.2.sp
                                )
                                
                                // Countdown text
                                Text(
                                    text = currentState.formatRemainingTime(),
                                    color = greenLed,
                                    fontSize = 38.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 2.sp
                                )

                                // ⚙️ Target Finish Time Meta-Descriptor
                                val stoppingAtString = remember(currentState.targetTimeMs) {
                                    // A target of zero or less means no finish moment is known, so
                                    // no clock text is formatted. The remember key targetTimeMs
                                    // makes this block rerun only when the target changes, not on
                                    // every recomposition that refreshes the countdown text.
                                    if (currentState.targetTimeMs > 0L) {
                                        // HH:mm is a 24-hour pattern, and SimpleDateFormat uses
                                        // the default time zone. A target falling at 14:05 local
                                        // time prints 14:05, with no AM/PM marker.
                                        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                                        // targetTimeMs is passed to Date, which takes milliseconds
                                        // since the epoch.
                                        sdf.format(Date(currentState.targetTimeMs))
                                    } else ""
                                }
                                // The formatted clock is a format argument of the string resource,
                                // so the resource text decides where the time appears in the
                                // sentence.
                                Text(
                                    text = stringResource(R.string.sleep_timer_desc_stopping, stoppingAtString),
                                    color = textWhite.copy(alpha = 0.85f),
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 17.sp
                                )
                                
                                // ➕ Quick Extend Section
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // The header and the chips share their own Column, so 6.dp
                                    // separates them instead of the 14.dp of the enclosing column.
                                    Text(
                                        text = stringResource(R.string.sleep_timer_quick_extend_header),
                                        color = textMuted,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 0.6.sp
                                    )
                                    // Each chip gets weight 1f, so the four extend options split
                                    // the row evenly whatever their label lengths.
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // Each pair links the minutes sent to extendTimer with a
                                        // label resource that takes no argument. The number and
                                        // the label are kept separately, so changing one value
                                        // means changing its resource too.
                                        val choices = listOf(
                                            5 to stringResource(R.string.sleep_timer_plus_5m),
                                            15 to stringResource(R.string.sleep_timer_plus_15m),
                                            30 to stringResource(R.string.sleep_timer_plus_30m),
                                            60 to stringResource(R.string.sleep_timer_plus_1h)
                                        )
                                        // The lambda captures this chip's m, so a tap on the third
                                        // chip calls extendTimer(context, 30). Haptic feedback
                                        // fires before the call, and the dialog is not dismissed,
                                        // so the user can extend several times in a row.
                                        choices.forEach { (m, label) ->
                                            QuickExtendChip(
                                                label = label,
                                                color = accentColor,
                                                modifier = Modifier.weight(1f),
                                                onClick = {
                                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                    SleepTimerManager.extendTimer(context, m)
                                                }
                                            )
                                        }
                                    }
                                }

                                // STOP ACTION BUTTON (Clear red danger outline button)
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(46.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .border(1.dp, Color(0xFFEF4444).copy(alpha = 0.6f), RoundedCornerShape(14.dp))
                                        .background(Color.Transparent)
                                        .springPress(onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            SleepTimerManager.cancelTimer(context)
                                        }),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The click handler on this box, attached through springPress,
                                    // calls cancelTimer without onDismiss. The dialog stays open
                                    // and shows the idle block once timerState reports isActive as
                                    // false.
                                    Text(
                                        text = stringResource(R.string.action_stop),
                                        color = Color(0xFFEF4444),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    } else {
                        // Inactive timer block
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .border(1.dp, amoledBorder, RoundedCornerShape(16.dp))
                                .background(Color.Transparent)
                                .padding(16.dp)
                        ) {
                            // In the idle block, presets, slider and start button all read and
                            // write the one customMinutes holder. A chip tap therefore moves the
                            // slider, and the start button always uses what the slider shows.
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(14.dp)
                            ) {
                                // Status Line
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        text = stringResource(R.string.sleep_timer_status_one_time),
                                        color = textWhite,
                                        fontSize = 13.5.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )

                                    // This hint is fixed text. The current choice is shown only in
                                    // the header of the slider box below.
                                    Text(
                                        text = stringResource(R.string.sleep_timer_desc_choose),
                                        color = textMuted,
                                        fontSize = 11.5.sp,
                                        lineHeight = 16.sp
                                    )
                                }

                                // Both preset rows write to customMinutes, the holder the slider
                                // also drives. Tapping a chip moves the thumb, and landing the
                                // slider on a preset value lights that chip.
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // ⚡ Presets: 15m, 30m, 45m
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // All three labels here come from one formatted resource
                                        // with the minute count as its argument, so each label
                                        // always matches its value.
                                        val presets = listOf(
                                            15 to stringResource(R.string.time_min_val, 15),
                                            30 to stringResource(R.string.time_min_val, 30),
                                            45 to stringResource(R.string.time_min_val, 45)
                                        )
                                        // selected compares the truncated slider value with the
                                        // preset. A slider at 30.7 truncates to 30 and lights the
                                        // 30 minute chip, while 29.99 truncates to 29 and lights
                                        // none.
                                        presets.forEach { (m, title) ->
                                            PresetChip(
                                                label = title,
                                                selected = customMinutes.floatValue.toInt() == m,
                                                color = accentColor,
                                                modifier = Modifier.weight(1f),
                                                onClick = {
                                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                    customMinutes.floatValue = m.toFloat()
                                                }
                                            )
                                        }
                                    }

                                    // ⚡ Presets: 1h, 2h, 4h
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // These presets are also stored in minutes, so 120 means
                                        // two hours. Unlike the first row, their labels are
                                        // separate resources that take no argument.
                                        val presets = listOf(
                                            60 to stringResource(R.string.time_1_hour),
                                            120 to stringResource(R.string.time_2_hours),
                                            240 to stringResource(R.string.time_4_hours)
                                        )
                                        // Selection and tap work as in the first row. All six
                                        // preset values differ, so at most one chip across both
                                        // rows is lit at a time.
                                        presets.forEach { (m, title) ->
                                            PresetChip(
                                                label = title,
                                                selected = customMinutes.floatValue.toInt() == m,
                                                color = accentColor,
                                                modifier = Modifier.weight(1f),
                                                onClick = {
                                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                    customMinutes.floatValue = m.toFloat()
                                                }
                                            )
                                        }
                                    }
                                }

                                // Slider row for Custom values
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                                        .background(Color.Transparent)
                                        .padding(horizontal = 12.dp, vertical = 10.dp)
                                ) {
                                    Column(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        // SpaceBetween pushes the caption to the start and the
                                        // current value to the end of the row.
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text(
                                                text = stringResource(R.string.sleep_timer_precise_setup),
                                                color = textMuted,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Medium
                                            )
                                            // formatMinutes receives the truncated value, which is
                                            // the same whole number the start button sends. A
                                            // thumb at 95.6 is shown as, and starts, 95 minutes.
                                            Text(
                                                text = formatMinutes(customMinutes.floatValue.toInt()),
                                                color = accentColor,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold,
                                                fontFamily = FontFamily.Monospace
                                            )
                                        }
                                        // With no steps, the slider reports fractional values
                                        // across 1..360, and every consumer truncates them with
                                        // toInt(), so a drag cannot yield fewer than 1 minute.
                                        // Wrapping onValueChange in remember passes the same
                                        // lambda instance on every recomposition.
                                        Slider(
                                            value = customMinutes.floatValue,
                                            onValueChange = remember { { value: Float -> customMinutes.floatValue = value } },
                                            valueRange = 1f..360f,
                                            colors = SliderDefaults.colors(
                                                thumbColor = accentColor,
                                                activeTrackColor = accentColor,
                                                inactiveTrackColor = amoledBorder
                                            )
                                        )
                                    }
                                }

                                // Start button
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .border(1.dp, accentColor, RoundedCornerShape(14.dp))
                                        .background(Color.Transparent)
                                        .springPress(onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            SleepTimerManager.startTimer(context, customMinutes.floatValue.toInt())
                                            onDismiss()
                                        }),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The start handler sends the truncated minutes to startTimer
                                    // and then calls onDismiss. Both run in that order inside one
                                    // click, so the timer is started before the dialog is asked to
                                    // close.
                                    Text(
                                        text = stringResource(R.string.sleep_timer_btn_start),
                                        color = accentColor,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }

                    // Auto-stop on start block
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .border(1.dp, amoledBorder, RoundedCornerShape(16.dp))
                            .background(Color.Transparent)
                            .padding(16.dp)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the text column all the width left beside the
                                // switch, and the end padding keeps a long description off the
                                // switch.
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(end = 12.dp)
                                ) {
                                    Text(
                                        text = stringResource(R.string.sleep_timer_autostop_title),
                                        color = textWhite,
                                        fontSize = 13.5.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // This Column has no spacing arrangement, so the 2.dp spacer
                                    // is the only gap between title and description.
                                    Spacer(modifier = Modifier.height(2.dp))
                                    // When auto-stop is on, the description includes
                                    // autoStopMinutes. It changes live while the slider below is
                                    // dragged, even before the value is saved.
                                    Text(
                                        text = if (autoStopOnStartEnabled.value) {
                                            stringResource(R.string.sleep_timer_autostop_active, autoStopMinutes.intValue)
                                        } else {
                                            stringResource(R.string.sleep_timer_autostop_desc)
                                        },
                                        color = textMuted,
                                        fontSize = 11.5.sp,
                                        lineHeight = 16.sp
                                    )
                                }
                                // The toggle writes the local holder first, for an immediate
                                // redraw, and then the preference, so the stored flag matches the
                                // switch after each tap. The minutes value is not saved here; only
                                // the slider's finish callback saves it.
                                InertialSpringSwitch(
                                    autoStopOnStartEnabled.value,
                                    { enabled: Boolean ->
                                        autoStopOnStartEnabled.value = enabled
                                        app.prefsManager.isAutoStopOnStartEnabled = enabled
                                    },
                                    accentColor
                                )
                            }

                            // The minutes editor is shown only while auto-stop is on. Turning it
                            // off hides the slider but leaves autoStopMinutes and the saved
                            // minutes as they were, so turning it back on shows the previous
                            // value.
                            AnimatedVisibility(
                                visible = autoStopOnStartEnabled.value,
                                enter = expandVertically() + fadeIn(),
                                exit = shrinkVertically() + fadeOut()
                            ) {
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Uses the same formatter as the custom timer header, reading
                                    // the integer holder directly.
                                    Text(
                                        text = formatMinutes(autoStopMinutes.intValue),
                                        color = greenLed,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace
                                    )
                                    // onValueChange truncates on every drag step, so the thumb is
                                    // drawn at whole minutes even without steps: a drag to 42.8
                                    // stores 42. The preference is written only in
                                    // onValueChangeFinished, once per gesture, using the last
                                    // truncated value.
                                    Slider(
                                        value = autoStopMinutes.intValue.toFloat(),
                                        onValueChange = { autoStopMinutes.intValue = it.toInt() },
                                        valueRange = 1f..360f,
                                        onValueChangeFinished = {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            app.prefsManager.autoStopMinutes = autoStopMinutes.intValue
                                        },
                                        colors = SliderDefaults.colors(
                                            thumbColor = accentColor,
                                            activeTrackColor = accentColor,
                                            inactiveTrackColor = amoledBorder
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } else {
                // Schedule tab
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Schedule on/off block
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .border(
                                1.dp,
                                if (scheduleConfig.value.isEnabled) greenLed.copy(alpha = 0.5f) else amoledBorder,
                                RoundedCornerShape(16.dp)
                            )
                            .background(Color.Transparent)
                            .padding(16.dp)
                    ) {
                        // While the schedule is on, the border above this row uses greenLed at
                        // half alpha, the same outline the active timer block uses.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // As in the auto-stop row, weight(1f) gives the texts the width left
                            // over by the switch.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(end = 12.dp)
                            ) {
                                Text(
                                    text = stringResource(R.string.sleep_timer_enable_schedule),
                                    color = textWhite,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(modifier = Modifier.height(2.dp))
                                // Both the description and its colour follow isEnabled, so the on
                                // state is shown in greenLed text as well as the border.
                                Text(
                                    text = if (scheduleConfig.value.isEnabled) {
                                        stringResource(R.string.sleep_timer_schedule_enabled_desc)
                                    } else {
                                        stringResource(R.string.sleep_timer_schedule_disabled_desc)
                                    },
                                    color = if (scheduleConfig.value.isEnabled) greenLed else textMuted,
                                    fontSize = 11.5.sp,
                                    lineHeight = 16.sp
                                )
                            }
                            // A toggle replaces the holder with a copy carrying the new flag,
                            // saves that copy, and only then calls syncSchedule. The sync
                            // therefore always comes after prefsManager has received the new
                            // config.
                            InertialSpringSwitch(
                                scheduleConfig.value.isEnabled,
                                { isEnabled: Boolean ->
                                    scheduleConfig.value = scheduleConfig.value.copy(isEnabled = isEnabled)
                                    app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                                    ScheduleManager.syncSchedule(context)
                                },
                                greenLed
                            )
                        }
                    }

                    // Start / stop time boxes
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // activeTimeTarget holds a single value, so at most one time box is open.
                        // Tapping the open box sets it to null and closes the editor, while
                        // tapping the other box moves the editor to that time.
                        val isStartActive = activeTimeTarget.value == TimeEditTarget.START
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(14.dp))
                                .border(1.dp, if (isStartActive) accentColor else amoledBorder, RoundedCornerShape(14.dp))
                                .background(Color.Transparent)
                                .springPress(onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    activeTimeTarget.value = if (isStartActive) null else TimeEditTarget.START
                                })
                                .padding(14.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // The label takes the accent colour only while this box's editor
                                // is open, so the open box is marked by its border and its label.
                                Text(
                                    text = stringResource(R.string.sleep_timer_start_time_label),
                                    color = if (isStartActive) accentColor else textMuted,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.sp
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // formatStartTime reads the current config, so this readout
                                // changes while the editor sliders move, before anything is saved.
                                Text(
                                    text = scheduleConfig.value.formatStartTime(),
                                    color = accentColor,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace
                                )
                                Spacer(modifier = Modifier.height(2.dp))
                                // The caption is a fixed literal that switches with isStartActive:
                                // one text while this box's editor is open, another while it is
                                // closed.
                                Text(
                                    text = if (isStartActive) "Свернуть" else "Настроить",
                                    color = textMuted,
                                    fontSize = 10.5.sp
                                )
                            }
                        }

                        // Mirrors the start box, using the stop fields and the same danger colour
                        // as the stop button in the timer pane.
                        val isStopActive = activeTimeTarget.value == TimeEditTarget.STOP
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(14.dp))
                                .border(1.dp, if (isStopActive) Color(0xFFEF4444) else amoledBorder, RoundedCornerShape(14.dp))
                                .background(Color.Transparent)
                                .springPress(onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    activeTimeTarget.value = if (isStopActive) null else TimeEditTarget.STOP
                                })
                                .padding(14.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = stringResource(R.string.sleep_timer_stop_time_label),
                                    color = if (isStopActive) Color(0xFFEF4444) else textMuted,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.sp
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // The stop time is always drawn in the danger colour. Only the
                                // border and label change with isStopActive.
                                Text(
                                    text = scheduleConfig.value.formatStopTime(),
                                    color = Color(0xFFEF4444),
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Black,
                                    fontFamily = FontFamily.Monospace
                                )
                                Spacer(modifier = Modifier.height(2.dp))
                                // Same caption switch as the start box, driven by isStopActive.
                                Text(
                                    text = if (isStopActive) "Свернуть" else "Настроить",
                                    color = textMuted,
                                    fontSize = 10.5.sp
                                )
                            }
                        }
                    }

                    // Time editor for the selected box
                    AnimatedVisibility(
                        visible = activeTimeTarget.value != null,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        // isStart is evaluated at composition. Any target other than START here
                        // edits the stop time.
                        val isStart = activeTimeTarget.value == TimeEditTarget.START
                        // config is the snapshot that sets the thumb positions. hour and minute
                        // below are its fields for whichever time is being edited.
                        val config = scheduleConfig.value
                        val hour = if (isStart) config.startHour else config.stopHour
                        val minute = if (isStart) config.startMinute else config.stopMinute
                        // updateTime copies from scheduleConfig.value at call time rather than
                        // from config, so fields that changed since this composition, such as
                        // daysMode or the other time, are kept. It changes only the in-memory
                        // holder; saving and syncing wait for saveTime.
                        val updateTime: (Int, Int) -> Unit = { h, m ->
                            scheduleConfig.value = if (isStart) {
                                scheduleConfig.value.copy(startHour = h, startMinute = m)
                            } else {
                                scheduleConfig.value.copy(stopHour = h, stopMinute = m)
                            }
                        }
                        // saveTime runs as onValueChangeFinished of both sliders, so a drag across
                        // many hours leads to one save and one sync rather than one per step.
                        val saveTime: () -> Unit = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                            ScheduleManager.syncSchedule(context)
                        }
                        // Neither slider has a label. The time text in the open box above serves
                        // as the readout while dragging.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // steps counts the stops between the two ends, so 22 steps over 0..23
                            // gives 24 positions, one per whole hour. The thumb therefore always
                            // lands on an integer, and roundToInt() keeps it even when the float is
                            // slightly below it.
                            Slider(
                                value = hour.toFloat(),
                                onValueChange = { updateTime(it.roundToInt(), minute) },
                                valueRange = 0f..23f,
                                steps = 22,
                                onValueChangeFinished = saveTime,
                                colors = SliderDefaults.colors(
                                    thumbColor = accentColor,
                                    activeTrackColor = accentColor,
                                    inactiveTrackColor = amoledBorder
                                )
                            )
                            // The minute slider uses the same stepping: 58 inner stops over 0..59
                            // give 60 positions. It pairs the new minute with the hour from
                            // composition, so at 07:15 a drag to 40 writes 07:40.
                            Slider(
                                value = minute.toFloat(),
                                onValueChange = { updateTime(hour, it.roundToInt()) },
                                valueRange = 0f..59f,
                                steps = 58,
                                onValueChangeFinished = saveTime,
                                colors = SliderDefaults.colors(
                                    thumbColor = accentColor,
                                    activeTrackColor = accentColor,
                                    inactiveTrackColor = amoledBorder
                                )
                            )
                        }
                    }

                    Text(
                        text = stringResource(R.string.sleep_timer_working_days_label),
                        color = textMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.6.sp
                    )

                    // Days mode chips, two per row
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each mode is paired with a fixed label literal. The same literals appear
                        // again in the summary's when block, so renaming one means renaming both.
                        val modes = listOf(
                            ScheduleDaysMode.EVERY_DAY to "Каждый день",
                            ScheduleDaysMode.WEEKDAYS to "Будни · Пн-Пт",
                            ScheduleDaysMode.WEEKENDS to "Выходные · Сб-Вс",
                            ScheduleDaysMode.CUSTOM to "Выбранные дни"
                        )
                        // chunked(2) splits the four modes into two rows of two, and weight 1f
                        // gives each chip half a row.
                        modes.chunked(2).forEach { rowModes ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Picking a mode copies it into the config, then saves and syncs
                                // at once. customDays is left as it is, so leaving CUSTOM and
                                // coming back restores the earlier day selection.
                                rowModes.forEach { (mode, title) ->
                                    PresetChip(
                                        label = title,
                                        selected = scheduleConfig.value.daysMode == mode,
                                        color = accentColor,
                                        modifier = Modifier.weight(1f),
                                        onClick = {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            scheduleConfig.value = scheduleConfig.value.copy(daysMode = mode)
                                            app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                                            ScheduleManager.syncSchedule(context)
                                        }
                                    )
                                }
                            }
                        }
                    }

                    // Custom days picker
                    AnimatedVisibility(
                        visible = scheduleConfig.value.daysMode == ScheduleDaysMode.CUSTOM,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        // shortWeekdays is indexed by the Calendar day constants and uses the
                        // default locale, so weekdayNames[Calendar.MONDAY] is Monday's short name.
                        // Index 0 of the array is not a day and is not read here.
                        val weekdayNames = DateFormatSymbols.getInstance().shortWeekdays
                        // The seven chips share the row through weight 1f, with 4.dp gaps,
                        // narrower than the mode chips use.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // This list sets a Monday-first display order whatever the locale's
                            // first day of the week. customDays stores the Calendar constants
                            // themselves, not positions in this row.
                            listOf(
                                Calendar.MONDAY,
                                Calendar.TUESDAY,
                                Calendar.WEDNESDAY,
                                Calendar.THURSDAY,
                                Calendar.FRIDAY,
                                Calendar.SATURDAY,
                                Calendar.SUNDAY
                            ).forEach { day ->
                                val isOn = day in scheduleConfig.value.customDays
                                // A tap toggles this day using isOn from composition: a lit day is
                                // removed and an unlit one is added. The config is then saved and
                                // synced, so every toggle is persisted.
                                PresetChip(
                                    label = weekdayNames[day],
                                    selected = isOn,
                                    color = accentColor,
                                    modifier = Modifier.weight(1f),
                                    onClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        val days = scheduleConfig.value.customDays
                                        scheduleConfig.value = scheduleConfig.value.copy(
                                            customDays = if (isOn) days - day else days + day
                                        )
                                        app.prefsManager.saveScheduleConfig(scheduleConfig.value)
                                        ScheduleManager.syncSchedule(context)
                                    }
                                )
                            }
                        }
                    }

                    // modeTitle repeats the chip labels for the summary text below.
                    val modeTitle = when (scheduleConfig.value.daysMode) {
                        ScheduleDaysMode.EVERY_DAY -> "Каждый день"
                        ScheduleDaysMode.WEEKDAYS -> "Будни · Пн-Пт"
                        ScheduleDaysMode.WEEKENDS -> "Выходные · Сб-Вс"
                        // With all seven Calendar days selected, CUSTOM reads as every day. Any
                        // other count, including none, shows the selected-days title.
                        ScheduleDaysMode.CUSTOM ->
                            if (scheduleConfig.value.customDays.size == 7) "Каждый день" else "Выбранные дни"
                    }

                    // Schedule summary
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                            .background(Color.Transparent)
                            .padding(12.dp)
                    ) {
                        // When enabled, the summary is joined from the formatted start and stop
                        // times and modeTitle. When disabled, it shows the enable hint resource,
                        // whatever times and days are set.
                        Text(
                            text = if (scheduleConfig.value.isEnabled) {
                                "С " + scheduleConfig.value.formatStartTime() +
                                    " до " + scheduleConfig.value.formatStopTime() +
                                    " · " + modeTitle
                            } else {
                                stringResource(R.string.sleep_timer_schedule_enable_hint)
                            },
                            color = textWhite.copy(alpha = 0.85f),
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
    }
}
