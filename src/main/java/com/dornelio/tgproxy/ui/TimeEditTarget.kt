package com.dornelio.tgproxy.ui

/**
 * Which of the two times, start or stop, is edited.
 */
private enum class TimeEditTarget {
    START, STOP
}
