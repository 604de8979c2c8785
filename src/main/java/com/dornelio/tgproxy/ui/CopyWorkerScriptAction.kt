/*
 * Wraps a haptic handle and context as a no-argument callback that runs copyWorkerScript with both
 * on each invoke.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback

internal class CopyWorkerScriptAction(
    private val haptic: HapticFeedback,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        copyWorkerScript(haptic, context)
    }
}
