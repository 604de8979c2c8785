package com.dornelio.tgproxy.service

import java.util.Calendar

/**
 * The proxy's daily schedule: it starts at startHour:startMinute and stops at stopHour:stopMinute
 * on the days daysMode picks (customDays holds Calendar.MONDAY..Calendar.SUNDAY numbers).
 */
data class ScheduleConfig(
    val isEnabled: Boolean = false,
    val daysMode: ScheduleDaysMode = ScheduleDaysMode.EVERY_DAY,
    val customDays: Set<Int> = emptySet(),
    val startHour: Int = 8,
    val startMinute: Int = 0,
    val stopHour: Int = 23,
    val stopMinute: Int = 0,
) {
    fun formatStartTime(): String = "%02d:%02d".format(startHour, startMinute)

    fun formatStopTime(): String = "%02d:%02d".format(stopHour, stopMinute)

    /** Whether the schedule runs on this Calendar day of the week. */
    fun isActiveOn(calendarDay: Int): Boolean = when (daysMode) {
        ScheduleDaysMode.EVERY_DAY -> true
        ScheduleDaysMode.WEEKDAYS -> calendarDay != Calendar.SATURDAY && calendarDay != Calendar.SUNDAY
        ScheduleDaysMode.WEEKENDS -> calendarDay == Calendar.SATURDAY || calendarDay == Calendar.SUNDAY
        ScheduleDaysMode.CUSTOM -> calendarDay in customDays
    }
}
