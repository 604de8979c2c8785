/*
 * Picks which of two times, start or stop, is being edited.
 */
package com.dornelio.tgproxy.ui

enum class TimeEditTarget {
    START, STOP
}
