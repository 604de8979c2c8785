/*
 * Defines the schedule day-selection choices, each with a string resource and a fixed English
 * title, and maps stored names back to a choice.
 */
package com.dornelio.tgproxy.service

import com.dornelio.tgproxy.R

enum class ScheduleDaysMode(
    val titleRes: Int,
    val title: String
) {
    EVERY_DAY(R.string.schedule_mode_every_day, "Every day"),
    WEEKDAYS(R.string.schedule_mode_weekdays, "Weekdays (Mon-Fri)"),
    WEEKENDS(R.string.schedule_mode_weekends, "Weekends (Sat-Sun)"),
    CUSTOM(R.string.schedule_mode_custom, "Selected days");

    companion object {
        /**
         * Matching ignores case, so "weekdays" gives WEEKDAYS; null or any unmatched name falls
         * back to EVERY_DAY.
         */
        fun fromName(name: String?): ScheduleDaysMode {
            return entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: EVERY_DAY
        }
    }
}
