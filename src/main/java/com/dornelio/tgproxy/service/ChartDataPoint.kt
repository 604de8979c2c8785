package com.dornelio.tgproxy.service

/** One point of the analytics timeline: the start of its time bucket and the count in it. */
data class ChartDataPoint(val timestampMs: Long, val value: Float)
