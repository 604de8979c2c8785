/*
 * Two values naming the dialog's timer and schedule tabs.
 */
package com.dornelio.tgproxy.ui

enum class TimerDialogTab { TIMER, SCHEDULE }
