/*
 * Lists the analytics time windows, each with an English label, a span in hours and a string
 * resource.
 */
package com.dornelio.tgproxy.service

import androidx.annotation.StringRes
import com.dornelio.tgproxy.R

enum class AnalyticsPeriod(val label: String, val hoursSpan: Int, @StringRes val labelRes: Int) {
    /**
     * SESSION and ALL_TIME hold negative spans, -1 and -2, which no real hour count shares.
     */
    SESSION("Session", -1, R.string.analytics_period_session),
    HOUR_1("1 hour", 1, R.string.analytics_period_hour_1),
    HOUR_5("5 hours", 5, R.string.analytics_period_hour_5),
    HOUR_12("12 hours", 12, R.string.analytics_period_hour_12),
    HOUR_24("24 hours", 24, R.string.analytics_period_hour_24),
    /**
     * Day windows are stored in hours: 7 × 24 = 168, and 30 × 24 = 720 below.
     */
    DAYS_7("7 days", 168, R.string.analytics_period_days_7),
    DAYS_30("30 days", 720, R.string.analytics_period_days_30),
    ALL_TIME("All time", -2, R.string.analytics_period_all_time)
}
