/*
 * Draws a row of seven round toggle chips for choosing which weekdays a schedule applies to. The
 * class shares a MutableState of ScheduleConfig with its caller. invoke lists calendar day numbers
 * Monday first and draws one DayChip for each. Each tap builds a new customDays set, writes it
 * back to the state, saves it through prefsManager, then calls ScheduleManager.syncSchedule. Chips
 * read scheduleConfig.value while composing, so writing the state makes them redraw with the new
 * selection.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.ScheduleConfig
import com.dornelio.tgproxy.service.ScheduleManager
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted

/**
 * scheduleConfig is passed in rather than created here, so every change made by the chips is
 * visible to any other code holding the same state.
 */
internal class SleepTimerDayChips(
    private val accentColor: Color,
    private val scheduleConfig: MutableState<ScheduleConfig>,
    private val haptic: HapticFeedback,
    private val app: DornelioApplication,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Calendar day-of-week numbers (Sunday = 1), listed Monday first
        val days= listOf(
            2 to stringResource(R.string.day_mon_short),
            3 to stringResource(R.string.day_tue_short),
            4 to stringResource(R.string.day_wed_short),
            5 to stringResource(R.string.day_thu_short),
            6 to stringResource(R.string.day_fri_short),
            7 to stringResource(R.string.day_sat_short),
            1 to stringResource(R.string.day_sun_short)
        )
        // Each chip takes weight 1, so the seven chips split the full width equally after the six
        // 4dp gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            days.forEach { (calDay, label) -> DayChip(calDay, label) }
        }
    }

    @Composable
    private fun RowScope.DayChip(calDay: Int, label: String) {
          // This value is read once per composition and captured by the click lambda, which uses
          // it to decide between removing and adding the day.
          val isDaySelected= scheduleConfig.value.customDays.contains(calDay)
          Box(
              modifier= Modifier
                  .weight(1.0f)
                  .height(36.dp)
                  .clip(CircleShape)
                  .border(1.dp, if (isDaySelected) accentColor else amoledBorder, CircleShape)
                  .background(Color.Transparent)
                  .springPress({
                      haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                      // toMutableSet returns a new set, so the set still held by the current
                      // config is never changed in place.
                      val newDays= scheduleConfig.value.customDays.toMutableSet()
                      // With customDays {2}, tapping Monday keeps {2}. With {2, 3}, tapping Monday
                      // leaves {3}.
                      if (isDaySelected) {
                          // keep at least one day selected
                          if (newDays.size > 1) {
                              newDays.remove(calDay)
                          }
                      } else {
                          newDays.add(calDay)
                      }
                      val newConfig= scheduleConfig.value.copy(customDays = newDays)
                      scheduleConfig.value = newConfig
                      // Saving and syncing run on every tap, even when the last remaining day was
                      // tapped and the set did not change.
                      app.prefsManager.saveScheduleConfig(newConfig)
                      ScheduleManager.syncSchedule(context)
                  }),
              contentAlignment = Alignment.Center
          ) {
              // The label's colour and weight follow the same selection test as the border.
              Text(
                  text = label,
                  color= if (isDaySelected) accentColor else textMuted,
                  fontSize = 12.sp,
                  fontWeight= if (isDaySelected) FontWeight.Bold else FontWeight.Normal
              )
          }
    }
}
