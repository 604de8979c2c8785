/*
 * Wraps a haptic handle and context as a no-argument callback; every invoke forwards both to
 * openDashboard.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback

internal class OpenDashboardAction2(
    private val haptic: HapticFeedback,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        openDashboard(haptic, context)
    }
}
